/*
 * Handles the land ban command: it bans a player from a whole land or from one of its areas, moves
 * them out if they stand inside, and saves the changes. execute parses the target and an optional
 * silent flag, rejects a self-target and resolves the land or area. It then calls banPlayer and,
 * when the result is handled as a success, calls saveAfterBan. banPlayer checks in order: the
 * sender's edit rights (online senders only), whether the target rents an area of the land (land
 * bans only), an existing ban, and a cancellable event. Only then does it ban, untrust and evict.
 */
package me.selsarel.lands.command.land;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.api.events.LandBanPlayerEvent;
import me.selsarel.lands.api.events.LandUntrustPlayerEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.command.war.WarRoleFlag;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BanCommand extends WarRoleFlag {

    public BanCommand() {
        super("ban", true, Flags.PLAYER_BAN, CommandArgument.PLAYER);

        // Adds an optional boolean named "silent". When it is true, banPlayer receives
        // notify=false and the target gets no ban message.
        addArguments(
                new ArgumentRegistry(CommandArgument.BOOLEAN, "silent").setRequired(false)
        );
    }

    /**
     * Bans target from a land or area, evicts them if they stand inside it, and returns the
     * message to show. The last LandResult argument is the trust flag reported by banAndEvict.
     */
    public static LandResult banPlayer(LandHolder holder, LandPlayerBase player, PlayerArgument target, boolean notify) {
        // Holders whose settings are default are treated as the whole land. The flag picks the
        // "land" or "area" message keys, chooses whether the ban goes through the parent land or
        // the area, and sets the event's area to null for land bans.
        boolean isLand = holder.getSettings().isDefault();
        UUID uuid = target.getUuid();

        // The edit check runs only for online senders. Any other LandPlayerBase goes straight to
        // the tenant and ban checks.
        if (player instanceof OnlineLandPlayer) {
            switch (holder.checkEditPlayer(player, uuid, false)) {
                case FAILURE_ROLE_PRIORITY: return new LandResult(ResultType.FAILURE, "role.player." + (isLand ? "land" : "area"),
                        new String[]{"{area}", "{land}", "{role}"},
                        new String[]{holder.getColorName(), holder.getParent().getColorName(), holder.getMemberOf(uuid).getColorName()},
                        false
                );
                // getTenantName exists only on AbstractArea, so a tenant failure on any other
                // holder type throws instead of building the message.
                case FAILURE_TENANT: {
                    if (!(holder instanceof AbstractArea)) {
                        throw new IllegalStateException("Expected area");
                    }

                    return new LandResult(ResultType.FAILURE, "rented.tenant",
                            new String[]{"{area}", "{player}", "{cmd}"},
                            new String[]{holder.getColorName(), ((AbstractArea) holder).getTenantName(), "lands rent remove tenant"},
                            false
                    );
                }
                case SUCCESS: break;
                // Any edit-check result other than the three handled above throws, so a new result
                // value needs its own case here.
                default: throw new UnhandledItemResponseException();
            }
        }

        // A land ban is refused while the target rents any area in that land. The message names
        // the first such area found.
        if (isLand) {
            for (AbstractArea area : holder.getParent().getAreas()) {
                if (uuid.equals(area.getTenant())) {
                    return new LandResult(ResultType.FAILURE, "ban.land.tenant",
                            new String[]{"{player}", "{area}", "{cmd}", "{land}"},
                            new String[]{LandsLogger.getPlugin().getNameCache().getName(uuid), area.getColorName(), "lands rent remove tenant", holder.getColorName()},
                            false
                    );
                }
            }
        }

        // An existing ban fails here, before the event fires, so listeners never see repeat bans.
        if (holder.isBanned(uuid)) {
            return new LandResult(ResultType.FAILURE, "ban." + (isLand ? "land" : "area") + ".already",
                    new String[]{"{player}", "{land}", "{area}"},
                    new String[]{target.getName(), holder.getParent().getColorName(), holder.getColorName()}, false);
        }

        LandBanPlayerEvent event = new LandBanPlayerEvent(holder.getParent(), isLand ? null : (Area) holder, player.getUID(), uuid);
        // callEvent returning true means a listener cancelled the ban. The failure then carries a
        // null message key and nothing has been changed.
        if (EventManager.callEvent(event)) {
            return new LandResult(ResultType.FAILURE, null, null, null, false);
        }

        // Trust is read before the ban, because the ban steps untrust the player. The untrust
        // event below fires only when this was true.
        boolean trusted = holder.isTrusted(uuid);
        boolean wasTrusted;
        if (isLand) {
            // For lands the player is untrusted before the land-level ban is stored, and the trust
            // flag in the result comes from untrustFromArea. For areas both the flag and the ban
            // come from banAndEvict.
            wasTrusted = holder.getParent().untrustFromArea(uuid, true, player.getPlayer());
            holder.getParent().banPlayer(uuid);
        } else wasTrusted = ((AbstractArea) holder).banAndEvict(uuid,player);

        if (trusted) {
            EventManager.callEvent(new LandUntrustPlayerEvent(holder.getParent(), isLand ? null : (Area) holder, player.getUID(), uuid, LandUntrustPlayerEvent.UntrustReason.BAN));
        }

        // Bukkit.getPlayer returns null for offline players, so offline targets skip the message,
        // the eviction and the "banned" action. The same applies to targets holding the LAND_ENTER
        // bypass permission.
        Player bukkitPlayer = Bukkit.getPlayer(uuid);
        if (bukkitPlayer != null && !bukkitPlayer.hasPermission(Flags.LAND_ENTER.getBypassPermission())) {
            boolean inArea = false;
            LandsDataManager database = Lands.getPlugin().getDatabase();
            LandPlayerBase targetPlayer = database.getLandPlayer(bukkitPlayer);
            AbstractArea currentArea = database.getAreaAt(bukkitPlayer.getLocation());
            if (isLand) {
                // For a land ban, standing in any area whose parent is this land counts as being
                // inside.
                if (currentArea != null && holder.getParent().equals(currentArea.getParent())) {
                    inArea = true; //target is in the banned land

                    if (notify) {
                        targetPlayer.sendMessage("ban.land.target", new String[]{"{land}"},
                                new String[]{holder.getParent().getColorName()}
                        );
                    }
                }
            } else {
                if (holder.equals(currentArea)) {
                    inArea = true; //target is in the banned area

                    if (notify) {
                        targetPlayer.sendMessage("ban.area.target", new String[]{"{land}", "{area}"},
                                new String[]{holder.getParent().getColorName(), holder.getColorName()}
                        );
                    }
                }
            }

            // inArea is set only when currentArea matched a non-null area, so the canEnter call
            // cannot hit a null. The teleport happens only when the player can no longer enter
            // where they stand.
            if (inArea) {
                if (!currentArea.canEnter(Lands.getPlugin().getDatabase().getLandPlayer(bukkitPlayer), false)) {
                    SpawnUtil.teleportWithSearch(SpawnType.UNSTUCK, Lands.getPlugin().getDatabase().getLandPlayer(bukkitPlayer),
                            0D, null, true, false, false, 0, true, true, false, null
                    );
                }
            }

            // The "banned" action runs for every online target without the bypass, whether or not
            // they were inside.
            Lands.getPlugin().getConfiguration().runAction(bukkitPlayer, bukkitPlayer.getLocation(), "banned");
        }

        return new LandResult(ResultType.SUCCESS, "ban." + (isLand ? "land" : "area") + ".success",
                new String[]{"{player}", "{land}", "{area}"},
                new String[]{target.getName(), holder.getParent().getColorName(), holder.getColorName()},
                wasTrusted
        );
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        PlayerArgument targetPlayer;
        try {
            // A parse failure returns false with no further work. parseArgument handles any
            // reporting itself.
            targetPlayer = (PlayerArgument) parseArgument(sender, args, 0);
        } catch (InvalidInputException ex) {
            return false;
        }

        @Nullable Boolean silent;
        try {
            // silent is null when the argument is omitted. Both null and false mean notify=true.
            silent = (Boolean) parseArgument(sender, args, 2);
        } catch (InvalidInputException ex) {
            return false;
        }

        UUID uuid = targetPlayer.getUuid();
        LandPlayerBase player = database.getSenderPlayer(sender);
        if (!checkNotSelf(player, uuid, Flags.PLAYER_BAN, true)) {
            return false;
        }

        LandHolder holder = getTargetArea(player, args, Flags.PLAYER_BAN);
        if (holder == null) {
            return false;
        }

        // This reads trust on the parent land, not on the holder, before banning. saveAfterBan
        // compares it with the land's trust afterwards.
        boolean trusted = holder.getParent().isTrusted(uuid);
        LandResult ar = banPlayer(holder, player, targetPlayer, silent == null || !silent);
        // Data is saved only when handle reports success. Failed or cancelled bans save nothing.
        if (ar.handle(player)) {
            saveAfterBan(holder, trusted, uuid);
            return true;
        }

        return false;
    }

    /**
     * When the player was trusted on the land and no longer is, the whole land is recalculated and
     * published. Otherwise only the holder is saved and published. In both cases the player's data
     * is saved after that future completes. For example, a trusted member banned from the land is
     * untrusted and takes the first branch. If the same member is banned only from an area and
     * stays trusted on the land, the second branch is taken.
     */
    public static void saveAfterBan(LandHolder holder, boolean wasTrusted, UUID uuid) {
        if (wasTrusted && !holder.getParent().isTrusted(uuid)) {
            holder.getParent().calculateAndPublish().thenCompose(v -> LandPlayerBase.saveByUuid(uuid));
        } else holder.saveAndPublishToRedis().thenCompose(v -> LandPlayerBase.saveByUuid(uuid));
    }
}
