/*
 * Builds the settings menu for one claimed land and fills it with buttons for areas, members, the
 * main block, land settings, the inbox, spawn and stats. Most button builders are static and
 * generic over FlagHolder, so other menus and forms can reuse them by passing themselves in; a few
 * branch on whether the holder is a FlagMenu (inventory GUI) or a FormMenu (Bedrock form). The
 * land field must be set through accepts before initialize runs addButtons. Placeholder values are
 * passed as callables rather than fixed arrays, and each click action returns a boolean to the
 * item helpers.
 */
package me.selsarel.lands.ui.land.settings;

import java.util.Objects;
import java.util.concurrent.Callable;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.dialog.bedrock.message.MessageForm;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.land.cache.block.MainBlock;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.levels.LandLevel;
import me.selsarel.lands.gui.area.forms.FlagsForm;
import me.selsarel.lands.form.player.AreaPlayersForm;
import me.selsarel.lands.form.player.PlayerManagementForm;
import me.selsarel.lands.gui.area.role.AreaRolesForm;
import me.selsarel.lands.gui.land.forms.AreasForm;
import me.selsarel.lands.gui.land.forms.MainBlockForm;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.gui.area.members.TrustedPlayersMenu;
import me.selsarel.lands.gui.menus.area.view.flags.AreaSettingsPage;
import me.selsarel.lands.gui.menu.claims.AreasMenu;
import me.selsarel.lands.gui.roles.AreaRolesMenu;
import me.selsarel.lands.gui.roles.RoleFlagPage;
import me.selsarel.lands.area.settings.menu.SettingTaxesMenu;
import me.selsarel.lands.gui.menu.land.settings.players.PlayerManagementMenu;
import me.selsarel.lands.gui.admin.relations.RelationsMenu;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.api.events.land.block.LandBlockPlaceEvent;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.player.PlayerCooldown;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandSettingsMenu extends FlagMenu implements LandClaimant {

    /**
     * Keys for the stats item, in the same order as the array from buildPlaceholders; adding or
     * moving a key means changing the matching index there too.
     */
    public static String[] placeholders = {"{world}", "{x}", "{z}", "{nation}", "{chunks}", "{chunks_max}", "{members}", "{members_max}", "{balance}", "{chunk_cost}", "{upkeep}", "{upkeep_next}", "{balance_player}", "{taxes}", "{taxes_next}"};
    /**
     * When false and the land already has a main block, addMainblockButton adds no main block
     * button at all.
     */
    private final boolean extendedMode; // show the mainblock reposition button
    /**
     * Not final because accepts can replace it; addButtons and the title placeholders read it.
     */
    private ClaimedLand land;

    public LandSettingsMenu(
            AreaFilter landAreaFilter,
            AreaFilter areaFilter,
            ClaimedLand land,
            boolean extendedMode
    ) {
        // "land" is passed to the FlagMenu constructor together with both area filters.
        super("land", landAreaFilter, areaFilter);
        this.extendedMode = extendedMode;
        // The land must be set before initialize(), because addButtons reads it to build every
        // button.
        accepts(land);

        initialize();
    }

    /**
     * Teleports the player to the spawn of the land, or of the nation's capital land, and reports
     * any failure in the style of the holder's menu type. Every path that returns gives false. A
     * FlagMenu holder needs a non-null event, because the failure message uses it.
     */
    public static boolean handleSpawnClick(LandPlayerBase player, FlagHolder<?, ?, ?, ?> holder, @Nullable InventoryClickEvent event, AbstractMemberHolder memberHolder) {
        final ClaimedLand land;

        // Any holder type other than LAND is cast to NationImpl, so the spawn used is the capital
        // land's.
        if (memberHolder.getType() == HolderType.LAND) {
            land = (ClaimedLand) memberHolder;
        } else {
            land = ((NationImpl) memberHolder).getCapitalLand();
        }

        // Inventory menus check the permission against the click event, and forms check it without
        // one.
        if (holder instanceof FlagMenu) {
            if (!((FlagMenu) holder).checkAccess("lands.command.spawn", event)) return false;
        } else if (holder instanceof FormMenu) {
            if (!holder.checkAccess("lands.command.spawn")) return false;
        }

        String failureKey = null;
        String[] placeholder = null;
        Callable <String[]> replacements = null;
        final Player p = player.getPlayer();

        // The spawn bypass is granted when the player has the bypass permission of the
        // SPAWN_TELEPORT flag. The callback saves and publishes the land only when it is called
        // with true.
        switch (SpawnUtil.teleportToSpawn(player, land, p.hasPermission(Flags.SPAWN_TELEPORT.getBypassPermission()), false, true, false, false, (save) -> {
            if (save) {
                land.saveAndPublishToRedis();
            }
        }).status) {
            case NO_SPAWN_SET:
                failureKey = "failure_spawn_none";
                break;
            case NOT_ALLOWED:
                failureKey = "failure_spawn_teleport";
                break;
            case WAR:
                failureKey = "failure_spawn_war";
                placeholder = new String[]{"{time}"};
                // The callable is called when the message is built, so the time shown is the time
                // left at sending, not at the click.
                replacements = () -> new String[]{land.getWarState().getTimeLeftFormatted(player)}; // update placeholder
                break;
            case COOLDOWN:
                failureKey = "failure_spawn_cooldown";
                placeholder = new String[]{"{time}"};
                replacements = () -> new String[]{TimeFormatter.formatTime(player, Cooldowns.getRemaining(PlayerCooldown.SPAWN, p.getUniqueId()))}; // update placeholder
                break;
            case NOT_ALLOWED_ENTER:
                failureKey = "failure_teleport_enter";
                break;
            case COST:
                failureKey = "failure_spawn_cost";
                placeholder = new String[]{"{cost}"};
                replacements = () -> new String[]{NumberFormatter.format(LandsConfig.getInstance().getDouble("land.spawn.teleport.costs.value"))}; // update placeholder
                break;
            // There is no break, so SUCCESS falls through to PLUGIN. Both return false and send no
            // failure message, but only SUCCESS closes the open inventory.
            case SUCCESS:
                p.getOpenInventory().close();
            case PLUGIN:
                return false;
            default:
                // A status not listed here throws, so any new teleport result needs a case.
                throw new IllegalArgumentException("Unhandled SpawnTeleportResult");
        }

        // The form path opens a MessageForm with only the failure key, so the {time} and {cost}
        // placeholders built above are used only for inventory menus.
        if (holder instanceof FlagMenu) {
            GuiFailureHelper.sendFailure((FlagMenu) holder, failureKey, Objects.requireNonNull(event, "click event can't be null"), placeholder, replacements, null, null);
        } else if (holder instanceof FormMenu) {
            new MessageForm(player, "spawn", failureKey, null, null, null).open();
        } else {
            throw new IllegalStateException("Unhandled menu type");
        }

        return false;
    }

    /**
     * Shared message for two cases: no container was found at the player's location, or the new
     * block is not valid for the land.
     */
    private static <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> void notifyMainblockClaimFailure(M menu) {
        MessageSender.send(menu, "mainblock", "failure_mainblock_claim", null, null, null, null);
    }

    /**
     * Placeholder keys offered by this menu; getPlaceholderValues supplies their values by
     * position.
     */
    @Override
    @Nullable
    public String[] getPlaceholderKeys() {
        return new String[]{"{land}", "{level}", "{level_prefix}", "{owner}"};
    }

    @Override
    public String[] getPlaceholderValues() {
        // The owner name comes from the plugin's name cache, looked up by the owner's UID.
        LandLevel level = land.getLevelAreas();
        // The order must match getPlaceholderKeys: land, level, level prefix, owner name.
        return new String[]{land.getColorName(), level.getLocalizedName(viewer), level.getPrefix(), LandsLogger.getPlugin().getNameCache().getName(land.getOwnerUID())};
    }

    /**
     * Adds the land settings, roles, various, taxes and relations items. Each action chooses
     * between a Bedrock form and an inventory page when it is clicked, not when it is built. Each
     * action returns false. Area-based entries use the land's default area.
     */
    public static <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> void addLandSettingsButtons(M menu, LandPlayerBase player, LandPlayerBase other, ClaimedLand land) {
        MessageSender.addItem(menu, "land-settings", null, new String[]{"{area}"}, () -> {
            return new String[]{land.defaultArea().getColorName()};
        }, null, null, () -> {
            if (LandsLogger.getPlugin().getFormsHandler().isBedrockPlayer(player.getPlayer())) {
                new FlagsForm(player, other, land.defaultArea()).open(); // Bedrock
            } else {
                new AreaSettingsPage(player, other, land.defaultArea()).open();
            }

            return false;
        });

        MessageSender.addItem(menu, "roles", null, new String[]{"{area}"}, () -> {
            return new String[]{land.defaultArea().getColorName()};
        }, null, null, () -> {
            if (LandsLogger.getPlugin().getFormsHandler().isBedrockPlayer(player.getPlayer())) {
                new AreaRolesForm(player, other, land.defaultArea()).open(); // Bedrock
            } else {
                new AreaRolesMenu(player, other, land.defaultArea()).open();
            }

            return false;
        });

        MessageSender.addItem(menu, "various", null, null, null, null, null, () -> {
            new LandVariousMenu(player, other, land).open();
            return false;
        });

        MessageSender.addItem(menu, "taxes", null, new String[]{"{area}"}, () -> {
            return new String[]{land.defaultArea().getColorName()};
        }, null, null, () -> {
            new SettingTaxesMenu(player, other, land.defaultArea()).open();
            return false;
        });

        // Camp lands get a relations_camp item with no placeholders and no click action, so it is
        // only shown; every other land type opens RelationsMenu.
        if (land.getLandType() == LandType.CAMP) MessageSender.addItem(menu, "relations_camp", (ItemStack) null, (String[]) null, (Callable) null, (String) null, (Callable) null, (Callable) null);
        else MessageSender.addItem(menu, "relations", null, null, null, null, null, () -> {
            new RelationsMenu(player, other, land).open();
            return false;
        });
    }

    /**
     * Always accepts and stores the land; the constructor calls it before initialize.
     */
    @Override
    public boolean accepts(@NotNull ClaimedLand land) {
        this.land = land;
        return true;
    }

    @NotNull
    public ClaimedLand getLand() {
        return land;
    }

    /**
     * Satisfies LandClaimant by returning the land the menu was built for.
     */
    @Override
    @NotNull
    public ClaimedLand getOwner() {
        return getLand();
    }

    /**
     * Checks whether the viewer can edit the land. If not, sends the no-access message and returns
     * false. The viewer is cast to LandPlayerBase, so callers must use a menu whose viewer is one.
     */
    public static <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> boolean checkOwnerAccess(M menu, ClaimedLand land) {
        if (!land.canEdit((LandPlayerBase) menu.viewer)) {
            MessageSender.send(menu, null, "failure_noaccess_owner", null, null, null, null);
            return false;
        }

        return true;
    }

    /**
     * Adds either a reposition control for an existing main block or a button to place a new one.
     * The reposition cost is read from config once, when the button is built. A FlagMenu gets an
     * inventory item. Any other holder is cast to FormMenu and gets a button that opens
     * MainBlockForm.
     */
    public static <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> void addMainblockButton(M menu, LandPlayerBase player, LandPlayerBase other, ClaimedLand land, boolean extendedMode) {
        final MainBlock mainBlock = land.getWarshieldArea();
        final double costs = LandsConfig.getInstance().getDouble("land.creation.mainblock.reposition-costs");

        if (mainBlock != null) {
            if (extendedMode) {
                if (menu instanceof FlagMenu) {
                    GuiItemHelper.addItem((FlagMenu) menu, "mainblock_reposition", null, new String[]{"{cost}", "{hologram}"}, () -> {
                        // The hologram label is read again each time the item is drawn, so after a
                        // right-click toggle the refresh shows the new state.
                        return new String[]{NumberFormatter.format(costs), menu.getMessages().getString(mainBlock.isHologramEnabled() ? "enabled" : "disabled")};
                    }, null, null, (event) -> {
                        if (!checkOwnerAccess(menu, land)) return false;

                        // Right-click only toggles the hologram and draws the menu again.
                        // Any other click removes the main block and saves its container once
                        // removal finishes.
                        if (event.getClick() == ClickType.RIGHT) {
                            mainBlock.setHologramEnabled(!mainBlock.isHologramEnabled());
                            menu.refresh();
                            return true;
                        } else {
                            // The container is saved and published only in the callback, after
                            // removal finishes; markChanged runs right away, without waiting for
                            // it.
                            mainBlock.remove(() -> {
                                mainBlock.getLandContainer().saveAndPublishToRedis();
                            }, 0);

                            menu.markChanged(land);
                            return false;
                        }
                    });
                } else {
                    FormButtons.add((FormMenu<?, ?>) menu, "mainblock", null, null, (response) -> {
                        new MainBlockForm(player, other, mainBlock, true).open();
                        return false;
                    });
                }
            }
        } else {
            MessageSender.addItem(menu, "mainblock_set", null, new String[]{"{cost}"}, () -> {
                return new String[]{NumberFormatter.format(costs)};
            }, null, null, () -> {
                // If hasWarshield2 reports a main block by now, the click only redraws the menu
                // and nothing is charged or placed.
                if (land.hasWarshield2()) {
                    menu.refresh();
                    return false;
                }

                if (!checkOwnerAccess(menu, land)) return false;
                Location location = player.getPlayer().getLocation();

                // The block must go in the container that holds the player's current location; no
                // container there counts as a claim failure.
                LandContainer container = Lands.getPlugin().getDatabase().getChunk(location);
                if (container == null) {
                    notifyMainblockClaimFailure(menu);
                    return false;
                }

                final MainBlock newBlock = MainBlock.create(container, new BlockPosition(location));
                // Checks run in this order: placement validity, free space, the place event, then
                // payment. The player is only charged after all of these pass.
                if (!newBlock.isValidFor(land)) {
                    notifyMainblockClaimFailure(menu);
                } else if (!newBlock.isUnobstructed()) {
                    MessageSender.send(menu, "mainblock", "failure_mainblock_space", null, null, null, null);
                } else if (EventManager.callEvent(new LandBlockPlaceEvent(player, newBlock))) {
                    return false;
                } else if (!EconomyUtils.chargeMember(player.getPlayer(), costs, land, null)) {
                    MessageSender.send(menu, null, "failure_cost", new String[]{"{cost}"}, () -> {
                        return new String[]{NumberFormatter.format(costs)};
                    }, null, null);
                } else {
                    // Clears the blocks at the new spot, then saves and publishes the container in
                    // the callback.
                    newBlock.removeBlocks((Runnable) () -> {
                        newBlock.getLandContainer().saveAndPublishToRedis();
                    });

                    menu.markChanged(land);
                }

                return false;
            });
        }
    }

    /**
     * Sets the land spawn right away rather than adding an item. It first needs the SPAWN_SET role
     * flag. The result arrives later through the future from trySetSpawn. On failure, the result's
     * string form is used as the message key; FAILURE_COST uses an empty section and other
     * failures use "setspawn".
     */
    public static <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> void addSetSpawnButton(M menu, LandPlayerBase player, ClaimedLand land) {
        if (!land.hasRoleFlag2(player, Flags.SPAWN_SET, false)) {
            MessageSender.send(menu, null, "failure_noaccess", new String[]{"{object}", "{flag}"}, () -> {
                return new String[]{land.getColorName(), Flags.SPAWN_SET.getName()};
            }, null, null);
            return;
        }

        SetSpawnCommand.trySetSpawn(land, player, false).thenAccept((result) -> {
            if (result != SetSpawnCommand.SpawnResult.SUCCESS) {
                MessageSender.send(menu, result == SetSpawnCommand.SpawnResult.FAILURE_COST ? "" : "setspawn", result.toString(), new String[]{"{cost}"}, () -> {
                    // The cost is worked out again when the message is built, using the same land
                    // and player as the attempt.
                    return new String[]{NumberFormatter.format(SetSpawnCommand.getSpawnCost(land, player))};
                }, null, null);
            } else {
                menu.refresh();
                menu.markChanged(land);
            }
        });
    }

    /**
     * Adds the areas item, then a player-management or members item depending on config mode, then
     * lets the land add its own entries. In BASIC mode the simpler members view is used; any other
     * mode gets full player management.
     */
    public static <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> void addAreaButtons(M menu, LandPlayerBase player, LandPlayerBase other, ClaimedLand land) {
        MessageSender.addItem(menu, "areas", null, new String[]{"{areas}", "{max-areas}", "{chunks}", "{max-chunks}"}, () -> {
            // Counts are plain numbers; the limits go through formatLimit with the menu's
            // messages.
            return new String[]{
                    String.valueOf(land.getAreaCount()),
                    MessageUtils.formatLimit(land.getLimit(ClaimedLand.LandLimitType.AREAS), menu.getMessages()),
                    String.valueOf(land.getChunkCountNoFlags()),
                    MessageUtils.formatLimit(land.getMaxChunks(), menu.getMessages())
            };
        }, null, null, () -> {
            if (LandsLogger.getPlugin().getFormsHandler().isBedrockPlayer(player.getPlayer())) {
                new AreasForm(player, other, land).open(); // Bedrock
            } else {
                new AreasMenu(player, other, land).open();
            }

            return false;
        });

        if (LandsConfig.getInstance().getMode() != ConfigType.BASIC) {
            MessageSender.addItem(menu, "player-management", null, null, null, null, null, () -> {
                if (LandsLogger.getPlugin().getFormsHandler().isBedrockPlayer(player.getPlayer())) {
                    new PlayerManagementForm(player, other, land.defaultArea(), true).open(); // Bedrock
                } else {
                    new PlayerManagementMenu(player, other, land.defaultArea(), true).open();
                }

                return false;
            });
        } else {
            MessageSender.addItem(menu, "members", null, null, null, null, null, () -> {
                if (LandsLogger.getPlugin().getFormsHandler().isBedrockPlayer(player.getPlayer())) {
                    new AreaPlayersForm(player, other, land.defaultArea(), true).open(); // Bedrock
                } else {
                    new TrustedPlayersMenu(player, other, land.defaultArea()).open();
                }

                return false;
            });
        }

        // Runs last, so whatever the land adds is placed after the area and member items.
        land.addMenuEntries(menu);
    }

    /**
     * Builds the stats values by index to match the static placeholders array. When the player is
     * null, indexes 9, 12 and 13 stay null, because chunk cost, player balance and tax estimate
     * all need a player.
     */
    public static String[] buildPlaceholders(ClaimedLand land, @Nullable LandPlayerBase uuid, GuiLocale config) {
        @Nullable
        final OfflineBlockCoordinate bc = land.getMainBlockCoordinate();

        String x, z, world;

        if (bc != null) {
            x = String.valueOf(bc.getBlockX());
            z = String.valueOf(bc.getBlockZ());
            world = bc.getWorldName();
        } else {
            // With no main block, world, x and z all show the "value.none" text from the player's
            // messages; the nation fallback below comes from the passed config instead.
            world = x = z = Messages.getMessages(uuid).getString("value.none");
        }

        // Sized from the static key array, so there are exactly as many values as keys (15).
        final String[] placeholders = new String[LandSettingsMenu.placeholders.length];
        final NationImpl nation = land.getNationOrNull();

        placeholders[0] = world;
        placeholders[1] = x;
        placeholders[2] = z;
        placeholders[3] = nation != null ? nation.getColorName() : config.getString("value.none");
        placeholders[4] = String.valueOf(land.getChunksAmount());
        placeholders[5] = MessageUtils.formatLimit(land.getChunkLimit(true, true), config);
        placeholders[6] = String.valueOf(land.getMembersAmount());
        placeholders[7] = MessageUtils.formatLimit(land.getMaxMembers(), config);
        placeholders[8] = land.getBalanceDisplay();
        placeholders[10] = NumberFormatter.format(land.getUpkeepCosts());
        // Index 11 is the next run for this land, while index 14 is the general next run for the
        // player only.
        placeholders[11] = EconomyTask.formatNextRunFor(uuid, land);

        if (uuid != null) {
            placeholders[9] = NumberFormatter.format(ChunkCosts.getChunkCost(uuid.getPlayer(), land));
            placeholders[12] = NumberFormatter.format(Lands.getPlugin().getEconomy().getBalance(uuid.getPlayer()));
            // The tax estimate is asked for the player's UID, with both boolean options false.
            placeholders[13] = NumberFormatter.format(land.getEstimatedTaxRevenue(uuid.getUID(), false, false));
        }

        placeholders[14] = EconomyTask.formatNextRun(uuid);
        return placeholders;
    }

    @Override
    protected void addButtons() {
        // viewer and target are cast to LandPlayerBase, which the static helpers expect.
        final LandPlayerBase player = (LandPlayerBase) viewer;
        final LandPlayerBase other = (LandPlayerBase) this.target;

        // The order of these calls is the order in which the item groups are added.
        addAreaButtons(this, player, other, land);
        addMainblockButton(this, player, other, land, extendedMode);
        addLandSettingsButtons(this, player, other, land);
        land.addInboxMenu(this);

        // The default role is taken once, when buttons are built; the spawn label and the
        // shift-right toggle both use this same role object.
        final TaxPayingRole role = land.defaultArea().getDefaultRole();
        GuiItemHelper.addItem(this, "spawn", null, new String[]{"{teleport}"}, () -> {
            return new String[]{getMessages().getString(role.hasFlag(Flags.SPAWN_TELEPORT) ? "enabled" : "disabled")};
        }, null, null, (event) -> {
            final ClickType click = event.getClick();

            // Shift-right toggles SPAWN_TELEPORT on the default role, shift-left sets the spawn,
            // and any other click falls through to a teleport attempt.
            switch (click) {
                case SHIFT_RIGHT:
                    return RoleFlagPage.applyFlagToggle(this, role, Flags.SPAWN_TELEPORT, false, RoleFlagCategory.ACTION);
                case SHIFT_LEFT:
                    addSetSpawnButton(this, (LandPlayerBase) viewer, land);
                    return false;
            }

            return handleSpawnClick((LandPlayerBase) viewer, this, event, land);
        });

        // The stats item has no click action; its values are rebuilt from buildPlaceholders each
        // time the callable is called.
        GuiItemHelper.addItem(this, "stats", null, placeholders, () -> {
            return buildPlaceholders(land, player, getMessages());
        }, null, null, null);
    }
}
