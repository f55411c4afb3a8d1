/*
 * Builds the per-area management menu and provides static helpers that register the same area
 * items on any ScoreboardHandler, so other menus can reuse them. Several click actions check
 * whether the clicking player uses forms and then open either a form or a chest menu for roles,
 * settings or player management. The tax and various-settings items are refused while the area is
 * rented, and the various menu also needs a role flag. The spawn item either teleports the player
 * to the area spawn, subject to a cooldown and an entry check, or moves the spawn to the player's
 * current position.
 */
package me.selsarel.lands.gui.area;

import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.chat.util.EventUtils;
import me.selsarel.lands.framework.LandsLog;
import me.selsarel.lands.enchant.MessageConfig;
import me.selsarel.lands.framework.gui.config.layout.MenuLayout;
import me.selsarel.lands.framework.gui.config.slot.LayoutSlot;
import me.selsarel.lands.framework.gui.item.action.SlotAction;
import me.selsarel.lands.framework.gui.item.action.util.MenuItems;
import me.selsarel.lands.framework.gui.item.action.util.MenuMessages;
import me.selsarel.lands.framework.gui.menu.config.ConfiguredMenu;
import me.selsarel.lands.framework.gui.menu.ScoreboardHandler;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.blockutil.impl.Position;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.framework.time.TimeUtil;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.area.role.AreaRolesForm;
import me.selsarel.lands.gui.form.manage.AreaSettingsForm;
import me.selsarel.lands.gui.players.PlayerManagementMenu;
import me.selsarel.lands.gui.menu.land.area.players.PlayerManagementMenuX;
import me.selsarel.lands.gui.menu.manage.settings.AreaSettingsMenu;
import me.selsarel.lands.location.TeleportRequest;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.role.menu.AreaRolesMenu;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.Nullable;

public class AreaMenu extends ConfiguredMenu {

    /**
     * The area that this menu's items show and edit; it also supplies the land and area names for
     * the placeholders.
     */
    public final AbstractArea area;

    public AreaMenu(PlayerContext player, PlayerContext target, AbstractArea area) {
        super("area", player, target);
        this.area = area;
        // setup runs last, so initItems and getPlaceholderValues find the area field already set.
        this.setup();
    }

    /**
     * Registers the roles, land-settings, taxes and various items on the handler; the messages
     * argument is not read here. Each item is wired only through its click action, which opens the
     * next screen for playerLand and targetLand.
     */
    public static <M extends ScoreboardHandler<M, S, V, T>, S extends MenuLayout<V, T>, V extends LayoutSlot, T extends SlotAction<V>> void addItems(M handler, MessageConfig<?, ?, ?, ?> messages, PlayerLandData playerLand, PlayerLandData targetLand, AbstractArea area) {
        EventUtils.addItem(handler, "roles", null, null, null, null, null, () -> {
            // Players served by the form service get the form variant; everyone else gets the
            // inventory menu built from the same arguments.
            if (LandsLog.getInstance().getFormService().usesForms(handler.player.getPlayer())) {
                new AreaRolesForm(playerLand, targetLand, area).open();
            } else {
                new AreaRolesMenu(playerLand, targetLand, area).open();
            }

            return false;
        });

        EventUtils.addItem(handler, "land-settings", null, null, null, null, null, () -> {
            if (LandsLog.getInstance().getFormService().usesForms(playerLand.getPlayer())) {
                new AreaSettingsForm(playerLand, targetLand, area).open();
            } else {
                new AreaSettingsMenu(playerLand, targetLand, area).open();
            }

            return false;
        });

        EventUtils.addItem(handler, "taxes", null, null, null, null, null, () -> {
            // Only the rental state is checked before opening; AreaTaxMenu defines its own
            // checkAccess for the SETTING_EDIT_TAXES flag.
            if (checkNotRented(handler, area)) {
                new AreaTaxMenu(playerLand, targetLand, area).open();
            }

            return false;
        });

        EventUtils.addItem(handler, "various", null, null, null, null, null, () -> {
            // The flag check runs first, and && skips checkNotRented when it fails, so a player
            // without SETTING_EDIT_VARIOUS sees only the access message even if the area is also
            // rented.
            if (checkFlagAccess(handler, playerLand, Flags.SETTING_EDIT_VARIOUS, area) && checkNotRented(handler, area)) {
                new AreaVariousMenu(playerLand, targetLand, area).open();
            }

            return false;
        });
    }

