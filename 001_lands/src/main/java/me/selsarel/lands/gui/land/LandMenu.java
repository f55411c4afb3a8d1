/*
 * Builds the main inventory menu for one claimed land, and provides static helpers that also serve
 * form-based menus through the shared Menu generics. The constructor stores the land and the
 * reposition flag, then calls build(). populate adds the areas, main block and settings buttons,
 * registers the menu with the land, and adds the spawn and stats buttons. Button labels take their
 * placeholder values from suppliers, so values such as balances and limits are read when the item
 * is rendered, not when the button is added. handleSpawn and getPlaceholderValues are static so
 * that other menus can reuse the same teleport flow and the same fifteen stats values.
 */
package me.selsarel.lands.gui.land;

import java.util.Objects;
import java.util.concurrent.Callable;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.land.block.LandBlockPlaceEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.block.removalreason.BlockRemovalReason;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.land.block.MainLandBlock;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.economy.EconomicTask;
import me.selsarel.lands.framework.Platform;
import me.selsarel.lands.framework.gui.button.base.Button;
import me.selsarel.lands.framework.gui.button.base.form.FormButtons;
import me.selsarel.lands.framework.gui.button.base.inventory.InventoryButtons;
import me.selsarel.lands.framework.gui.button.base.inventory.InventoryMessages;
import me.selsarel.lands.enchant.MessageConfig;
import me.selsarel.lands.framework.gui.config.item.ItemConfig;
import me.selsarel.lands.framework.gui.config.layout.LayoutConfig;
import me.selsarel.lands.framework.gui.dialog.form.simple.MessageForm;
import me.selsarel.lands.framework.gui.menu.Menu;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.menu.inventory.InventoryMenu;
import me.selsarel.lands.framework.items.shared.MenuItems;
import me.selsarel.lands.framework.message.Messages2;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.framework.settings.LandMode;
import me.selsarel.lands.framework.text.Formatter;
import me.selsarel.lands.framework.util.EventBus;
import me.selsarel.lands.framework.util.TimeUtil;
import me.selsarel.lands.gui.form.area.AreaSettingsForm;
import me.selsarel.lands.gui.form.area.player.PlayerManagementForm;
import me.selsarel.lands.gui.form.area.player.TrustedPlayersForm;
import me.selsarel.lands.gui.area.role.AreaRolesForm;
import me.selsarel.lands.land.form.AreaListForm;
import me.selsarel.lands.land.form.MainBlockForm;
import me.selsarel.lands.gui.menu.area.LandAreasMenu;
import me.selsarel.lands.role.menu.AreaRolesMenu;
import me.selsarel.lands.gui.area.AreaSettingsMenu;
import me.selsarel.lands.gui.area.members.TrustedPlayersMenu;
import me.selsarel.lands.gui.area.AreaTaxMenu;
import me.selsarel.lands.gui.players.PlayerManagementMenu;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;
import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.utils.MessageHelper;
import me.selsarel.lands.utils.TeleportHelper;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Inventory view of a single land. The subject is the viewing player's data, and save is passed on
 * as the parent data to every submenu opened from here.
 */
public class LandMenu extends InventoryMenu {

    /**
     * The land on display; every button and placeholder in this menu reads from it.
     */
    private final ClaimedLand land;
    /**
     * When this is false and the land already has a main block, no main block button is added at
     * all.
     */
    private final boolean repositionable;

    public LandMenu(PlayerContext subject, PlayerContext save, ClaimedLand land, boolean repositionable) {
        super("land", subject, save);

        // Both fields are assigned before build() because populate reads them, and anything
        // build() triggers needs them already set.
        this.repositionable = repositionable;
        this.land = land;

        build();
    }

