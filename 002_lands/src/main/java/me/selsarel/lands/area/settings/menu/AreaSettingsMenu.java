/*
 * Builds the chest menu for one sub-area, with buttons for player management, roles, flags, taxes,
 * various settings, the area spawn and rental setup. The constructor stores the area through
 * accepts before calling init. The static helpers accept any FlagHolder, so other menus can reuse
 * the same buttons. Where a button opens a sub-screen, Bedrock players get a form and others get a
 * chest menu. Renting is a two-step flow: handleRental checks the area, then installs a
 * PlayerNotifier that waits for a clicked block, checks that it is a sign inside the area, and
 * opens RentSignPlacement.
 */
package me.selsarel.lands.area.settings.menu;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.blockutil.impl.Position;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.roles.Roles.RoleConfig;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.teleportation.Teleportation;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.gui.area.forms.FlagsForm;
import me.selsarel.lands.form.player.PlayerManagementForm;
import me.selsarel.lands.gui.area.role.AreaRolesForm;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.menus.area.view.flags.AreaSettingsPage;
import me.selsarel.lands.gui.roles.AreaRolesMenu;
import me.selsarel.lands.gui.menu.land.settings.players.PlayerManagementMenu;
import me.selsarel.lands.gui.menus.land.area.rental.RentSignPlacement;
import me.selsarel.lands.rental.model.CostedOffer;
import me.selsarel.lands.rental.model.RentOffer;
import me.selsarel.lands.rental.model.RentSign;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.rental.model.SellOffer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.notify.PlayerNotifier;
import me.selsarel.lands.listeners.LandSignListener;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.SpawnUtil;

