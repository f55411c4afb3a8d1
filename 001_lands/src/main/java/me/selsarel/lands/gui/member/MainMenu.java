package me.selsarel.lands.gui.member;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.common.format.Formatter;
import me.selsarel.lands.framework.common.items.ClickableItems;
import me.selsarel.lands.framework.gui.config.ConfigFile;
import me.selsarel.lands.framework.gui.config.item.ItemConfig;
import me.selsarel.lands.framework.gui.config.menu.MenuSettings;
import me.selsarel.lands.framework.gui.item.action.ItemAction;
import me.selsarel.lands.framework.gui.item.action.helper.MenuItems;
import me.selsarel.lands.framework.gui.menu.GenericMenu;
import me.selsarel.lands.framework.gui.menu.types.Menu;
import me.selsarel.lands.framework.player.PluginPlayer;
import me.selsarel.lands.gui.menu.browse.RentableListMenu;
import me.selsarel.lands.gui.menu.browse.player.FlagsMenu;
import me.selsarel.lands.gui.menu.browse.player.InvitesMenu;
import me.selsarel.lands.gui.menu.browse.player.PlayerNationsMenu;
import me.selsarel.lands.gui.menu.browse.ranking.LandLeaderboardMenu;
import me.selsarel.lands.gui.menu.browse.ranking.NationLeaderboardMenu;
import me.selsarel.lands.handler.land.LandMenus;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.sorting.LeaderboardContext;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class MainMenu extends Menu {

    /**
     * Order must match the arrays from buildPlaceholders. Index 4 holds the support-claim number.
     */
    public static final String[] placeholders = new String[]{
            "{ownlands}",
            "{lands}",
            "{chunks}",
            "{members}",
            "{support-chunks}"};

    public MainMenu(PluginPlayer viewer, PluginPlayer target) {
        super("main", viewer, target);

        init();
    }

    @Nullable
    @Override
    public String[] getPlaceholders() {
        return placeholders;
    }

    @Override
    public String[] getPlaceholderValues() {
        return buildPlaceholders(viewer, (PlayerLandData) target, getConfig());
    }

    public static <M extends GenericMenu<M, S, V, T>, S extends MenuSettings<V, T>, V extends ItemConfig, T extends ItemAction<V>> void addMenuItems(M menu, ConfigFile<?, ?, ?, ?> config, PlayerLandData viewer, PlayerLandData target) {
        // The values are suppliers, so counts are recomputed each time the item is rendered.
        ClickableItems.addItem(menu, "lands", null, new String[]{"{own}", "{trusted}"}, () -> new String[]{
                String.valueOf(target.countTrustedLands()),
                String.valueOf(target.countUntrustedLands())
        }, null, null, () -> {
            // With exactly one land, that land opens directly. This relies on getOwnedLands
            // holding at least one entry when getSize() is 1.
            if (target.getSize() != 1) {
                LandMenus.openLandList(viewer, target).open();
            } else {
                LandMenus.openLand(viewer, target, (ClaimedLand) target.getOwnedLands().iterator().next(), false).open();
            }

            return false;
        });

        ClickableItems.addItem(menu, "nations", null, new String[]{"{own}", "{trusted}"}, () -> {
            // Index 0 feeds {own} and index 1 feeds {trusted}.
            int[] count = target.countOwnedLands();

            return new String[]{
                    String.valueOf(count[0]),
                    String.valueOf(count[1])
            };
        }, null, null, () -> {
            new PlayerNationsMenu(viewer, target).open();

            return false;
        });

        // Iterates every land and counts only those of type LAND.
        ClickableItems.addItem(menu, "all-lands", null, new String[]{"{lands}"}, () -> new String[]{
                String.valueOf(Lands.getPlugin().getDatabase().getLands().stream()
                        .filter(district -> district.getLandType() == LandType.LAND).count())
        }, null, null, () -> {
            new LandLeaderboardMenu(viewer, target, (LeaderboardContext) Lands.getPlugin().getSortingTask().getSorting(Land.class), null).open();

            return false;
        });

        // A nation counts when its capital land is of type LAND.
        ClickableItems.addItem(menu, "all-nations", null, new String[]{"{nations}"}, () -> new String[]{
                String.valueOf(Lands.getPlugin().getDatabase().getNations().stream()
                        .filter(adminNation -> adminNation.getCapitalLand().getLandType() == LandType.LAND).count())
        }, null, null, () -> {
            new NationLeaderboardMenu(viewer, target, (LeaderboardContext) Lands.getPlugin().getSortingTask().getSorting(Nation.class)).open();

            return false;
        });

        ClickableItems.addItem(menu, "rentable", null, new String[]{"{rentables}"}, () -> new String[]{
                String.valueOf(Lands.getPlugin().getDatabase().getRentables().size())
        }, null, null, () -> {
            new RentableListMenu(viewer, target).open();

            return false;
        });

        ClickableItems.addItem(menu, "invites", null, new String[]{"{invites}"}, () -> new String[]{
                String.valueOf(target.getInvites().size())
        }, null, null, () -> {
            new InvitesMenu(viewer, target).open();

            return false;
        });

        // No placeholders; the click only opens the flags menu.
        ClickableItems.addItem(menu, "flags", null, null, null, null, null, () -> {
            new FlagsMenu(viewer, target).open();

            return false;
        });
    }

    public static String[] buildPlaceholders(PluginPlayer context, PlayerLandData target, ConfigFile<?, ?, ?, ?> config) {
        // Values come from the target's own formatting. The support-claim number is formatted for
        // the context player.
        if (target.isOnline()) {
            Formatter formatter = LandsLogger.getInstance().getFormatter();
            Player player = target.getPlayer();

            return new String[]{
                    formatter.format(player, "lands.ownlands"),
                    formatter.format(player, "lands.lands"),
                    formatter.format(player, "lands.chunks"),
                    formatter.format(player, "lands.members"),
                    formatter.formatNumber(context.getPlayer(), target.getSupportClaimsPerLand())
            };
        } else {
            // All five placeholders use the same configured offline text.
            String offlineString = config.getString("offline");
            return new String[]{offlineString, offlineString, offlineString, offlineString, offlineString};
        }
    }

    @Override
    protected void initItems() {
        addMenuItems(this, getConfig(), (PlayerLandData) viewer, (PlayerLandData) target);

        // Opens the player manager's limit menu for the target's UID.
        MenuItems.addItem(this, "limitation", LandsLogger.getInstance().getPlayerManager().getLimitMenu(target.getUID()),
                null, null, null, null, null);
    }
}