    /**
     * Shared spawn button handler for inventory and form menus. It checks the spawn command
     * permission, asks TeleportHelper to teleport to the target's spawn, and turns any failure
     * into a message on the menu. Every path that returns gives false. The event may be null only
     * for form menus, because the inventory path requires it.
     */
    public static boolean handleSpawn(PlayerLandData playerData, Menu<?, ?, ?, ?> menu, @Nullable InventoryClickEvent event, AbstractMemberHolder hp) {
        // A land holder is used directly. Any other holder type is cast to a nation and its
        // capital land is used, so a holder of some third type would fail with ClassCastException.
        ClaimedLand target = hp.getType() == HolderType.LAND ? (ClaimedLand) hp : ((NationImpl) hp).getCapitalLand();

        // A menu of neither type skips the permission check, but a failed teleport still reaches
        // the IllegalStateException below.
        if (menu instanceof InventoryMenu) {
            if (!((InventoryMenu) menu).checkPermission("lands.command.spawn", event)) {
                return false;
            }
        } else if (menu instanceof FormMenu) {
            if (!((FormMenu) menu).checkPermission("lands.command.spawn")) {
                return false;
            }
        }

        // message holds the messages key for the failure. placeholders and arguments stay null for
        // results whose message has no variables.
        String message;
        String[] placeholders = null;
        // Arguments are a Callable, so values such as the remaining war or cooldown time are
        // computed only when the message is displayed.
        Callable<String[]> arguments = null;

        Player player = playerData.getPlayer();

        // The third argument is whether the player holds the bypass permission of the spawn
        // teleport flag.
        switch (TeleportHelper.teleportToSpawn(playerData, target, player.hasPermission(Flags.SPAWN_TELEPORT.getBypassPermission()), false, false)) {
            case NO_SPAWN_SET:
                message = "failure_spawn_none";
                break;
            case NOT_ALLOWED:
                message = "failure_spawn_teleport";
                break;
            case WAR:
                message = "failure_spawn_war";
                placeholders = new String[]{"{time}"};
                arguments = () -> new String[]{target.getWar().getTimeLeftFormatted(playerData)};
                break;
            case COOLDOWN:
                message = "failure_spawn_cooldown";
                placeholders = new String[]{"{time}"};
                // The remaining cooldown is looked up by the player's UUID under the SPAWN
                // cooldown type.
                arguments = () -> new String[]{TimeUtil.formatRemaining(playerData, Cooldowns
                        .getRemaining(PlayerCooldown.SPAWN, player.getUniqueId()))};
                break;
            case NOT_ALLOWED_ENTER:
                message = "failure_teleport_enter";
                break;
            case COST:
                message = "failure_spawn_cost";
                placeholders = new String[]{"{cost}"};
                // The cost shown is read from config when the message renders.
                arguments = () -> new String[]{Formatter.formatMoney(LandsConfig
                        .getInstance().getDouble("land.spawn.teleport.costs.value"))};
                break;
            // On success the open inventory is closed and control falls through to PLUGIN, so
            // neither case shows a message.
            case SUCCESS:
                player.getOpenInventory().close();
            case PLUGIN:
                return false;
            // A result not listed above fails loudly instead of showing a wrong message.
            default:
                throw new IllegalArgumentException("Unhandled SpawnTeleportResult");
        }

        // Inventory menus show the message in place using the click event, which must be non-null
        // here. Form menus open a separate MessageForm under the spawn key.
        if (menu instanceof InventoryMenu) {
            InventoryMessages.show(
                    (InventoryMenu) menu,
                    message,
                    Objects.requireNonNull(event, "click event can't be null"),
                    placeholders,
                    arguments,
                    null,
                    null);
        } else if (menu instanceof FormMenu) {
            new MessageForm(
                    playerData,
                    "spawn",
                    message,
                    placeholders,
                    arguments,
                    null).open();
        } else {
            throw new IllegalStateException("Unhandled menu type");
        }

        return false;
    }

