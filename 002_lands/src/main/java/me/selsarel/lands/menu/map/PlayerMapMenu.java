/*
 * Shows the chunks around the viewer as a grid of menu entries and lets them scroll, claim
 * wilderness and open menus for claimed land. The ChunkGrid is built from the player's chunk and
 * facing, and it gets one row per 9 entry slots. loadItems takes a snapshot of the grid's
 * coordinates, and addEntry turns each one into an item chosen by who owns the chunk and what role
 * the viewer has there. The arrow buttons move the grid and label themselves with the compass
 * direction each arrow points under the grid's rotation.
 */
package me.selsarel.lands.menu.map;

import java.util.List;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.Lands;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.command.land.ClaimCommand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

public class PlayerMapMenu extends FlagMenu {

    @NotNull
    public static LandResult<PlayerMapMenu> create(@NotNull AreaFilter sender) {
        // Fails with "general.input.world-disabled" when the database has no land world for the
        // player's world.
        final LandWorldImpl world = Lands.getPlugin().getDatabase().getWorld(sender.getPlayer().getWorld());

        if (world == null) {
            return new LandResult<>(ResultType.FAILURE, "general.input.world-disabled",
                    new String[]{"{input}"},
                    new String[]{sender.getPlayer().getWorld().getName()},
                    null);
        }

        return new LandResult<>(new PlayerMapMenu("player_map", sender, world));
    }

    private final ChunkGrid grid;
    private List<ChunkCoordinate> chunks;
    private final int startChunkX, startChunkZ;
    private final LandWorldImpl worldLands;

    private PlayerMapMenu(String item, @NotNull AreaFilter sender, @NotNull LandWorldImpl worldLands) {
        super(item, sender, sender, false);

        final Location location = sender.getPlayer().getLocation();
        this.worldLands = worldLands;
        // Shifting by 4 divides by 16 rounding down, so negative block coordinates still give the
        // right chunk; for example, block -1 gives chunk -1.
        startChunkX = location.getBlockX() >> 4;
        startChunkZ = location.getBlockZ() >> 4;
        // Number of entry rows, for example 45 entry slots / 9 = 5. This is passed to ChunkGrid as
        // its row count.
        final int x_radius = getLayout().entrySlots.length / 9;
        grid = new ChunkGrid(sender, x_radius, new ChunkCoordinate(startChunkX, startChunkZ));

        // load menu
        initialize();
    }

    @Override
    protected void loadItems() {
        // Takes a snapshot of the grid. addEntry indexes into this list, so it reflects
        // the grid as of the last load.
        chunks = grid.getChunks();
    }

    @Override
    protected int getItemCount() {
        // Rows times 9, for example 45 for 5 rows.
        return chunks.size();
    }