import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AreaSettingsMenu extends FlagMenu implements AreaHolder {

    /**
     * The area this menu edits, assigned only through accepts; every button and placeholder reads
     * it.
     */
    public AbstractArea area;

    public AreaSettingsMenu(AreaFilter holder, AreaFilter parent, AbstractArea area) {
        super("area", holder, parent);
        // accepts runs before init, so area is already set when init runs.
        accepts(area);

        init();
    }

    /**
     * Returns values in the same order as getPlaceholders: interval, max-time, cost, area. Rent
     * durations are stored in minutes and multiplied by 60 before formatting, so 90 minutes
     * becomes 5400.
     */
    public static String[] getRentalPlaceholderValues(AbstractArea area, @Nullable RentalOfferBase offer, LandPlayerBase player) {
        if (offer instanceof RentOffer rentOffer) {
            return new String[]{
                    TimeFormatter.format(player, rentOffer.getRentMinutes() * 60L),
                    TimeFormatter.format(player, rentOffer.getMaxMinutes() * 60L),
                    NumberFormatter.format(rentOffer.getCost()),
                    area.getColorName()
            };
        } else if (offer instanceof SellOffer) {
            // A sell offer has no interval or maximum time, so both are shown as "0" and only the
            // cost is formatted.
            return new String[]{"0", "0", NumberFormatter.format(offer.getCost()), area.getColorName()};
        } else {
            // A null offer, or any type other than rent or sell, shows zeros for all three numbers
            // but still shows the area name.
            return new String[]{
                    "0",
                    "0",
                    "0",
                    area.getColorName()
            };
        }
    }

    public static String[] getPlaceholders() {
        // Positions must line up with getRentalPlaceholderValues, since keys and values are paired
        // by index.
        return new String[]{"{interval}", "{max-time}", "{cost}", "{area}"};
    }

    /**
     * Adds the roles, land-settings, taxes and various buttons; each callback only opens another
     * screen or sends a failure message, and returns false.
     */
    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> void addSettingsButtons(M holder, GuiLocale group, LandPlayerBase player, LandPlayerBase otherPlayer, AbstractArea area) {
        MessageSender.addItem(holder, "roles", null, null, null, null, null, () -> {
            if (LandsLogger.getInstance().getFormsHandler().isBedrockPlayer(holder.viewer.getPlayer())) {
                new AreaRolesForm(player, otherPlayer, area).open();
            } else {
                new AreaRolesMenu(player, otherPlayer, area).open();
            }

            return false;
        });

        MessageSender.addItem(holder, "land-settings", null, null, null, null, null, () -> {
            if (LandsLogger.getInstance().getFormsHandler().isBedrockPlayer(player.getPlayer())) {
                new FlagsForm(player, otherPlayer, area).open();
            } else {
                new AreaSettingsPage(player, otherPlayer, area).open();
            }

            return false;
        });

        // Taxes cannot be edited while the area is held through a rental or sale offer.
        MessageSender.addItem(holder, "taxes", null, null, null, null, null, () -> {
            if (checkNotRented(holder, area)) {
                new SettingTaxesMenu(player, otherPlayer, area).open();
            }

            return false;
        });

        MessageSender.addItem(holder, "various", null, null, null, null, null, () -> {
            // The access check runs before the rental check, so a player lacking the flag sees the
            // access message even when the area is also rented.
            if (checkAccess(holder, player, Flags.SETTING_EDIT_VARIOUS, area)) {
                if (checkNotRented(holder, area)) {
                    // Fully qualified because the imported AreaSettingsPage is a different class,
                    // the flags page.
                    new me.selsarel.lands.area.settings.menu.AreaSettingsPage(player, otherPlayer, area).open();
                }
            }

            return false;
        });
    }

    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> void addPlayerManagementButton(M holder, GuiLocale group, LandPlayerBase player, LandPlayerBase otherPlayer, AbstractArea area) {

        // Adds only the player-management button; the final false argument is passed to both the
        // form and the menu.
        MessageSender.addItem(holder, "player-management", null, null, null, null, null, () -> {
            if (LandsLogger.getInstance().getFormsHandler().isBedrockPlayer(player.getPlayer())) {
                new PlayerManagementForm(player, otherPlayer, area, false).open();
            } else {
                new PlayerManagementMenu(player, otherPlayer, area, false).open();
            }

            return false;
        });
    }

    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean teleportToArea(M holder, AbstractArea area) {
        // The cost is worked out before any check but is charged only once the spawn is confirmed.
        double cost = SpawnUtil.spawnCost(area.getLand(), (LandPlayerBase) holder.viewer);

        // An active cooldown stops everything; the remaining time is computed lazily inside the
        // supplier, only when the message is built.
        if (!Cooldowns.checkCooldown(PlayerCooldown.TELEPORT_AREA, (LandPlayerBase) holder.viewer)) {
            MessageSender.send(holder, "spawn.area", "failure_spawn_cooldown", new String[]{"{time}"}, () -> {
                long time = Cooldowns.getRemaining(PlayerCooldown.TELEPORT_AREA, holder.viewer.getUID());
                return new String[]{TimeFormatter.format(holder.viewer, time)};
            }, null, null);

            return false;
        }

        // Only SUCCESS leads to a teleport; NOT_ALLOWED_ENTER and NOT_ALLOWED share one message.
        switch (area.checkSpawnTeleport((LandPlayerBase) holder.viewer)) {
            case NO_SPAWN_SET:
                MessageSender.send(holder, "spawn.area", "failure_spawn_none", null, null, null, null);
                break;
            case NOT_ALLOWED_ENTER:
            case NOT_ALLOWED:
                MessageSender.send(holder, "spawn", "failure_teleport_enter", null, null, null, null);
                break;
            case SUCCESS:
                Position spawn = area.getSpawn();

                // checkSpawnTeleport can report SUCCESS while getSpawn is still null, so the null
                // case gets the same "no spawn" message.
                if (spawn != null) {
                    // If the charge fails the menu stays open and nothing is teleported.
                    if (!EconomyUtils.charge(holder.viewer.getPlayer(), cost, false)) {
                        MessageSender.send(holder, null, "failure_cost", new String[]{"{costs}"}, () -> new String[]{NumberFormatter.format(cost)}, null, null);

                        return false;
                    }

                    // The menu closes before the teleport starts; the callback reopens it only
                    // when the teleport does not succeed.
                    holder.close();

                    new Teleportation.Builder(SpawnType.SUB_AREA, holder.viewer, new OfflineBlockCoordinate(spawn)).setCallback(result -> {
                        if (result == Teleportation.TeleportResult.SUCCESS) {
                            // The cooldown is recorded only after a successful teleport, so a
                            // failed attempt can be retried straight away.
                            Cooldowns.saveCooldown(PlayerCooldown.TELEPORT_AREA, holder.viewer.getPlayer());
                        } else {
                            holder.reopen();
                        }
                    }).setFindSafeY(!area.hasSpawn()).build();
                } else {
                    MessageSender.send(holder, "spawn.area", "failure_spawn_none", null, null, null, null);
                }

                break;
            default:
                // Any response value not listed above fails loudly instead of being ignored.
                throw new IllegalStateException("Unhandled area spawn response");
        }

        return false;
    }

    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean setSpawnAtLocation(M holder, AbstractArea area) {
        // Needs the SPAWN_SET role flag; the denial message names the land and the flag.
        if (!area.hasRoleFlag((LandPlayerBase) holder.viewer, Flags.SPAWN_SET, false)) {
            MessageSender.send(holder, null, "failure_noaccess", new String[]{"{object}", "{flag}"}, () -> new String[]{area.getLand().getWarName((LandPlayer) holder.viewer), Flags.SPAWN_SET.getName()}, null, null);
        } else {
            Location location = holder.viewer.getPlayer().getLocation();
            // The player must be standing inside this very area, so its spawn cannot be placed
            // outside it.
            if (!area.equals(Lands.getPlugin().getDatabase().getAreaAt(location))) {
                MessageSender.send(holder, "spawn.area", "failure_spawn_area", new String[]{"{area}"}, () -> new String[]{area.getColorName(holder.viewer.getPlayer())}, null, null);
                return false;
            }

            area.setSpawn(new Position(location));
            // Marks the area as changed after its spawn is replaced.
            holder.markChanged(area);

            // A FlagMenu shows the success note on the last clicked slot; any other holder is
            // reopened to show the new state.
            if (holder instanceof FlagMenu flagMenu) {
                GuiFailureHelper.sendFailure(flagMenu, "success_spawn_set", flagMenu.getLastSlot(), null, null, null, null);
            } else {
                holder.reopen();
            }
        }

        return false;
    }

    /**
     * Always accepts and stores the area, so any area can be bound to this menu.
     */
    @Override
    public boolean accepts(@NotNull AbstractArea area) {
        this.area = area;
        return true;
    }

    public @NotNull AbstractArea getArea() {
        return area;
    }

    @Override
    protected void addButtons() {
        addPlayerManagementButton(this, getMessages(), (LandPlayerBase) viewer, (LandPlayerBase) target, area);
        addSettingsButtons(this, getMessages(), (LandPlayerBase) viewer, (LandPlayerBase) target, area);

        // right click stores the current location as spawn, any other click teleports there
        GuiItemHelper.addItem(this, "spawn", null, null, null, null, null, event -> {
            // Right click stores the current location as the spawn; every other click type,
            // including shift and middle clicks, teleports.
            if (event.getClick() != ClickType.RIGHT) {
                return teleportToArea(this, area);
            } else {
                return setSpawnAtLocation(this, area);
            }
        });

        // Offers that are a CostedOffer get no rental button at all; only null or other offer
        // types reach the block below.
        RentalOfferBase offer = area.getRentalOffer2();

        if (!(offer instanceof CostedOffer)) {
            LandPlayerBase player = (LandPlayerBase) viewer;
            RoleConfig roleConfig = Lands.getPlugin().getRolesConfig().getTenantRole();

            // The item key is built from the offer state: no offer on the default area gives
            // "rental_setup_land", no offer elsewhere gives "rental_setup", a rent offer gives
            // "rental_setup_change_rent" and a sell offer gives "rental_setup_change_sell". The
            // icon comes from the tenant role, or is null when no tenant role is configured.
            GuiItemHelper.addItem(this, "rental_setup" + (offer == null ? (area.isDefault() ? "_land" : "") : "_change_" + (offer instanceof RentOffer ? "rent" : "sell")), roleConfig == null ? null : roleConfig.getIcon(), getPlaceholders(), () -> getRentalPlaceholderValues(area, offer, player), null, null, event -> {
                // dropping the item takes down the sign of the existing offer
                if (event.getClick() == ClickType.DROP && offer != null) {
                    // The offer was captured when the button was built; after a successful pickup,
                    // refresh rebuilds the buttons so a new offer state is read.
                    LandResult result = RentSign.pickUpSign(offer, player);

                    if (!result.isSuccess()) {
                        result.send(this);
                    } else {
                        refresh();
                    }

                    return false;
                } else {
                    // Every click other than a drop with an existing offer starts the sign
                    // placement flow, including when there is no offer yet.
                    return handleRental(this, area, offer, player);
                }
            });
        }
    }


    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean handleRental(M holder, AbstractArea area, RentalOfferBase offer, LandPlayerBase player) {
        // If the area cannot be assigned, the reason is sent and no block prompt is started.
        LandResult result = LandSignListener.checkAreaAssignable(player, area);

        if (result.isSuccess()) {
            // The notifier replaces the player's current one; the next block the player selects is
            // checked by createResult and, on success, passed to applyToBlock.
            player.setNotifier(new PlayerNotifier(player) {
                @Override
                protected @NotNull String[][] getPlaceholders() {
                    // The first row holds the keys and the second row their values, index for
                    // index.
                    return new String[][]{{"{land}", "{area}"}, {area.getLand().getColorName(), area.getColorName()}};
                }

                @Override
                public String getMessageKey() {
                    return "block-selection.rental.prompt";
                }

                @Override
                public LandResult createResult(Block block) {
                    // Any block outside the sign tag is refused, which covers both standing and
                    // wall signs.
                    if (!Tag.SIGNS.isTagged(block.getType())) {
                        return new LandResult(ResultType.FAILURE, "block-selection.rental.sign", null, null, false);
                    }

                    // The sign must stand inside this same area, checked against the database
                    // lookup for the block's location.
                    if (!area.equals(Lands.getPlugin().getDatabase().getAreaAt(block.getLocation()))) {
                        return new LandResult(ResultType.FAILURE, "block-selection.rental.area", new String[]{"{area}", "{land}"}, new String[]{area.getColorName(), area.getLand().getColorName()}, false);
                    }

                    // Success carries no message key.
                    return new LandResult(ResultType.SUCCESS, null, null, null, true);
                }

                @Override
                protected boolean shouldDisplayTitle() {
                    return false;
                }

                @Override
                public void applyToBlock(Block block) {
                    // An existing offer prefills the placement: rent passes true with its
                    // interval, maximum time and cost, sell passes false with zero durations and
                    // its cost, and no offer opens an empty placement.
                    if (offer instanceof RentOffer) {
                        RentOffer rentOffer = (RentOffer) offer;
                        new RentSignPlacement(player, area, block, holder, true, rentOffer.getRentMinutes(), rentOffer.getMaxMinutes(), rentOffer.getCost()).open();

                    } else if (offer instanceof SellOffer) {
                        SellOffer sellOffer = (SellOffer) offer;
                        new RentSignPlacement(player, area, block, holder, false, 0, 0, sellOffer.getCost()).open();
                    } else {
                        new RentSignPlacement(player, area, block, holder).open();
                    }
                }
            });
        } else {
            result.send(holder);
        }

        return false;
    }

    @Override
    public @Nullable String[] getPlaceholderKeys() {
        // Keys pair by index with getPlaceholderValues.
        return new String[]{"{land}", "{area}"};
    }

    @Override
    public String[] getPlaceholderValues() {
        // The land name goes first, then the area name, matching the key order.
        return new String[]{area.getLand().getColorName(), area.getColorName()};
    }

    /**
     * Returns false and sends the flag's name and bypass permission when the player lacks the role
     * flag in this area.
     */
    private static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean checkAccess(M holder, LandPlayerBase player, RoleFlag flag, AbstractArea area) {
        if (!area.hasRoleFlag(player, flag, false)) {
            MessageSender.send(holder, "area", "failure_access", new String[]{"{bypass}", "{flag}"}, () -> new String[]{flag.getBypassPermission(), flag.getName()}, null, null);
            return false;
        }

        return true;
    }

    /**
     * Returns false with the owner's name when the area is held through an offer; otherwise true.
     */
    private static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean checkNotRented(M holder, AbstractArea area) {
        if (area.isOwnedByOffer()) {
            MessageSender.send(holder, "areas", "failure_rented", new String[]{"{player}"}, () -> new String[]{area.getOwnerName()}, null, null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The owner is the area itself, so getOwner and getArea return the same object.
     */
    @Override
    public @NotNull AbstractArea getOwner() {
        return getArea();
    }
}
