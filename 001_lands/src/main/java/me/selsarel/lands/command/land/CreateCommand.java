/*
 * Creates a land from a player command. createLand checks, in order, the world, the name,
 * membership in lands owned by others, the per-type limit, the name's availability, the balance
 * and any existing claim at the position. It then builds an unregistered ClaimedLand or Camp and
 * fires a cancellable LandCreateEvent. When claiming is asked for, it claims a chunk or a radius
 * asynchronously, and the returned future's stage calls setupLand. setupLand registers the land,
 * withdraws the cost, sends the broadcast and messages, and places a main block or spawn. Whenever
 * that chain ends in null, the unregistered land is removed from the player's data.
 */
package me.selsarel.lands.command.land;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.LandCreateEvent;
import me.selsarel.lands.api.events.land.block.LandBlockPlaceEvent;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.claiming.ClaimResult;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.data.objects.base.AbstractLand;
import me.selsarel.lands.visualization.camp.Camp;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.land.block.MainLandBlock;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.visualization.BorderVisualization;
import me.selsarel.lands.handler.EconomyMessages;
import me.selsarel.lands.handler.MessageBroadcaster;
import me.selsarel.lands.handler.TimeFormatter;
import me.selsarel.lands.integration.economy.EconomyIntegration;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.command.ArgumentUtil;
import me.selsarel.lands.util.command.framework.argument.Argument;
import me.selsarel.lands.util.command.framework.argument.ArgumentType;
import me.selsarel.lands.util.format.MoneyFormatter;
import me.selsarel.lands.util.helpers.EventHelper;
import me.selsarel.lands.util.helpers.NameType;
import me.selsarel.lands.util.helpers.StringHelper;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Command to create a land and claim first chunk.
 * Example: /lands create &lt;name&gt;
 */
public class CreateCommand extends LandCommand {

    public CreateCommand() {
        super("create", false);

        // A single TEXT argument; execute joins the arguments from index 0, so multi-word input
        // reaches createLand, where the name check is given spaces=false by create.
        setArguments(new Argument[]{
                new Argument(ArgumentType.TEXT, "name")
        });
    }

    /**
     * Check if a land creation of the wanted land type is allowed
     * @param data PlayerLandData of player
     * @param type LandType
     * @param message If a message should be displayed is land creation is not allowed
     * @return If land creation if allowed
     */
    public static boolean canCreate(PlayerLandData data, LandType type, boolean message) {
        Player player = data.getPlayer();
        // The permission key is lands.camps for camps and lands.ownlands for every other type, so
        // LAND and any further types share one limit.
        int max = LandsLog.getInstance().getPermissions().getMaxValue(player, "lands." + (type != LandType.CAMP ? "ownlands" : "camps"));
        // Only lands of this type in the player's current world are counted, so the limit is per
        // world.
        int lands = data.countLands(player.getWorld(), type);

        // The test is >=, so reaching the limit already blocks: with max 2 and 2 lands counted,
        // creation is refused and create.max.<type> is sent with {max}=2.
        if (lands >= max) {
            if (message)
                data.sendMessage("create.max." + StringHelper.formatEnumName(type.toString()), new String[]{"{max}"}, new String[]{String.valueOf(max)});

            return false;
        }

        return true;
    }