    /**
     * Replaces {land} with the coloured name and {level} with the level's display name.
     * replaceEach does a single pass, so a land name that contains {level} is not replaced a
     * second time. For example, a name of Oak and a level display of Village turn "{land} is level
     * {level}" into "Oak is level Village".
     */
    public static String replacePlaceholders(String text, ClaimedLand land) {
        return StringUtils.replaceEach(
                text,
                new String[]{
                        "{land}",
                        "{level}",
                },
                new String[]{
                        land.getColorName(),
                        land.getLevelRaw().displayName
                });
    }

    /**
     * Shared message for the two cases where the player does not stand where this land's main
     * block can go: there is no land container at the location, or the container is not claimed by
     * this land.
     */
    private static <M extends Menu<M, S, V, T>, S extends LayoutConfig<V, T>, V extends ItemConfig, T extends Button<V>> void showMainblockClaimFailure(M menu) {
        MenuItems.showMessage(
                menu,
                "mainblock",
                "failure_mainblock_claim",
                null,
                null,
                null,
                null);
    }

    /**
     * Keys for the menu-wide placeholders. Their order must match getMessageArguments index for
     * index.
     */
    @Nullable
    @Override
    public String[] getMessagePlaceholders() {
        return new String[]{
                "{land}",
                "{level}",
                "{owner}",
        };
    }

    /**
     * Values for the keys above, in order: the land's coloured name, its level name, and the
     * owner's name resolved from the platform player cache by owner UID.
     */
    @Override
    public String[] getMessageArguments() {
        return new String[]{
                land.getColorName(),
                land.getLevelRaw().getName(),
                Platform
                        .getInstance()
                        .getPlayerCache()
                        .getName(land.getOwnerUID())
        };
    }

