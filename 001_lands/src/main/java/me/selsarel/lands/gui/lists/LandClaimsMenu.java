/*
 * Lists the claimed chunks of one land as a paged menu, either for one world at a time or for all
 * of its worlds together. loadItems rebuilds the chunks list, using worldIndex to pick a world
 * from the containers array taken at construction; size and onItemClick both read that list. When
 * the land spans more than one world, a toggle button advances worldIndex on the database
 * executor, then reloads and refreshes. Clicking a chunk offers a paid teleport, guarded by a
 * permission and a cooldown.
 */
package me.selsarel.lands.gui.lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.menu.content.paged.AbstractMenu;
import me.selsarel.lands.common.menu.element.provider.impl.ButtonHelper;
import me.selsarel.lands.common.menu.element.provider.impl.ownershipStatus;
import me.selsarel.lands.common.menu.holder.description.simple.Description;
import me.selsarel.lands.location.TeleportRequest;
import me.selsarel.lands.common.text.TimeUtil;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LandClaimsMenu extends AbstractMenu {

    /**
     * Array of the land's containers, built once in the constructor; worldIndex indexes into it,
     * while the all-worlds view reads the land's container list directly.
     */
    private final LandContainer[] containers;
    private final ClaimedLand land;
    // -1 lists the claims of all worlds
    private int worldIndex = -1;
    private List<ChunkPos2> chunks;
    /**
     * Set while an asynchronous reload runs, so repeated toggle clicks cannot start overlapping
     * reloads; it is cleared after both success and failure.
     */
    private boolean sorting = false;

    public LandClaimsMenu(PlayerLandData member, PlayerLandData previous, ClaimedLand land) {
        super("land_claims", member, previous);

        this.land = land;
        this.containers = land.getContainerList().toArray(new LandContainer[0]);
        initialize();
    }

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(((Description) description).text, "{land}", land.getColorName());
    }

    @Override
    protected void loadItems() {
        // Wraps back to the all-worlds view after the last world. With three containers the toggle
        // steps -1, 0, 1, 2, and the next value, 3, is reset here to -1.
        if (worldIndex > containers.length - 1) {
            worldIndex = -1;
        }

        if (worldIndex != -1) {
            LandContainer container = containers[worldIndex];

            // A null slot yields an empty list; an existing list is cleared in place rather than
            // replaced.
            if (container == null) {
                if (chunks == null) {
                    chunks = new ArrayList<>();
                } else {
                    chunks.clear();
                }
            } else {
                // Sorted through a stream into a new list, so the container's own chunk collection
                // is not reordered.
                chunks = container.getLandChunks().stream().sorted(ChunkPos2::compare).collect(Collectors.toList());
            }
        } else {
            // The all-worlds view merges every container's chunks into one list, then sorts them
            // together with the same comparator.
            chunks = new ArrayList<>();

            for (LandContainer container : land.getContainerList()) {
                chunks.addAll(container.getLandChunks());
            }

            chunks.sort(ChunkPos2::compare);
        }
    }

    @Override
    protected int size() {
        return chunks.size();
    }

    @Override
    protected void populate() {
        // The toggle is offered only when there is more than one world to switch between.
        if (containers.length > 1) {
            ButtonHelper.addButton(this, "toggle", null, new String[]{"{world}"}, () -> {
                // Shows the selected world's name, or the localized all label while worldIndex is
                // -1.
                return new String[]{getWorldIndex() != -1 ? containers[getWorldIndex()].getWorldName() : getLocale().getString("all")};
            }, null, null, onClick -> {
                if (!sorting) {
                    sorting = true;
                    // The increment, reload and refresh run on the database executor rather than
                    // in the click handler, and the menu redraws itself through refresh().
                    CompletableFuture.runAsync(() -> {
                        worldIndex++;
                        loadItems();
                        refresh();
                        sorting = false;
                    }, Lands.getPlugin().getDatabase().getExecutor()).exceptionally(e -> {
                        LandsLog.error("Failed to sort claims menu.", e);
                        sorting = false;
                        return null;
                    });
                }
                return false;
            });
        }
    }

    @Override
    protected void onItemClick(int inventorySlot, int listIndex) {
        // listIndex is a position in chunks, so this relies on the list built by the latest
        // loadItems.
        ChunkPos2 chunk = chunks.get(listIndex);
        ownershipStatus.show(this, "object", inventorySlot, null, new String[]{"{world}", "{x}", "{z}", "{time}"}, () -> {
            return new String[]{chunk.getWorldName(), String.valueOf(chunk.getBlockX()), String.valueOf(chunk.getBlockZ()), TimeUtil.formatDuration(player, TimeUtil.getTimeSince(chunk.getTimestamp()), 1, true)};
        }, null, null, onClick -> {
            if (!checkPermission("lands.teleport.chunks", onClick)) {
                return false;
            }

            // The teleport proceeds only when the chunk cooldown check passes. The menu is closed
            // first and reopened if the teleport fails, and the cooldown is saved only on success.
            if (Cooldowns.checkCooldownMenu(PlayerCooldown.CHUNK, (PlayerLandData) player, this, inventorySlot)) {
                closeMenu();

                new TeleportRequest(player, chunk.getLocation(), LandsConfig.getInstance().getDouble("chunk.teleport.costs"), success -> {
                    if (!success) {
                        reopen();
                    } else {
                        Cooldowns.saveCooldown(PlayerCooldown.CHUNK, player.getPlayer());
                    }
                }, true);
            }
            return false;
        });
    }

    private int getWorldIndex() {
        return worldIndex;
    }
}
