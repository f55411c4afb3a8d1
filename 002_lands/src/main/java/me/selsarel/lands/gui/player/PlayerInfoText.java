/*
 * Fills a player-info menu with text items showing the target player's last-seen time, offline
 * duration, playtime, lands, per-land claim limit and, when a land is supplied, the areas of that
 * land the player is trusted in. Each item is registered through MessageSender.addItem with
 * placeholder keys and a supplier that builds the replacement values. The suppliers read the
 * target player and the logger's name cache, so the values are computed by those lambdas rather
 * than fixed when the menu is built. The holder's target must be a LandPlayerBase, because it is
 * cast to one.
 */
package me.selsarel.lands.gui.player;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.core.util.player.Visibility;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.util.MessageUtils;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PlayerInfoText<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> {

    /**
     * Optional land; when it is null the areas item is not added at all.
     */
    private final ClaimedLand landPlayer;

    public PlayerInfoText(@NotNull M holder, ClaimedLand landPlayer) {
        super(holder);
        this.landPlayer = landPlayer;
    }

    @Override
    @NotNull
    public String getTitle() {
        // Replaces {player} in the configured title with the cached name for the target's UID.
        return StringUtils.replace(super.getTitle(), "{player}", LandsLogger.getInstance().getNameCache().getName(this.holder.target.getUID()));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void addButtons() {
        // Unchecked cast: a target that is not a LandPlayerBase throws ClassCastException here.
        final LandPlayerBase player = (LandPlayerBase) this.holder.target;

        MessageSender.addItem(this.holder, "time", null, new String[]{
                "{seen}",
                "{offline}",
                "{playtime}"
        }, () -> {
            // Visible only if the player is online and the viewer can see them. A hidden online
            // player therefore shows stored last-seen data, as if offline.
            boolean visible = player.isOnline() && Visibility.canSee(this.holder.viewer.getPlayer(), player.getPlayer());
            @NotNull CachedPlayer stats = LandsLogger.getInstance().getNameCache().getOfflineData(player.getUID());
            String formattedLastSeen;
            String formattedSince;

            long lastSeen = stats.getLastSeen();

            // For a visible player, the offline duration is formatted from 0 and the last-seen
            // text is the "now" message.
            if (visible) {
                formattedSince = TimeFormatter.format(this.holder.viewer, 0L);
                formattedLastSeen = this.holder.getMessages().getString("now");
            } else {
                // Otherwise the elapsed time since lastSeen fills {offline}, and lastSeen itself
                // is formatted as a date for {seen}.
                long since = TimeFormatter.elapsedSince(lastSeen);
                formattedSince = TimeFormatter.format(this.holder.viewer, since);
                formattedLastSeen = DateUtils.formatDate(this.holder.viewer, new Date(lastSeen));
            }

            // Array order must match the placeholder order {seen}, {offline}, {playtime}; playtime
            // is read in seconds.
            return new String[]{
                    formattedLastSeen,
                    formattedSince,
                    TimeFormatter.format(this.holder.viewer, stats.getPlaytime(TimeUnit.SECONDS))
            };
        }, null, null, null);

        // {amount} gets the number of lands in the land set, and {lands} gets a config-formatted
        // list of their colour names.
        MessageSender.addItem(this.holder, "lands", null, new String[]{
                "{amount}"
        }, () -> new String[]{
                String.valueOf(player.getLandSet().size())
        }, "{lands}", () -> ConfigUtil.formatList(this.holder.viewer, player.getLandSet().stream().map(AbstractMemberHolder::getColorName).collect(Collectors.toList())), null);
        // {chunks} shows the supported claims per land, formatted through MessageUtils.formatLimit
        // with this holder's messages.
        MessageSender.addItem(this.holder, "max-chunks", null, new String[]{
                "{chunks}"
        }, () -> new String[]{
                MessageUtils.formatLimit(player.getSupportClaimsPerLand(), this.holder.getMessages())
        }, null, null, null);

        //add information about areas
        if (landPlayer != null) {
            // {amount} is the player's trusted-area count in landPlayer and {land} is that land's
            // colour name. {areas} lists the trusted areas' colour names, sorted in natural string
            // order.
            MessageSender.addItem(this.holder, "areas", null, new String[]{
                    "{amount}",
                    "{land}"
            }, () -> new String[]{
                    String.valueOf(landPlayer.getTrustedPlayer(player.getUID()).getTrustedSize()),
                    landPlayer.getColorName()
            }, "{areas}", () -> ConfigUtil.formatList(this.holder.viewer, landPlayer.getTrustedPlayer0(player.getUID()).getTrustedAreas().stream().map(AbstractArea::getColorName).sorted(Comparator.comparing(String::toString)).collect(Collectors.toList())), null);
        }
    }
}