    /**
     * Setup a new land. Short overview is sending messages, creating spawn, broadcasting message
     * and withdrawing money.
     * @param land ClaimedLand should be setup
     * @param data PlayerLandData related with land and player
     * @param location Location where land was created
     * @param sendMessage If messages should be send
     * @param setupSpawn If spawn should be setup
     */
    public static boolean setupLand(ClaimedLand land, PlayerLandData data, Location location, boolean sendMessage, boolean setupSpawn) {
        LandType type = land.getLandType();
        // The land is not registered yet, so next=false counts only the lands already owned.
        double costs = getCreationCosts(type, data, false);

        // A failed registration returns before any money is taken; the false result makes
        // createLand's final stage yield null and drop the unregistered land.
        if (!registerLand(land, data))
            return false;

        Player player = data.getPlayer();
        // The balance was checked in createLand with next=false. The amount taken here also uses
        // next=false so that it matches.
        Lands.getPlugin().getEconomy().take(player, costs);

        LandsConfig config = LandsConfig.getInstance();

        if (type == LandType.LAND) {
            if (config.getBoolean("land.broadcast.create")) {
                String[] values = new String[]{land.getColorName(), player.getName(), player.getWorld().getName()};
                // The creator is filtered out of the broadcast; the broadcast is sent only for
                // LAND type and only when land.broadcast.create is enabled.
                Collection<? extends Player> online = Bukkit.getOnlinePlayers().stream().filter(all -> !all.equals(player)).collect(Collectors.toList());
                // The lambda ignores its argument and gives every recipient the same land, player
                // and world values.
                MessageBroadcaster.broadcast(online, "create.broadcast", new String[]{"{land}", "{player}", "{world}"}, message -> values);
            }
        }

        if (sendMessage) {
            if (type == LandType.LAND) {
                data.sendMessage("create.success.land", new String[]{"{land}", "{cost}", "{cmd_edit}", "{cmd_claim}", "{cmd_selection}", "{cmd_trust}"},
                        new String[]{land.getColorName(), MoneyFormatter.format(costs), "lands edit", "lands claim", "lands selection", "lands trust"});
            } else if (type == LandType.CAMP) {
                data.sendMessage("create.success.camp", new String[]{"{land}", "{time}", "{cost}"},
                        new String[]{land.getColorName(), TimeFormatter.formatExpiry(data, LandsConfig.getInstance().getDuration("camp.expire")), MoneyFormatter.format(costs)});

            }

            // The creation effect is played only together with the success message.
            Lands.getPlugin().getConfiguration().playEffect(player, location, "create-land");
        }

        // The new land becomes the player's edit land, the same setter EditCommand uses.
        data.setEditLand(land);

        if (setupSpawn) {
            if (config.isMainblockEnabled()) {
                // requireNonNull fails with the given text if the land has no container in the
                // location's world; after a claim one is expected there.
                LandContainer container = Objects.requireNonNull(land.isWorldAllowed(location.getWorld()), "container expected to exist");
                MainLandBlock block = new MainLandBlock(container, new BlockPosition(location));

                if (block.isPlaceable()) {
                    LandBlockPlaceEvent event = new LandBlockPlaceEvent(data, block);

                    // Bukkit's Location.add changes the location in place, and createSpawn adds
                    // (1,1,1) again. A block at (10,64,10) therefore leads to a spawn at
                    // (12,65,12). The spawn is made only in the removal callback.
                    if (!EventHelper.isCancelled(event))
                        block.removeWithCallback(data, () -> createSpawn(land, data, location.add(1, 0, 1)));
                }

                // This branch always returns true and never falls through to the plain createSpawn
                // call. If the block is not placeable or its event is cancelled, no spawn is set.
                return true;
            }

            // Without main blocks the spawn is offset only by createSpawn: (10,64,10) becomes
            // (11,65,11). The caller's Location object is changed.
            createSpawn(land, data, location);
        }

        return true;
    }

    private static void createSpawn(ClaimedLand land, PlayerLandData data, Location location) {
        LandsConfig config = LandsConfig.getInstance();

        // Nothing happens unless land.spawn.creation.auto is on; the location is then shifted one
        // block on each axis before being stored.
        if (config.getBoolean("land.spawn.creation.auto")) {
            location.add(1, 1, 1);
            SetSpawnCommand.setSpawnLocation(land, data, location);
        }
    }

