/*
 * Builds the player main menu: buttons that open land, nation, rental, invite and flag menus, plus
 * placeholder values describing the target's limits. addMenuItems is static and generic, so form
 * and inventory menus can share the same buttons. addButtons calls it and then adds a limitation
 * item. buildPlaceholders yields one value per entry of placeholders, in the same order.
 */
package me.selsarel.lands.gui.member;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.permission.limit.PermissionLimits;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.bedrock.menu.player.LimitationPlaceholders;
import me.selsarel.lands.gui.rental.RentablesMenu;
import me.selsarel.lands.gui.menu.browse.player.FlagsMenu;
import me.selsarel.lands.gui.list.InvitesList;
import me.selsarel.lands.gui.list.NationsList;
import me.selsarel.lands.gui.membership.LandMembershipMenu;
import me.selsarel.lands.gui.membership.NationMenu;
import me.selsarel.lands.command.base.LandArguments;
import me.selsarel.lands.gui.menu.lands.list.player.PlayerLandsForm;
import me.selsarel.lands.bedrock.player.forms.LandSelectForm;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.gui.land.forms.LandForm;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.sorting.SortingContextBase;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class MainMenu extends FlagMenu {

    /**
     * Index order must match the array built by buildPlaceholders, since keys and values are
     * paired by position.
     */
    public static final String[] placeholders = new String[]{
            "{ownlands}",
            "{lands}",
            "{chunks}",
            "{members}",
            "{support-chunks}"};

    public MainMenu(AreaFilter viewer, AreaFilter target) {
        super("main", viewer, target);

        // init() runs after the superclass constructor has stored viewer and target.
        init();
    }

    @Nullable
    @Override
    public String[] getPlaceholderKeys() {
        return placeholders;
    }

    @Override
    public String[] getPlaceholderValues() {
        // The target is cast to LandPlayerBase, so menus built with any other AreaFilter target
        // fail here.
        return buildPlaceholders(viewer, (LandPlayerBase) target, getMessages());
    }

    /**
     * Each button gets a config key, placeholder keys and a supplier that computes the values when
     * the item is shown. Every click handler opens another menu and returns false.
     */
    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> void addMenuItems(M menu, GuiLocale config, LandPlayerBase viewer, LandPlayerBase target) {
        MessageSender.addItem(menu, "lands", null, new String[]{"{own}", "{trusted}"}, () -> new String[]{
                String.valueOf(target.countOwnedLands()),
                String.valueOf(target.countUnownedLands())
        }, null, null, () -> {
            // With exactly one land, that land opens directly. This relies on getLandSet
            // holding at least one entry when getSize() is 1. A form (Bedrock player) opens
            // forms, an inventory menu opens inventory menus.
            boolean form = menu instanceof FormMenu;

            if (target.getSize() != 1) {
                (form ? new LandSelectForm(viewer, target) : new PlayerLandsForm(viewer, target)).open();
            } else if (form) {
                new LandForm(viewer, target, target.getLandSet().iterator().next(), false).open();
            } else {
                LandArguments.create(viewer, target, target.getLandSet().iterator().next(), false).open();
            }

            return false;
        });

        MessageSender.addItem(menu, "nations", null, new String[]{"{own}", "{trusted}"}, () -> {
            // Index 0 fills {own} and index 1 fills {trusted}.
            int[] count = target.getOwnedCounts();

            return new String[]{
                    String.valueOf(count[0]),
                    String.valueOf(count[1])
            };
        }, null, null, () -> {
            new NationsList(viewer, target).open();

            return false;
        });

        // Counts only database lands whose type is LAND; lands of any other type are left out.
        MessageSender.addItem(menu, "all-lands", null, new String[]{"{lands}"}, () -> new String[]{
                String.valueOf(Lands.getPlugin().getDatabase().getLands().stream()
                        .filter(district -> district.getLandType() == LandType.LAND).count())
        }, null, null, () -> {
            new LandMembershipMenu(viewer, target, Lands.getPlugin().getSortingTask().getSorter(Land.class), null).open();

            return false;
        });

        // A nation is counted when its capital land has type LAND.
        MessageSender.addItem(menu, "all-nations", null, new String[]{"{nations}"}, () -> new String[]{
                String.valueOf(Lands.getPlugin().getDatabase().getNations().stream()
                        .filter(adminNation -> adminNation.getCapitalLand().getLandType() == LandType.LAND).count())
        }, null, null, () -> {
            new NationMenu(viewer, target, Lands.getPlugin().getSortingTask().getSorter(Nation.class)).open();

            return false;
        });

        // The shown number is the size of the collection returned by getListeners.
        MessageSender.addItem(menu, "rentable", null, new String[]{"{rentables}"}, () -> new String[]{
                String.valueOf(Lands.getPlugin().getDatabase().getListeners().size())
        }, null, null, () -> {
            new RentablesMenu(viewer, target).open();

            return false;
        });

        MessageSender.addItem(menu, "invites", null, new String[]{"{invites}"}, () -> new String[]{
                String.valueOf(target.getInvites().size())
        }, null, null, () -> {
            new InvitesList(viewer, target).open();

            return false;
        });

        // With no placeholder keys or supplier, the item is shown exactly as configured.
        MessageSender.addItem(menu, "flags", null, null, null, null, null, () -> {
            new FlagsMenu(viewer, target).open();

            return false;
        });
    }

    /**
     * For an online target, the first four values are permission-limit display strings for the
     * target player, and the fifth formats the target's support claims for the context player. An
     * offline target gets the locale's offline text in all five slots, so the array length always
     * matches placeholders.
     */
    public static String[] buildPlaceholders(AreaFilter context, LandPlayerBase target, GuiLocale config) {
        if (target.isOnline()) {
            PermissionLimits formatter = LandsLogger.getInstance().getPermissionLimits();
            Player player = target.getPlayer();

            return new String[]{
                    formatter.getDisplay(player, "lands.ownlands"),
                    formatter.getDisplay(player, "lands.lands"),
                    formatter.getDisplay(player, "lands.chunks"),
                    formatter.getDisplay(player, "lands.members"),
                    formatter.format(context.getPlayer(), target.getSupportClaimsPerLand())
            };
        } else {
            String offlineString = config.getString("offline");
            return new String[]{offlineString, offlineString, offlineString, offlineString, offlineString};
        }
    }

    @Override
    protected void addButtons() {
        // The shared buttons are added first and the limitation item after them.
        addMenuItems(this, getMessages(), (LandPlayerBase) viewer, (LandPlayerBase) target);

        // The limits of the target (lands, support chunks, nations), shown without an action.
        GuiItemHelper.addItem(this, "limitation", null, LimitationPlaceholders.keys,
                () -> LimitationPlaceholders.createReplacements(viewer, (LandPlayerBase) target, getMessages()), null, null, null);
    }
}
