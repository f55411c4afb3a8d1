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
import me.selsarel.lands.core.LandsLogger;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.core.gui.config.menu.paged.PagedMenuInfo;
import me.selsarel.lands.gui.flag.FlagActions;
import me.selsarel.lands.core.gui.items.buttons.factory.ItemButtons;
import me.selsarel.lands.core.gui.menu.paged.PaginatedMenu;
import me.selsarel.lands.core.player.AreaFilter;
import me.selsarel.lands.core.player.BannedPlayer;
import me.selsarel.lands.core.player.select.menu.PlayerSelectMenu;
import me.selsarel.lands.core.util.ConfigUtil;
import me.selsarel.lands.gui.menu.AreaInheritButton;
import me.selsarel.lands.gui.shared.area.FlagMenu;
import me.selsarel.lands.internal.data.land.MemberHolder;
import me.selsarel.lands.internal.data.land.model.AreaImpl;
import me.selsarel.lands.internal.data.land.model.LandImpl;
import me.selsarel.lands.internal.data.player.impl.PlayerImpl;

import org.apache.commons.lang.StringUtils;
import org.bukkit.event.inventory.ClickType;
import org.jetbrains.annotations.NotNull;

public class BannedPlayersMenu extends PaginatedMenu implements FlagMenu {
    /**
     * Per-player area names shown in the lore, filled on first render and kept for this menu's
     * lifetime.
     */
    private final Map<UUID, List<String>> bannedByArea = new HashMap<>();
    List<BannedPlayer> bannedPlayers = new ArrayList<>();
    public boolean inheritDefault;
    public boolean canManage;
    private LandImpl area;
    private Collection<AreaImpl> areas;
    private AreaImpl selectedArea;
    private boolean showAll = true;

    public BannedPlayersMenu(AreaFilter defaultFilter, AreaFilter filter, AreaImpl selectedArea, boolean canManage) {
        super("area_banned", defaultFilter, filter);

        this.canManage = canManage;
        // Set before setArea; on a default area, ban actions then apply to the whole land.
        this.inheritDefault = selectedArea.isDefault();
        this.setArea(selectedArea);
        init();
    }

    @Override
    public @NotNull String getTitle() {
        return StringUtils.replace(((PagedMenuInfo) this.info).title, "{area}", selectedArea.getColorName());
    }

    @Override
    public boolean setArea(@NotNull AreaImpl selectedArea) {
        this.selectedArea = selectedArea;
        this.area = selectedArea.getParent();
        this.areas = this.area.getAreas();
        return true;
    }

    public @NotNull AreaImpl getArea() {
        return selectedArea;
    }

    @Override
    protected void loadContent() {
        NameCache cache = LandsLogger.getInstance().getNameCache();
        // With showAll off, the list holds the land's members instead of the selected area's bans.
        // In both cases it is sorted by name.
        this.bannedPlayers = (this.showAll ? this.selectedArea.getBannedPlayers() : this.area.getMemberUUIDs()).stream().map(cache::create).collect(Collectors.toList());
        this.bannedPlayers.sort(Comparator.comparing(BannedPlayer::getName));
    }

    @Override
    protected int getItemCount() {
        return this.bannedPlayers.size();
    }

    final MemberHolder getActiveArea() {
        // Target of ban and unban actions, read when the action runs, so toggling inheritDefault
        // changes where the next selection applies.
        return inheritDefault ? this.area : this.selectedArea;
    }

    @Override
    protected void addButtons() {
        // inherit toggle
        if (this.canManage && selectedArea.isDefault()) {
            AreaInheritButton.add(this, selectedArea, () -> this.inheritDefault, () -> this.showAll, () -> {
                this.inheritDefault = !this.inheritDefault;
                return true;
            });

            // toggle show all
            FlagActions.addButton(this, "toggle", null,
                    new String[]{"{current}", "{area}"},
                    () -> new String[]{this.landPlayer.getLanguage().getString("w" + (this.showAll ? "yes" : "no")), selectedArea.getColorName()}, null, null, (event) -> {
                        this.showAll = !this.showAll;
                        this.loadContent();

                        // Leaving show-all also forces inheritDefault on and refreshes here,
                        // returning false; entering it returns true.
                        if (!this.showAll) {
                            this.inheritDefault = true;
                            this.refresh();
                            return false;
                        } else {
                            return true;
                        }
                    });
        }

        if (selectedArea.hasFlag((PlayerImpl) landPlayer, Flags.PLAYER_BAN, false)) {
            FlagActions.addAction(this, "ban", (event -> {
                landPlayer.openMenu(new PlayerSelectMenu(landPlayer) {
                    @Override
                    protected CompletableFuture<Boolean> onSelect(@NotNull BannedPlayer banned, boolean silent) {
                        MemberHolder area = getActiveArea();
                        // Read before the ban runs, so saveAfterBan gets the trust state from
                        // before the ban.
                        boolean wasTrusted = area.getParent().isTrusted(banned.getUuid());

                        if ((Boolean) BanCommand.banPlayer(area, (PlayerImpl) viewer, banned, true).execute(BannedPlayersMenu.this)) {
                            // Appended without re-sorting, so the player appears at the end until
                            // loadContent runs again.
                            bannedPlayers.add(banned);
                            BanCommand.saveAfterBan(area, wasTrusted, banned.getUuid());
                            return CompletableFuture.completedFuture(true);
                        }

                        return CompletableFuture.completedFuture(false);
                    }
                });

                return false;
            }));
        }

        if (selectedArea.hasFlag((PlayerImpl) landPlayer, Flags.PLAYER_BAN, false)) {
            FlagActions.addAction(this, "unban", (event -> {
                landPlayer.openMenu(new PlayerSelectMenu(landPlayer) {
                    @Override
                    protected CompletableFuture<Boolean> onSelect(@NotNull BannedPlayer banned, boolean silent) {
                        return CompletableFuture.completedFuture(unbanPlayer(banned));
                    }
                });

                return false;
            }));
        }
    }

    private boolean unbanPlayer(BannedPlayer banned) {
        MemberHolder area = getActiveArea();

        if ((Boolean) UnbanCommand.unbanFrom(area, (PlayerImpl) landPlayer, banned).execute(this)) {
            this.bannedPlayers.remove(banned);
            // Only a successful unban changes the local list and saves the area.
            this.save(area);
            return true;
        }

        return false;
    }

    @Override
    protected void renderItem(int slot, int index) {
        BannedPlayer banned = this.bannedPlayers.get(index);
        // The template key follows showAll: "area" when it is on, "area_all" when it is off.
        ItemButtons.setItem(this, this.showAll ? "area" : "area_all", slot, banned.getIcon(), new String[]{"{player}"}, () -> new String[]{banned.getName()}, "{areas}", () -> {
            List<String> areas = bannedByArea.get(banned.getUuid());

            if (areas == null) {
                areas = new ArrayList<>();

                for (AreaImpl area : this.areas) {
                    if (area.isBanned(banned.getUuid())) {
                        areas.add(area.getName());
                    }
                }

                bannedByArea.put(banned.getUuid(), ConfigUtil.formatList(this.landPlayer, areas));
            }

            return areas;
        }, (event) -> {
            // The drop key unbans directly; any other click opens ban details for the parent land.
            if (event.getClick() == ClickType.DROP) {
                return this.unbanPlayer(banned);
            } else {
                BanDetails.open(this.landPlayer, this.selectedArea.getParent(), banned.getUuid());
                return false;
            }
        });
    }

    @Override
    public @NotNull Object getHolder() {
        return getArea();
    }
}