    /**
     * Adds the settings, roles, various, taxes and relations buttons. Each click handler opens a
     * submenu with the current player data and the parent data, then returns false. Area-scoped
     * buttons all work on the land's default area, whose coloured name also fills {area}.
     */
    public static <M extends Menu<M, S, V, T>, S extends LayoutConfig<V, T>, V extends ItemConfig, T extends Button<V>> void addLandMenuItems(M menu, PlayerLandData playerData, PlayerLandData parentPlayerData, ClaimedLand land) {
        MenuItems.addButton(
                menu,
                "land-settings",
                null,
                new String[]{"{area}"},
                () -> new String[]{land.getDefaultAreaRaw().getColorName()},
                null,
                null,
                () -> {
                    // Bedrock players get forms instead of inventory menus
                    if (Platform.getInstance().getBedrockHook().isBedrockPlayer(playerData.getPlayer())) {
                        new AreaSettingsForm(playerData, parentPlayerData, land.getDefaultAreaRaw()).open();
                    } else {
                        new AreaSettingsMenu(playerData, parentPlayerData, land.getDefaultAreaRaw()).open();
                    }

                    return false;
                });

        // Uses the same form or inventory split as land-settings, here for editing the default
        // area's roles.
        MenuItems.addButton(
                menu,
                "roles",
                null,
                new String[]{"{area}"},
                () -> new String[]{land.getDefaultAreaRaw().getColorName()},
                null,
                null,
                () -> {
                    if (Platform.getInstance().getBedrockHook().isBedrockPlayer(playerData.getPlayer())) {
                        new AreaRolesForm(playerData, parentPlayerData, land.getDefaultAreaRaw()).open();
                    } else {
                        new AreaRolesMenu(playerData, parentPlayerData, land.getDefaultAreaRaw()).open();
                    }

                    return false;
                });

        // Opens the various settings view for the whole land rather than for the default area.
        // This button has no placeholders.
        MenuItems.addButton(
                menu,
                "various",
                null,
                null,
                null,
                null,
                null,
                () -> {
                    new VariousSettingsButton(playerData, parentPlayerData, land).open();
                    return false;
                });

        // The tax button has no form variant; it opens the inventory AreaTaxMenu for every player.
        MenuItems.addButton(
                menu,
                "taxes",
                null,
                new String[]{"{area}"},
                () -> new String[]{land.getDefaultAreaRaw().getColorName()},
                null,
                null,
                () -> {
                    new AreaTaxMenu(playerData, parentPlayerData, land.getDefaultAreaRaw()).open();
                    return false;
                });

        // Camp lands get a relations_camp item with no click action. Other lands get a relations
        // button that opens RelationsMenu.
        if (land.getLandType() == LandType.CAMP) {
            MenuItems.addButton(
                    menu,
                    "relations_camp",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        } else {
            MenuItems.addButton(
                    menu,
                    "relations",
                    null,
                    null,
                    null,
                    null,
                    null,
                    () -> {
                        new RelationsMenu(playerData, parentPlayerData, land).open();
                        return false;
                    });
        }
    }

    /**
     * Adds the main block button in one of several shapes. When a block exists but repositioning
     * is not allowed, no button is added. When a block exists, inventory menus get a reposition
     * button and other menus get a form button. When the land has no block, a set button is added.
     */
    public static <M extends Menu<M, S, V, T>, S extends LayoutConfig<V, T>, V extends ItemConfig, T extends Button<V>> void addMainblockItem(M menu, PlayerLandData playerData, PlayerLandData parentPlayerData, ClaimedLand land, boolean repositionable) {
        MainLandBlock mainBlock = land.getBlock();

        // The cost is read once, when the button is added. The same value fills the {cost} label
        // and is charged on click.
        double cost = LandsConfig.getInstance().getDouble("land.creation.mainblock.reposition-costs");

        if (mainBlock != null) {
            if (!repositionable) {
                return;
            }

            // Any menu that is not an InventoryMenu is cast to FormMenu in the else branch, so
            // another menu type would throw ClassCastException.
            if (menu instanceof InventoryMenu) {
                InventoryButtons.addButton(
                        (InventoryMenu) menu,
                        "mainblock_reposition",
                        null,
                        new String[]{"{cost}", "{hologram}"},
                        () -> new String[]{
                                Formatter.formatMoney(cost),
                                menu.getMessages().getString(mainBlock.isShowHologram() ? "enabled" : "disabled")
                        },
                        null,
                        null,
                        event -> {
                            // Right click toggles the hologram, any other click picks the block up for repositioning
                            if (event.getClick() == ClickType.RIGHT) {
                                mainBlock.setShowHologram(!mainBlock.isShowHologram());
                                return true;
                            } else {
                                // After the block is removed, the menu is refreshed so the buttons
                                // can be rebuilt from the land's current block state.
                                mainBlock.removeWithReason(playerData, BlockRemovalReason.BLOCK_BREAK, null);
                                menu.refresh();
                            }

                            return false;
                        });
            } else {
                // Form clients get a single mainblock button that opens MainBlockForm for the
                // existing block, with true passed as its last argument.
                FormButtons.addButton((FormMenu) menu,
                        "mainblock",
                        null,
                        null,
                        response -> {
                            new MainBlockForm(playerData,
                                    parentPlayerData,
                                    mainBlock,
                                    true).open();

                            return false;
                        });
            }

        } else {
            // Set button: the main block is placed at the player's own current location.
            MenuItems.addButton(
                    menu,
                    "mainblock_set",
                    null,
                    new String[]{"{cost}"},
                    () -> new String[]{
                            Formatter.formatMoney(cost)
                    },
                    null,
                    null,
                    () -> {
                        // This is checked again at click time because a block may have been set
                        // after this button was built; in that case the click does nothing.
                        if (!land.hasBlock()) {
                            Location location = playerData.getPlayer().getLocation();
                            // Looks up the land container that covers the player's location; null
                            // means there is no container there.
                            LandContainer container = Lands.getPlugin().getDatabase().getLandContainer(location);

                            if (container == null) {
                                showMainblockClaimFailure(menu);
                                return false;
                            }

                            MainLandBlock tmp;

                            // A temporary block object at the player's block position. It is
                            // placed only after all the checks below pass.
                            tmp = new MainLandBlock(container, new BlockPosition(location));

                            // The claim check comes first and the space check second; each failure
                            // shows its own message and stops before the place event.
                            if (!tmp.isClaimedBy(land)) {
                                showMainblockClaimFailure(menu);
                            } else if (!tmp.hasSpace()) {
                                MenuItems.showMessage(menu, "mainblock", "failure_mainblock_space", null, null, null, null);
                            } else {
                                // The event is called before charging. A true result skips
                                // placement, so the player is only charged when the block is
                                // actually placed and the menu rebuilt.
                                if (!EventBus.callEvent(new LandBlockPlaceEvent(playerData, tmp))) {
                                    if (EconomyUtils.charge(playerData.getPlayer(), cost, land, null)) {
                                        tmp.place();
                                        menu.refresh();
                                    } else {
                                        // A failed charge shows the failure_cost message under an
                                        // empty button key, with the cost that was required.
                                        MenuItems.showMessage(menu, "", "failure_cost", new String[]{"{cost}"}, () -> new String[]{Formatter.formatMoney(cost)}, null, null);
                                    }
                                }
                            }
                        }

                        return false;
                    });
        }
    }

    /**
     * Adds the areas button, then a member management button chosen by the config mode, and last
     * whatever items the land itself contributes. The areas label shows counts next to their
     * limits, and each limit is formatted through MessageHelper.formatLimit.
     */
    public static <M extends Menu<M, S, V, T>, S extends LayoutConfig<V, T>, V extends ItemConfig, T extends Button<V>> void addAreasItem(M menu, PlayerLandData playerData, PlayerLandData parentPlayerData, ClaimedLand land) {
        MenuItems.addButton(
                menu,
                "areas",
                null,
                new String[]{"{areas}", "{max-areas}", "{chunks}", "{max-chunks}"},
                () -> new String[]{String.valueOf(land.getAreasAmount()),
                        MessageHelper.formatLimit(land.getLimit("lands.areas"), menu.getMessages()),
                        String.valueOf(land.getClaimedChunks()),
                        MessageHelper.formatLimit(land.getMaxChunks(), menu.getMessages())},
                null,
                null,
                () -> {
                    if (Platform.getInstance().getBedrockHook().isBedrockPlayer(playerData.getPlayer())) {
                        new AreaListForm(playerData,
                                parentPlayerData,
                                land).open();
                    } else {
                        new LandAreasMenu(playerData,
                                parentPlayerData,
                                land).open();
                    }

                    return false;
                });

        // Any mode other than BASIC gets full player management, opened with true. BASIC mode gets
        // only the trusted-players view.
        if (LandsConfig.getInstance().getMode() != LandMode.BASIC) {
            MenuItems.addButton(
                    menu,
                    "player-management",
                    null,
                    null,
                    null,
                    null,
                    null,
                    () -> {
                        if (Platform.getInstance().getBedrockHook().isBedrockPlayer(playerData.getPlayer())) {
                            new PlayerManagementForm(playerData,
                                    parentPlayerData,
                                    land.getDefaultAreaRaw(),
                                    true).open();
                        } else {
                            new PlayerManagementMenu(playerData,
                                    parentPlayerData,
                                    land.getDefaultAreaRaw(),
                                    true).open();
                        }

                        return false;
                    });
        } else {
            MenuItems.addButton(
                    menu,
                    "members",
                    null,
                    null,
                    null,
                    null,
                    null,
                    () -> {
                        if (Platform.getInstance().getBedrockHook().isBedrockPlayer(playerData.getPlayer())) {
                            new TrustedPlayersForm(playerData,
                                    parentPlayerData,
                                    land.getDefaultAreaRaw()).open();
                        } else {
                            new TrustedPlayersMenu(playerData, parentPlayerData, land.getDefaultAreaRaw()).open();
                        }

                        return false;
                    });
        }

        // Called after the standard buttons, so the land's own items are added last.
        land.addItems(menu);
    }

    /**
     * Stats placeholder keys. getPlaceholderValues fills its result array at the same indexes, so
     * reordering one means reordering the other.
     */
    public static String[] PLACEHOLDERS = new String[]{"{world}", "{x}", "{z}", "{nation}", "{chunks}", "{chunks_max}", "{members}", "{members_max}", "{balance}", "{chunk_cost}", "{upkeep}", "{upkeep_next}", "{balance_player}", "{taxes}", "{taxes_next}"};

    /**
     * Builds the values for PLACEHOLDERS. Land-wide values are always set. Indexes 9, 12 and 13
     * (chunk cost, player balance and estimated taxes) are set only when playerData is present,
     * and otherwise stay null.
     */
    public static String[] getPlaceholderValues(ClaimedLand land, @Nullable PlayerLandData playerData, MessageConfig<?, ?, ?, ?> messageConfig) {
        String x;
        String z;
        String world;

        // When no location is returned, world, x and z all get the value.none text.
        Location location = land.getSpawnOrFallback();

        if (location != null) {
            x = String.valueOf(location.getBlockX());
            z = String.valueOf(location.getBlockZ());
            world = location.getWorld().getName();
        } else {
            x = z = world = Messages2.get(playerData).getString("value.none");
        }

        // For example, a location at block 120, 64, -35 in a world named main gives result[0]
        // main, result[1] 120 and result[2] -35; the y value is not used.
        String[] result = new String[PLACEHOLDERS.length];
        result[0] = world;
        result[1] = x;
        result[2] = z;
        // A land without a nation shows the none text from messageConfig.
        result[3] = (land.nation != null ? land.nation.getColorName() : messageConfig.getString("value.none"));
        result[4] = String.valueOf(land.getChunksAmount());
        result[5] = MessageHelper.formatLimit(land.getChunkLimit(true, true), messageConfig);
        result[6] = String.valueOf(land.getMembersAmount());
        result[7] = MessageHelper.formatLimit(land.getMaxMembers(), messageConfig);
        result[8] = land.getBalanceDisplay();
        // Current upkeep is formatted as money. The next-upkeep text comes from EconomicTask for
        // this land and player.
        result[10] = Formatter.formatMoney(land.getUpkeepCosts());
        result[11] = EconomicTask.formatNextUpkeep(playerData, land);

        // Player specific values are only available when a player is given
        if (playerData != null) {
            result[9] = Formatter.formatMoney(ChunkCosts.getLandChunkCost(playerData.getPlayer(), land));
            result[12] = Formatter.formatMoney(Lands.getPlugin().getEconomy().getBalance(playerData.getPlayer()));
            result[13] = Formatter.formatMoney(land.getEstimatedTaxRevenue(playerData.getUID(), false, false));
        }

        // The next-taxes text depends only on the player data, not on the land.
        result[14] = EconomicTask.formatNextTaxes(playerData);
        return result;
    }

    /**
     * Casts the subject and the saved data to PlayerLandData, so this menu must be opened with
     * that type for both.
     */
    @Override
    protected void populate() {
        PlayerLandData playerData = (PlayerLandData) subject;
        PlayerLandData parentPlayerData = (PlayerLandData) saveData;

        // The areas, main block and settings helpers are shared with other menus; this menu passes
        // itself as the generic menu type.
        addAreasItem(this, playerData, parentPlayerData, land);
        addMainblockItem(this, playerData, parentPlayerData, land, repositionable);
        addLandMenuItems(this, playerData, parentPlayerData, land);

        // Registers this menu as a container of the land.
        land.addContainer(this);

        // The spawn button hands the land itself to handleSpawn as the holder, so the land branch
        // is taken there.
        InventoryButtons.addButton(
                this,
                "spawn",
                event -> handleSpawn((PlayerLandData) subject, this, event, land));

        // The stats button has no click action. Its label is filled from PLACEHOLDERS, with values
        // computed on render using this menu's message config.
        InventoryButtons.addButton(
                this,
                "stats",
                null,
                PLACEHOLDERS,
                () -> getPlaceholderValues(land, playerData, getMessageConfig()),
                null,
                null,
                null);
    }
}