    @Override
    protected void addEntry(int slot, int chunkIndex) {
        final ChunkCoordinate coordinate = chunks.get(chunkIndex);

        // The chunk the player stood in when the menu opened is marked. The reset button moves the
        // grid but not this marker.
        if (coordinate.getX() == startChunkX && coordinate.getZ() == startChunkZ) {
            GuiItemHelper.addItem(this, "chunk_position", slot, null, null, null, null,
                    null, event -> false);
        } else {
            ClaimedLand land = Lands.getPlugin().getDatabase().getLandInChunk(viewer.getPlayer().getWorld(), coordinate.x, coordinate.z);

            if (land == null) {
                // Falls back to the world's own chunk container when the database lookup finds no
                // land.
                final LandContainer container = worldLands.getChunkAt(coordinate.x, coordinate.z, true);
                land = container == null ? null : container.getLandData();
            }

            if (land == null) {
                GuiItemHelper.addItem(this, "chunk_wilderness", slot, null, null, null, null, null, event -> {
                    // Shift-clicks on wilderness do nothing. A plain click claims only if the
                    // player can start a CLAIM_MAP action.
                    if (!event.getClick().isShiftClick()) {
                        final LandPlayerBase player = (LandPlayerBase) viewer;

                        if (player.tryStartAction(ActionType.CLAIM_MAP).failed(player)) {
                            return false;
                        }

                        ClaimCommand.claimFromMap((LandPlayerBase) viewer, viewer.getPlayer().getWorld(),
                                        coordinate.x, coordinate.z, false, this::refresh)
                                .handle((result, e) -> {
                                    if (e == null) {
                                        if (result.getType() != ResultType.SUCCESS) {
                                            result.send(this);
                                        }
                                    } else {
                                        LandsLogger.logError("Failed to map claim menu", e);
                                    }

                                    player.setCurrentAction(ActionType.CLAIM_MAP);
                                    return null;
                                });
                    }

                    return false;
                });
            } else {
                // Visitors get an info menu. Owners and every other role open the land's settings
                // menu; only the item key differs.
                switch (land.getRole(viewer.getUID()).getType()) {
                    case VISITOR: {
                        // The copy is needed because land is reassigned above, so the lambdas
                        // can't capture it.
                        final ClaimedLand l = land;
                        GuiItemHelper.addItem(this, "chunk_untrusted", slot, null, new String[]{"{land}"},
                                () -> new String[]{l.getColorName()}, null, null, event -> {
                                    new ObjectInfoMenu(viewer, target, l).open();
                                    return false;
                                });

                        break;
                    }
                    case OWNER: {
                        final ClaimedLand l = land;
                        GuiItemHelper.addItem(this, "chunk_owner",
                                slot, null, new String[]{"{land}"}, () -> new String[]{l.getColorName()},
                                null, null, event -> {
                                    new LandSettingsMenu(viewer, target, l, false).open();
                                    return false;
                                });

                        break;
                    }
                    default: {
                        final ClaimedLand l = land;
                        GuiItemHelper.addItem(this, "chunk_trusted",
                                slot, null, new String[]{"{land}"}, () -> new String[]{l.getColorName()},
                                null, null, event -> {
                                    new LandSettingsMenu(viewer, target, l, false).open();
                                    return false;
                                });

                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void addButtons() {
        // move up
        GuiItemHelper.addItem(this, "move_up", null,
                new String[]{"{direction}"},
                () -> new String[]{getMessages().getString("directions." + grid.rotate(ChunkGrid.Direction.NORTH))},
                null, null, event -> {
                    // Moves one chunk up on screen; ChunkGrid.move turns this into the matching
                    // compass offset.
                    grid.move(0, -1);
                    return true;
                });

        // move down
        GuiItemHelper.addItem(this, "move_down", null,
                new String[]{"{direction}"},
                () -> new String[]{getMessages().getString("directions." + grid.rotate(ChunkGrid.Direction.SOUTH))},
                null, null, event -> {
                    grid.move(0, 1);
                    return true;
                });

        // move left
        GuiItemHelper.addItem(this, "move_left", null,
                new String[]{"{direction}"},
                () -> new String[]{getMessages().getString("directions." + grid.rotate(ChunkGrid.Direction.WEST))},
                null, null, event -> {
                    grid.move(-1, 0);
                    return true;
                });

        // move right
        GuiItemHelper.addItem(this, "move_right", null,
                new String[]{"{direction}"},
                () -> new String[]{getMessages().getString("directions." + grid.rotate(ChunkGrid.Direction.EAST))},
                null, null, event -> {
                    grid.move(1, 0);
                    return true;
                });

        // reset position
        GuiItemHelper.addItem(this, "reset-pos", event -> {
            final Location location = viewer.getPlayer().getLocation();
            // Recentres on the player's current chunk without rotation. startChunkX and
            // startChunkZ keep the chunk where the menu opened.
            final int chunkX = location.getBlockX() >> 4;
            final int chunkZ = location.getBlockZ() >> 4;
            grid.setCenter(chunkX, chunkZ);
            return true;
        });

        addDefaultButtons();
    }

    @Override
    protected void onClose() {

    }
}