    /**
     * Get costs which would arise from creating a land
     * @param type LandType
     * @param data PlayerLandData of player which wants to create a land
     * @param next If get costs for this or next creation
     * @return Creation costs
     */
    public static double getCreationCosts(LandType type, PlayerLandData data, boolean next) {
        // A LAND is free while the free-lands permission value exceeds the counted lands, minus
        // one when next is true. With freeLands 1: count 0 and next=false gives 1 > 0, so it is
        // free. Count 1 gives 1 > 1, so land.creation.costs applies. Count 1 with next=true gives
        // 1 > 0, so it is free again.
        if (type == LandType.LAND) {
            Player player = data.getPlayer();
            int freeLands = LandsLog.getInstance().getPermissions().getMaxValue(player, "lands.free.lands");

            return freeLands > data.countLands(player.getWorld(), type) - (next ? 1 : 0) ? 0 :
                    LandsConfig.getInstance().getDouble("land.creation.costs");
        } else if (type == LandType.CAMP) {
            // Camps always cost the flat camp.costs; any other type costs 0.
            return LandsConfig.getInstance().getDouble("camp.costs");
        }

        return 0;
    }

    public static String formatName(String name) {
        // Only leading and trailing whitespace is removed; createLand applies this before any
        // check.
        return name.trim();
    }

    public static CompletableFuture<ClaimedLand> createLand(CommandSender sender, LandType type, boolean unique, String name, Location location, int claimRadius, int maxLength,
                                                              boolean onlyCreate, boolean claim, boolean numbers, boolean spaces, boolean successMessage, boolean message, boolean check, boolean onlyLoaded) {
        // Every rejection below completes the future with null. The message flag only controls
        // whether the player is told.
        name = formatName(name);

        // The cast throws ClassCastException for non-player senders.
        Player player = (Player) sender;
        ClaimedWorld world = Lands.getPlugin().getDatabase().getWorld(player.getWorld());

        if (world == null) {
            if (message) {
                PlayerLandData data = Lands.getPlugin().getDatabase().getLandPlayer(player);
                data.sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{player.getWorld().getName()});
            }

            return CompletableFuture.completedFuture(null);
        }

        LandsConfig config = LandsConfig.getInstance();

        if (!StringHelper.isValidName(player, name, config.getNamePattern(), maxLength, NameType.LAND, numbers, spaces))
            return CompletableFuture.completedFuture(null);

        UUID uuid = player.getUniqueId();
        PlayerLandData data = Lands.getPlugin().getDatabase().getLandPlayerByUUID(uuid);

        // When land.invite.invite-owner is off, any land in the player's list that they don't own
        // blocks LAND creation; camps skip this check.
        if (type == LandType.LAND && !config.getBoolean("land.invite.invite-owner")) {
            // Player must not be a member of a land owned by someone else
            for (ClaimedLand land : data.getLands()) {
                if (!land.isOwner(uuid)) {
                    if (message)
                        data.sendMessage("create.land-other", new String[]{"{land}"}, new String[]{land.getColorName()});

                    return CompletableFuture.completedFuture(null);
                }
            }
        }

        // Checking land limit
        if (!canCreate(data, type, message))
            return CompletableFuture.completedFuture(null);

        // Checking if land exists
        if (!Lands.getPlugin().getDatabase().isNameAvailable((AbstractLand) null, name)) {
            // With unique=true a taken name is replaced through makeUniqueName instead of
            // refusing.
            if (!unique) {
                if (message)
                    data.sendMessage("general.name-exists", new String[]{"{name}"}, new String[]{ChatColor.stripColor(StringHelper.colorize(name))});

                return CompletableFuture.completedFuture(null);
            }

            name = Lands.getPlugin().getDatabase().makeUniqueName(name);
        }

        // Checking creation costs
        EconomyIntegration economy = Lands.getPlugin().getEconomy();
        // The land is not registered yet, so next=false counts only existing lands. setupLand
        // later withdraws the same amount using next=false.
        double costs = getCreationCosts(type, data, false);

        if (!economy.has(player, costs)) {
            if (message)
                EconomyMessages.sendNotEnoughMoney(data, costs);

            return CompletableFuture.completedFuture(null);
        }

        if (check) {
            // Check if already a land at position.
            int chunkX = location.getBlockX() >> 4;
            int chunkZ = location.getBlockZ() >> 4;
            // onlyLoaded selects getContainer with false instead of findContainer for the
            // occupancy lookup.
            LandContainer container = onlyLoaded ? world.getContainer(chunkX, chunkZ, false) : world.findContainer(chunkX, chunkZ);

            if (container != null) {
                if (message)
                    data.sendMessage("claim.already", new String[]{"{land}"}, new String[]{container.getLand().getColorName()});

                // The border of the land already holding the chunk is shown to the player.
                new BorderVisualization(data, container, location, false);
                return CompletableFuture.completedFuture(null);
            }
        }

