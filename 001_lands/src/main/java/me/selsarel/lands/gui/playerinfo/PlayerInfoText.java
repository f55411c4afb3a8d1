/*
 * Fills the player-info menu. getText puts the target's looked-up name into the menu description,
 * and addPlaceholders registers placeholder groups whose values are computed by suppliers. The
 * groups cover last-seen time and playtime, owned lands and the chunk limit, plus the member's
 * trusted size and areas in the given land when a land was passed. The menu's target is cast to
 * PlayerLandData, so it must be one.
 */
package me.selsarel.lands.gui.playerinfo;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.display.placeholder.PlaceholderHelper;
import me.selsarel.lands.common.menu.content.MenuContent;
import me.selsarel.lands.common.menu.content.ScoreboardHandler;
import me.selsarel.lands.common.menu.element.provider.ItemProvider;
import me.selsarel.lands.common.menu.holder.description.HolderCollection;
import me.selsarel.lands.common.menu.holder.item.Holder;
import me.selsarel.lands.common.player.PlayerRecord;
import me.selsarel.lands.common.text.ColorUtil;
import me.selsarel.lands.common.text.TimeUtil;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.utils.DateUtils;
import me.selsarel.lands.utils.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PlayerInfoText<M extends ScoreboardHandler<M, S, V, T>, S extends HolderCollection<V, T>, V extends Holder, T extends ItemProvider<V>> extends MenuContent<M, S, V, T> {

    /**
     * May be null, in which case the areas group is not added.
     */
    private final ClaimedLand land;

    public PlayerInfoText(M menuContext, ClaimedLand land) {
        super(menuContext);
        this.land = land;
    }

    @Override
    @NotNull
    public String getText() {
        String text = menu.getDescription().text;
        // The name comes from the plugin's player lookup by the target's UID.
        return StringUtils.replace(text, "{player}", LandsLog.getPlugin().getPlayerLookup().getName(menu.target.getUID()));
    }

    @Override
    public void addPlaceholders() {
        PlayerLandData member = (PlayerLandData) menu.target;

        PlaceholderHelper.add(menu, "time", null, new String[]{"{seen}", "{offline}", "{playtime}"}, () -> {
            // The target counts as present only when online and visible to the viewer, so a hidden
            // online player shows last-seen data just like an offline one.
            boolean useNow = member.isOnline() && menu.player.getPlayer().canSee(member.getPlayer());
            PlayerRecord record = LandsLog.getPlugin().getPlayerLookup().getRecord(member.getUID());
            long lastSeen = record.getLastSeen();
            String seen;
            String offline;

            if (useNow) {
                // While the player is present, a zero duration and the localized now text are used
                // instead of real timestamps.
                seen = TimeUtil.formatDuration(menu.player, 0);
                offline = menu.player.getGUILocale().getString("now");
            } else {
                // Otherwise the elapsed time since the recorded last-seen timestamp is used, along
                // with that timestamp formatted as a date.
                seen = TimeUtil.formatDuration(menu.player, TimeUtil.getTimeSince(lastSeen));
                offline = DateUtils.formatDate(menu.player, new Date(lastSeen));
            }

            // Playtime is read from the record in seconds before it is formatted.
            return new String[]{offline, seen, TimeUtil.formatDuration(menu.player, record.getPlaytime(TimeUnit.SECONDS))};
        }, null, null, null);

        PlaceholderHelper.add(menu, "lands", null, new String[]{"{amount}"}, () -> {
            return new String[]{String.valueOf(member.getOwnedLands().size())};
        }, "{lands}", () -> {
            // {lands} joins the color names of all owned lands into one formatted string.
            return ColorUtil.formatNames(menu.player, member.getOwnedLands().stream().map(AbstractMemberHolder::getColorName).collect(Collectors.toList()));
        }, null);

        PlaceholderHelper.add(menu, "max-chunks", null, new String[]{"{chunks}"}, () -> {
            return new String[]{MessageHelper.formatLimit(member.getSupportClaimsPerLand(), menu.getFormatter())};
        }, null, null, null);

        if (land != null) {
            PlaceholderHelper.add(menu, "areas", null, new String[]{"{amount}", "{land}"}, () -> {
                // Both suppliers look up the target through getOrCreateMember by UID in the given
                // land.
                return new String[]{String.valueOf(land.getOrCreateMember(member.getUID()).getTrustedSize()), land.getColorName()};
            }, "{areas}", () -> {
                // Area names are sorted in natural string order before they are joined.
                return ColorUtil.formatNames(menu.player, land.getOrCreateMember(member.getUID()).getAreas().stream().map(AbstractArea::getColorName).sorted(Comparator.comparing(String::toString)).collect(Collectors.toList()));
            }, null);
        }
    }
}
