/*
 * Base leaderboard sorting that registers itself with its context when constructed. It builds
 * hologram, sign and GUI text from placeholders that subclasses supply. getPlaceholders returns
 * two parallel arrays, with the search strings at index 0 and the replacements at index 1, and
 * these are passed to StringUtils.replaceEach.
 */
package me.selsarel.lands.sorting;

import java.util.List;
import java.util.Objects;

import me.selsarel.lands.utils.messages.Messages2;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.utils.gui.item.factory.ItemFactory;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LeaderboardSorting<T> extends Sorting<T> {

    public LeaderboardSorting(LeaderboardContext<T> context, String id) {
        super(context, id);
        // If the id is already registered, addSorting throws an IllegalStateException, so
        // construction fails.
        context.addSorting(this);
    }

    @Override
    @Deprecated
    @NotNull
    public String getDisplayName() {
        return getDisplayName(null);
    }

    @Override
    @NotNull
    public String getDisplayName(@Nullable LandPlayer landPlayer) {
        // The display name comes from the "top.sorting." key for this sorting's id, in the
        // messages chosen for the given player.
        return ItemFactory.getMessages(landPlayer).getString("top.sorting." + id);
    }

    @NotNull
    public abstract String[][] getPlaceholders(int rank, T value);

    @Override
    @NotNull
    public final String parseHologramLine(int rank, T value) {
        String[][] placeholder = getPlaceholders(rank, value);
        // The template key is built from the context id, and a missing template throws a
        // NullPointerException with the message shown.
        return StringUtils.replaceEach(
                Objects.requireNonNull(Messages2.getDefaultMessages().getString("top.hologram." + this.sortingContext.getId() + ".entry"), "sort mode hologram line is null"), placeholder[0], placeholder[1]);
    }

    @NotNull
    @Override
    public String[] parseSignLines(int rank, T value) {
        // maximal of 4 lines per entry.
        String[] lines = new String[4];
        String[][] placeholder = getPlaceholders(rank, value);

        List<String> translated = Messages2.getDefaultMessages().getList("sign.top.entry");

        // Only the first four template lines are used. With a two-line template, lines[2] and
        // lines[3] stay null.
        for (int i = 0; i < Math.min(4, translated.size()); i++) {
            lines[i] = StringUtils.replaceEach(translated.get(i), placeholder[0], placeholder[1]);
        }

        return lines;
    }

    @Override
    @NotNull
    protected String[][] getGUIPlaceholders(int rank, T value) {
        // GUI items use the same placeholder pairs as holograms and signs.
        return getPlaceholders(rank, value);
    }
}