        ClaimedLand land;

        if (type == LandType.CAMP) {
            // Id -1 marks the land as unregistered; registerLand requires it and assigns the real
            // id.
            land = new Camp(type, -1, player.getWorld().getUID(), name, data);
        } else {
            land = new ClaimedLand(type, -1, player.getWorld().getUID(), name, data.getUID());
        }

        LandCreateEvent event = new LandCreateEvent(data, land);

        if (EventHelper.isCancelled(event)) {
            if (message)
                LandsLog.warning("Land creation was cancelled from a other 3rd party plugin that integrates into Lands. Player: " + player.getName());

            // As in the final stage, the land is dropped from the player's data on cancellation.
            data.removeLand(land);
            return CompletableFuture.completedFuture(null);
        }

        CompletableFuture<ClaimedLand> future;

        if (claim) {
            ClaimCommand.ClaimSession session = new ClaimCommand.ClaimSession(data, land, ClaimCommand.ClaimOrigin.MANUAL, true);

            // A radius below 1 claims the single chunk at the location. Either claim maps FAILED
            // to null, so setup is skipped and the land is removed.
            if (claimRadius < 1) {
                future = ClaimCommand.claimChunk(data, world, location, session, ClaimCommand.ClaimType.DEFAULT).thenApply(status -> status == ClaimResult.FAILED ? null : land);
            } else {
                future = ClaimCommand.claimRadius(data, location, world, claimRadius, session, false, false).thenApply(status -> status == ClaimResult.FAILED ? null : land);
            }
        } else {
            future = CompletableFuture.completedFuture(land);
        }

        return future.thenApply(land0 -> {
            if (land0 != null) {
                // With onlyCreate, setupLand is skipped, so the land is returned still
                // unregistered with id -1 and nothing is charged. Passing claim as setupSpawn
                // means a spawn or main block is only set up for a claimed land.
                if (!onlyCreate && !setupLand(land0, data, location, successMessage, claim)) {
                    land0 = null;
                }
            }

            if (land0 == null) // remove temp land
                data.removeLand(land);

            return land0;
        });
    }

    /**
     * Registers a new land for the player.
     * @param land Land
     * @param data PlayerLandData
     * @return If creation was executed successfully
     */
    public static boolean registerLand(ClaimedLand land, PlayerLandData data) {
        // Precondition: the land must be unregistered, otherwise this throws before touching the
        // player or the database.
        if (land.getId() != -1) {
            throw new IllegalArgumentException("Land already setup: " + land.toString());
        }

        AbstractLandsStorage database = Lands.getPlugin().getDatabase();

        try {
            // Steps run in order: link the land to the player, take the next id, mark it owned,
            // then store it. An IllegalArgumentException from any step prints the trace, unlinks
            // the land and returns false.
            data.addLand(land);
            land.setId(database.nextId(0));
            data.addOwnedLand(land);
            database.addLand(land);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            data.removeLand(land); // remove again
        }

        return false;
    }

    public static CompletableFuture<ClaimedLand> create(Player player, String name, Location location, LandType type, boolean claim, boolean message) {
        LandsConfig config = LandsConfig.getInstance();

        // Defaults come from the config. The name must not already exist, the land is fully set
        // up, spaces are disallowed, the success and error messages share the message flag, the
        // position is checked and the lookup is not limited to loaded data.
        return createLand(player, type, false, name, location, config.getInt("land.creation.claim-radius"),
                config.getInt("land.creation.name-length"), false, claim, config.getBoolean("land.creation.numbers"),
                false, message, message, true, false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The command always returns true because the outcome arrives later through the future and
        // is reported by messages.
        Player player = (Player) sender;
        create(player, ArgumentUtil.join(args, 0), player.getLocation(), LandType.LAND, true, true);
        return true;
    }
}
