/*
 * Lists a land's claimed chunks in a paged menu, sorted by claim time, and teleports the viewer to
 * the middle of a clicked chunk. selectedIndex picks one world container, with -1 meaning all
 * worlds; in that mode area claims are added too. A toggle button, shown only when the land has
 * more than one world container, steps selectedIndex forward on the database's async executor and
 * reloads and rebuilds the menu there, while the loading flag blocks a second toggle until it
 * finishes. Teleporting is gated by the chunk cooldown, which is saved only after a successful
 * teleport.
 */
package me.selsarel.lands.gui.menu.claims;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.teleportation.Teleportation.Builder;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.ChunkAreaIndex;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.impl.blockcoord.chunk.ChunkCoordInfo;
import me.selsarel.lands.impl.blockcoord.chunk.NamedLandChunkCoord;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.player.PlayerCooldown;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ClaimsMenu extends FlagMenu {
    /**
     * Snapshot of the land's world containers taken in the constructor; selectedIndex indexes this
     * array, while the all-worlds mode reads land.getWorldContainers() again.
     */
    private final LandContainer[] chunkClaims;
    private final ClaimedLand land;
    private int selectedIndex = -1;
    /**
     * Null until the first loadItems; getItemCount and addEntry read it.
     */
    private List<ChunkCoordInfo> claims;
    private boolean loading = false;

    public ClaimsMenu(LandPlayerBase landPlayer, LandPlayerBase holder, ClaimedLand land) {
        super("land_claims", landPlayer, holder);

        this.land = land;
        this.chunkClaims = land.getWorldContainers().toArray(new LandContainer[0]);

        init();
    }

    @Override
    public @NotNull String getTitle() {
        return StringUtils.replace(super.getTitle(), "{land}", land.getColorName());
    }

    @Override
    protected void loadItems() {
        // -1 shows the claims of all worlds
        if (selectedIndex > this.chunkClaims.length - 1) {
            selectedIndex = -1;
        }

        if (selectedIndex != -1) {
            final LandContainer container = this.chunkClaims[selectedIndex];
            // A null container slot yields an empty list, reusing the existing list when there is
            // one.
            if (container == null) {
                if (claims == null) {
                    claims = new ArrayList<>();
                } else {
                    claims.clear();
                }
            } else {
                // Only the chosen container's chunk values are shown here; area claims appear only
                // in the all-worlds mode.
                claims = container.getChunkValues().stream().sorted(ChunkCoordInfo::compareTime).collect(Collectors.toList());
            }
        } else {
            claims = new ArrayList<>();

            // Load land claims
            for (LandContainer container : land.getWorldContainers()) {
                claims.addAll(container.getChunkValues());
            }

            // Load area claims (together with land claims)
            for (ChunkAreaIndex areaList : land.getLevelAreaList()) {
                claims.addAll(areaList.getAreas());
            }

            // Land and area claims are sorted together by compareTime once all are gathered.
            claims.sort(ChunkCoordInfo::compareTime);
        }
    }

    @Override
    protected int getItemCount() {
        return claims.size();
    }

    @Override
    protected void addButtons() {
        if (this.chunkClaims.length > 1) {
            GuiItemHelper.addItem(this, "toggle", null, new String[]{"{world}"},
                    () -> new String[]{getSelectedIndex() != -1 ? this.chunkClaims[getSelectedIndex()].getWorldName() : getMessages().getString("all")}, null, null, event -> {
                        if (!loading) {
                            loading = true;

                            CompletableFuture.runAsync(() -> {
                                selectedIndex++;

                                loadItems();
                                rebuild();

                                loading = false;
                            }, Lands.getPlugin().getDatabase().getAsyncExecutor()).exceptionally((e) -> {
                                LandsLogger.error("Failed to sort claims menu.", e);
                                loading = false;

                                return null;
                            });
                        }

                        return false;
                    });
        }
    }

    @Override
    protected void addEntry(int page, int i) {
        final ChunkCoordInfo claim = claims.get(i);
        // NamedLandChunkCoord entries use the "object_server" item. Every entry fills {server}
        // from getLandName and {time} from the time elapsed since the claim.
        GuiItemHelper.addItem(this, "object" + (claim instanceof NamedLandChunkCoord ? "_server" : ""), page, null,
                new String[]{"{world}", "{x}", "{z}", "{time}", "{server}"}, () -> new String[]{
                        claim.getWorldName(), String.valueOf(claim.getBlockX()),
                        String.valueOf(claim.getBlockZ()),
                        TimeFormatter.format(viewer, TimeFormatter.elapsedSince(claim.getTime()),
                                1, true), claim.getLandName()}, null, null, event -> {
                    // The teleport starts only when checkCooldownWithMessage returns true; the
                    // menu closes first and the callback reopens it for failed results.
                    if (Cooldowns.checkCooldownWithMessage(PlayerCooldown.CHUNK, (LandPlayerBase) viewer, this, page)) {
                        close();
                        // Teleport to the middle of the chunk
                        new Builder(SpawnType.CHUNK, viewer, new OfflineBlockCoordinate(claim.getLandName(), claim.getWorldName(), (claim.getBlockX() + 8), 0.0, (claim.getBlockZ() + 8)))
                                .setCost(LandsConfig.getInstance().getDouble("chunk.teleport.costs"))
                                .setFindSafeY(true)
                                .setCheckLiquids(true)
                                .setCallback(result -> {
                                    switch (result) {
                                        // These results only reopen the menu. Unsafe or missing
                                        // locations also send a message to the player.
                                        case FAILURE_PLUGIN_CANCELLED, FAILURE_ALREADY, FAILURE_COST, FAILURE_MOVED, FAILURE_PERMISSION:
                                            reopen();
                                            break;
                                        case NO_HIGHEST_LOC_FOUND, FAILURE_UNSAFE:
                                            reopen();
                                            GuiFailureHelper.sendFailure(this, "failure_teleport_unsafe", event);
                                            break;
                                        case SUCCESS:
                                            // The cooldown is saved only here, so a failed or
                                            // cancelled teleport leaves it unset.
                                            Cooldowns.saveCooldown(PlayerCooldown.CHUNK, viewer.getPlayer());
                                            break;
                                        default:
                                            // Any result not listed above raises
                                            // IllegalStateException inside the callback.
                                            throw new IllegalStateException("Unhandled result: " + result);
                                    }
                                }).build();
                    }

                    return false;
                });
    }

    private int getSelectedIndex() {
        return selectedIndex;
    }
}