    /**
     * Returns true when the player holds the flag in this area; otherwise it sends failure_access
     * with the flag's bypass permission in {bypass} and its name in {flag}, and returns false.
     */
    private static <M extends ScoreboardHandler<M, S, V, T>, S extends MenuLayout<V, T>, V extends LayoutSlot, T extends SlotAction<V>> boolean checkFlagAccess(M handler, PlayerLandData playerLand, RoleFlag flag, AbstractArea area) {
        if (!area.hasRoleFlag(playerLand, flag, false)) {
            EventUtils.sendMessage(handler, "area", "failure_access", new String[]{"{bypass}", "{flag}"}, () -> new String[]{flag.getBypassPermission(), flag.getName()}, null, null);
            return false;
        }

        return true;
    }

    /**
     * Kept separate from addItems so a handler can register the player-management item on its own;
     * the trailing false is passed unchanged to both variants.
     */
    public static <M extends ScoreboardHandler<M, S, V, T>, S extends MenuLayout<V, T>, V extends LayoutSlot, T extends SlotAction<V>> void addPlayerManagementItem(M handler, MessageConfig<?, ?, ?, ?> messages, PlayerLandData playerLand, PlayerLandData targetLand, AbstractArea area) {
        EventUtils.addItem(handler, "player-management", null, null, null, null, null, () -> {
            if (LandsLog.getInstance().getFormService().usesForms(playerLand.getPlayer())) {
                new PlayerManagementMenu(playerLand, targetLand, area, false).open();
            } else {
                new PlayerManagementMenuX(playerLand, targetLand, area, false).open();
            }

            return false;
        });
    }

    /**
     * Returns true when the area is not rented; otherwise it names the tenant through {player} and
     * returns false, which stops the calling item from opening its menu.
     */
    private static <M extends ScoreboardHandler<M, S, V, T>, S extends MenuLayout<V, T>, V extends LayoutSlot, T extends SlotAction<V>>  boolean checkNotRented(M handler, AbstractArea area) {
        if (area.isRented()) {
            EventUtils.sendMessage(handler, "areas", "failure_rented", new String[]{"{player}"}, () -> new String[]{area.getTenantName()}, null, null);
            return false;
        }

        return true;
    }

    /**
     * Checks the teleport cooldown first, then asks the area whether the player may use its spawn,
     * and starts a teleport only on SUCCESS with a stored spawn; every path returns false.
     */
    public static <M extends ScoreboardHandler<M, S, V, T>, S extends MenuLayout<V, T>, V extends LayoutSlot, T extends SlotAction<V>> boolean teleportToSpawn(M handler, AbstractArea area) {
        if (!Cooldowns.isReady(PlayerCooldown.TELEPORT_AREA, (PlayerLandData) handler.player)) {
            // The remaining cooldown for this player's UID is formatted by TimeUtil into the
            // {time} placeholder.
            EventUtils.sendMessage(handler, "spawn.area", "failure_spawn_cooldown", new String[]{"{time}"}, () -> new String[]{TimeUtil.format(handler.player, Cooldowns.getRemaining(PlayerCooldown.TELEPORT_AREA, handler.player.getUID()))}, null, null);
            return false;
        }

        switch (area.checkSpawnTeleport((LandPlayer) handler.player)) {
            case NO_SPAWN_SET -> EventUtils.sendMessage(handler, "spawn.area", "failure_spawn_none", null, null, null, null);
            // Both refusal results share one message, taken from the "spawn" section rather than
            // "spawn.area".
            case NOT_ALLOWED_ENTER, NOT_ALLOWED ->
                    EventUtils.sendMessage(handler, "spawn", "failure_teleport_enter", null, null, null, null);
            case SUCCESS -> {
                Position spawn = area.getSpawn();

                // Even after SUCCESS, a null spawn is guarded against and reported with the same
                // no-spawn message.
                if (spawn != null) {
                    // The menu is closed before the teleport request is made; if the teleport
                    // fails, the callback calls refresh on the handler.
                    handler.close();
                    new TeleportRequest(handler.player, spawn.toLocation(), 0.0, success -> {
                        if (!success) {
                            handler.refresh();
                        } else {
                            // The cooldown is saved only after a successful teleport, so a failed
                            // attempt leaves the player free to retry at once.
                            Cooldowns.saveCooldown(PlayerCooldown.TELEPORT_AREA, handler.player.getPlayer());
                        }
                    }, !area.isSpawnTrusted());

                } else {
                    EventUtils.sendMessage(handler, "spawn.area", "failure_spawn_none", null, null, null, null);
                }
            }
        }

        return false;
    }

