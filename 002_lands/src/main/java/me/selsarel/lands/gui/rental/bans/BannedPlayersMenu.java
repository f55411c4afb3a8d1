/*
 * Shows the players banned from a land or one of its areas, and lets a viewer with the PLAYER_BAN
 * flag ban or unban them through a player selection menu. The constructor calls accepts, which
 * sets the selected area, its parent land and that land's areas. loadItems builds the sorted
 * bannedPlayers list according to showAll. Ban and unban then edit that list and the bannedByArea
 * lore cache in place, acting on getActiveArea, which picks the land's default area while
 * inheritDefault is on. Dropping an entry unbans that player; any other click opens their trust
 * menu for the land.
 */
package me.selsarel.lands.gui.rental.bans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.command.land.BanCommand;
import me.selsarel.lands.command.land.UnbanCommand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.gui.area.members.TrustedPlayersMenu;
import me.selsarel.lands.gui.flag.FlagActions;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.core.player.select.menu.PlayerSelectMenu;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.gui.menu.AreaInheritButton;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.apache.commons.lang.StringUtils;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class BannedPlayersMenu extends FlagMenu implements AreaHolder {
    /**
     * Per-player area names shown in the lore, filled on first render and dropped for a player when
     * this menu bans or unbans them.
     */
    private final Map<UUID, List<String>> bannedByArea = new HashMap<>();
    /**
     * Indexed by addEntry; loadItems replaces it, while ban and unban change it in place.
     */
    List<CachedPlayer> bannedPlayers = new ArrayList<>();
    public boolean inheritDefault;
    public boolean canManage;
    private ClaimedLand area;
    private Collection<AbstractArea> areas;
    private AbstractArea selectedArea;
    private boolean showAll = true;

    public BannedPlayersMenu(AreaFilter defaultFilter, AreaFilter filter, AbstractArea selectedArea, boolean canManage) {
        super("area_banned", defaultFilter, filter);

        this.canManage = canManage;
        // Set before accepts; on a default area, ban actions then apply to the whole land.
        this.inheritDefault = selectedArea.isDefault();
        // accepts runs before init, so selectedArea, area and areas are already set when getTitle
        // or loadItems dereference them.
        this.accepts(selectedArea);
        init();
    }

    @Override
    public @NotNull String getTitle() {
        return StringUtils.replace(super.getTitle(), "{area}", selectedArea.getColorName());
    }

    @Override
    public boolean accepts(@NotNull AbstractArea selectedArea) {
        this.selectedArea = selectedArea;
        this.area = selectedArea.getParent();
        // areas comes from the parent land, so it holds every area of that land, not only the
        // selected one.
        this.areas = this.area.getAreas();
        return true;
    }

    public @NotNull AbstractArea getArea() {
        return selectedArea;
    }

    @Override
    protected void loadItems() {
        NameCache cache = LandsLogger.getInstance().getNameCache();
        // With showAll off, the list holds the players banned in any area of the land instead of the
        // selected area's bans. In both cases it is sorted by name.
        this.bannedPlayers = (this.showAll ? this.selectedArea.getBannedPlayers().stream() : this.areas.stream().flatMap(area -> area.getBannedPlayers().stream()).distinct()).map(cache::getOfflineData).collect(Collectors.toList());
        this.bannedPlayers.sort(Comparator.comparing(CachedPlayer::getName));
    }

    @Override
    protected int getItemCount() {
        return this.bannedPlayers.size();
    }

    final LandHolder getActiveArea() {
        // With inheritDefault on, a ban chosen while a sub-area is selected goes to the land's
        // default area instead.
        return inheritDefault ? this.area.defaultArea() : this.selectedArea;
    }

    @Override
    protected void addButtons() {
        // inherit toggle
        if (this.canManage && selectedArea.isDefault()) {
            // The button gets suppliers, so it reads the current inheritDefault and showAll values
            // each time it is rendered.
            AreaInheritButton.add(this, selectedArea, () -> this.inheritDefault, () -> this.showAll, () -> {
                this.inheritDefault = !this.inheritDefault;
                return true;
            });

            // toggle show all
            GuiItemHelper.addItem(this, "toggle", null,
                    new String[]{"{current}", "{area}"},
                    () -> new String[]{this.getMessages().getString("w" + (this.showAll ? "yes" : "no")), selectedArea.getColorName()}, null, null, (event) -> {
                        this.showAll = !this.showAll;
                        // The list is reloaded right away, so the entries match the new mode.
                        this.loadItems();

                        if (!this.showAll) {
                            // Turning showAll off also forces inheritDefault on, so bans made from
                            // the menu then go to the land's default area; this branch calls
                            // refresh itself.
                            this.inheritDefault = true;
                            this.refresh();
                            return false;
                        } else {
                            return true;
                        }
                    });
        }

        // The ban and unban buttons both need the viewer to hold PLAYER_BAN on the selected area,
        // checked with false as the third argument.
        if (selectedArea.hasFlag((LandPlayerBase) viewer, Flags.PLAYER_BAN, false)) {
            GuiItemHelper.addItem(this, "ban", (event -> {
                new PlayerSelectMenu(viewer) {
                    @Override
                    protected CompletableFuture<Boolean> onSelect(@NotNull CachedPlayer banned, boolean silent) {
                        // The target is resolved at selection time, so toggling inheritDefault
                        // while the selector is open changes where the ban lands.
                        LandHolder area = getActiveArea();
                        // Trust is read before banPlayer runs, so saveAfterBan receives the
                        // player's trust state from before the ban.
                        boolean wasTrusted = area.getParent().isTrusted(banned.getUuid());

                        if (BanCommand.banPlayer(area, (LandPlayerBase) viewer, new PlayerArgument(banned.getUuid(), banned.getName()), true).handle(BannedPlayersMenu.this)) {
                            // Appended without re-sorting, so the player appears at the end until
                            // loadItems runs again.
                            if (bannedPlayers.stream().noneMatch(p -> p.getUuid().equals(banned.getUuid()))) {
                                bannedPlayers.add(banned);
                            }
                            // Dropping the cached entry makes the lore recount this player's
                            // banned areas on the next render.
                            bannedByArea.remove(banned.getUuid());
                            BanCommand.saveAfterBan(area, wasTrusted, banned.getUuid());
                            return CompletableFuture.completedFuture(true);
                        }

                        return CompletableFuture.completedFuture(false);
                    }
                }.open();

                return false;
            }));
        }

        if (selectedArea.hasFlag((LandPlayerBase) viewer, Flags.PLAYER_BAN, false)) {
            GuiItemHelper.addItem(this, "unban", (event -> {
                new PlayerSelectMenu(viewer) {
                    @Override
                    protected CompletableFuture<Boolean> onSelect(@NotNull CachedPlayer banned, boolean silent) {
                        return CompletableFuture.completedFuture(unbanPlayer(banned));
                    }
                }.open();

                return false;
            }));
        }
    }

    private boolean unbanPlayer(CachedPlayer banned) {
        LandHolder area = getActiveArea();

        // Only a successful unban changes the list, the lore cache and the changed mark; on
        // failure nothing here is touched.
        if (UnbanCommand.unbanFrom(area, (LandPlayerBase) viewer, new PlayerArgument(banned.getUuid(), banned.getName())).handle(this)) {
            this.bannedPlayers.remove(banned);
            this.bannedByArea.remove(banned.getUuid());
            this.markChanged(area);
            return true;
        }

        return false;
    }

    @Override
    protected void addEntry(int slot, int index) {
        CachedPlayer banned = this.bannedPlayers.get(index);
        // The item template is area when showAll is on and area_all when it is off.
        GuiItemHelper.addItem(this, this.showAll ? "area" : "area_all", slot, banned.getIcon(), new String[]{"{player}"}, () -> new String[]{banned.getName()}, "{areas}", () -> {
            // A cached list skips the scan; it stays until a ban or unban from this menu removes
            // it.
            List<String> areas = bannedByArea.get(banned.getUuid());

            if (areas == null) {
                areas = new ArrayList<>();

                for (AbstractArea area : this.areas) {
                    if (area.isBanned(banned.getUuid())) {
                        // Uses the plain area name, not the colored name shown elsewhere in this
                        // menu.
                        areas.add(area.getName());
                    }
                }

                bannedByArea.put(banned.getUuid(), areas);
            }

            return ConfigUtil.formatList(this.viewer, areas);
        }, (event) -> {
            // A drop click returns the result of unbanPlayer.
            if (event.getClick() == ClickType.DROP) {
                return this.unbanPlayer(banned);
            } else {
                TrustedPlayersMenu.openPlayer(this.viewer, this.selectedArea.getParent(), banned.getUuid());
                return false;
            }
        });
    }

    @Override
    public @NotNull AbstractArea getOwner() {
        // Returns the same selected area as getArea.
        return getArea();
    }
}
