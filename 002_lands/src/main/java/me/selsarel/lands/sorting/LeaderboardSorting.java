/*
 * Renders each ranked entry of a leaderboard sort mode as a hologram line, sign lines or GUI
 * placeholders. It fills configured message templates with the key/replacement pairs that a
 * subclass supplies for each position and entry. Each instance registers itself with its context
 * when it is built, so its id must be unique within that context.
 */
package me.selsarel.lands.sorting;

import java.util.List;
import java.util.Objects;

import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.sorting.Sorting;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LeaderboardSorting<T> extends Sorting<T> {

    public LeaderboardSorting(SortingContextBase<T> context, String id) {
        super(context, id);

        // Registration happens inside the super constructor chain, before any subclass constructor
        // body runs. addSorting throws IllegalStateException if another mode in the context
        // already uses this id.
        context.addSorting(this);
    }

    @Override
    @Deprecated
    @NotNull
    public String getDisplayName() {
        return this.getDisplayName(null);
    }

    @Override
    @NotNull
    public String getDisplayName(@Nullable LandPlayer player) {
        // The key is built from the mode id, so a mode with id "balance" reads
        // "top.sorting.balance".
        return Messages.getMessages(player).getString("top.sorting." + id);
    }

    /**
     * Placeholders for an entry.
     *
     * @return placeholder keys in the first array, their replacements in the second
     */
    @NotNull
    public abstract String[][] getPlaceholders(int pos, T entry);

    @Override
    @NotNull
    public final String parseHologramLine(int pos, T entry) {
        String[][] replacements = getPlaceholders(pos, entry);
        // The template key uses the context id, not the mode id, so every mode of one context
        // shares one hologram line. A missing key fails with a NullPointerException. replaceEach
        // swaps replacements[0][i] for replacements[1][i].
        return StringUtils.replaceEach(Objects.requireNonNull(Messages.getDefault().getString("top.hologram." + sortingContext.getId() + ".entry"), "sort mode hologram line is null"), replacements[0], replacements[1]);
    }

    @Override
    @NotNull
    public String[] parseSignLines(int pos, T entry) {
        final String[] result = new String[4]; // 4 lines per sign
        final String[][] replacements = getPlaceholders(pos, entry);
        final List<String> lines = Messages.getDefault().getStringList("sign.top.entry");

        // Only the first min(4, size) slots are filled, so a two-line template leaves result[2]
        // and result[3] null.
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            result[i] = StringUtils.replaceEach(lines.get(i), replacements[0], replacements[1]);
        }

        return result;
    }

    @Override
    @NotNull
    protected String[][] getGUIPlaceholders(int pos, T entry) {
        // the guis have the same keys for the placeholders like the signs
        return getPlaceholders(pos, entry);
    }
}