    /**
     * Requires the SPAWN_SET flag and that the player stands inside this area, then stores a
     * Position built from the player's current location; returns false on every path.
     */
    public static <M extends ScoreboardHandler<M, S, V, T>, S extends MenuLayout<V, T>, V extends LayoutSlot, T extends SlotAction<V>> boolean setSpawn(M handler, AbstractArea area) {
        if (!area.hasRoleFlag((PlayerLandData) handler.player, Flags.SPAWN_SET, false)) {
            // {object} takes the land's war name as seen by this player, and {flag} takes the flag
            // name.
            EventUtils.sendMessage(handler, null, "failure_noaccess", new String[]{"{object}", "{flag}"}, () -> new String[]{area.getLand().getWarName((LandPlayer) handler.player), Flags.SPAWN_SET.getName()}, null, null);
            return false;
        }

        Location location = handler.player.getPlayer().getLocation();
        // Looks up which area the database holds at the player's location; a null result or a
        // different area both fail the equals check below.
        AbstractArea areaX = Lands.getPlugin().getDatabase().getArea(location);

        // The spawn may only be set inside the area itself
        if (!area.equals(areaX)) {
            EventUtils.sendMessage(handler, "spawn.area", "failure_spawn_area", new String[]{"{area}"}, () -> new String[]{area.getColorName(handler.player.getPlayer())}, null, null);
            return false;
        }

        area.setSpawn(new Position(location));

        // ConfiguredMenu handlers report success through their last click event; any other handler
        // is only refreshed, with no message.
        if (handler instanceof ConfiguredMenu named) {
            MenuMessages.send(named, "success_spawn_set", named.getLastEvent(), null, null, null, null);
        }else{
            handler.refresh();
        }

        return false;
    }

    /**
     * Registration order is player management first, then the shared area items, then the spawn
     * item.
     */
    @Override
    protected void initItems() {
        AreaMenu.addPlayerManagementItem(this, this.getMessageConfig(), (PlayerLandData) this.player, (PlayerLandData) this.target, this.area);
        AreaMenu.addItems(this, this.getMessageConfig(), (PlayerLandData) this.player, (PlayerLandData) this.target, this.area);

        // Right click sets the spawn, any other click teleports to it
        MenuItems.setItem(this, "spawn", null, null, null, null, null, event -> {
            // For example, a shift-right click is not ClickType.RIGHT, so it teleports instead of
            // setting the spawn.
            if (event.getClick() != ClickType.RIGHT) {
                return teleportToSpawn(this, area);
            } else {
                return setSpawn(this, area);
            }
        });
    }

    /**
     * Keys pair by index with getPlaceholderValues: {land} gets the holder's coloured name and
     * {area} gets the area's coloured name.
     */
    @Override
    @Nullable
    public String[] getPlaceholderKeys() {
        return new String[]{"{land}", "{area}"};
    }

    /**
     * Must return values in the same order and number as getPlaceholderKeys.
     */
    @Override
    public String[] getPlaceholderValues() {
        return new String[]{area.holder.getColorName(), area.getColorName()};
    }
}
