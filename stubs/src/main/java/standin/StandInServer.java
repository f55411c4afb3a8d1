// Stand-in server (for the Bukkit server API): the server itself. It holds the worlds, players, plug-ins,
// commands, scheduler and services, and acts out what players and the console do (perform), so that the
// start (Start) and tests drive it alike.
package standin;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInServer implements Server {
    private final File workFolder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Thread mainThread = Thread.currentThread();
    private final StandInConsole console = new StandInConsole(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInScoreboards scoreboards = new StandInScoreboards();
    private final StandInItemFactory itemFactory = new StandInItemFactory();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInOfflinePlayer> known = new LinkedHashMap<>();
    private final List<StandInPlayer> sessions = new CopyOnWriteArrayList<>();
    private final StandInCommandMap commandMap = new StandInCommandMap(this);
    private final Map<NamespacedKey, Recipe> recipes = new ConcurrentHashMap<>();
    private final StandInMessenger messenger = new StandInMessenger();
    private final List<Plugin> loaded = new ArrayList<>();

    /** A server with one normal world named "world", working in the folder; it becomes Bukkit's server. */
    public StandInServer(@NotNull File workFolder) {
        this.workFolder = workFolder.getAbsoluteFile();
        setUpLogging();
        createWorld("world", World.Environment.NORMAL);
        Bukkit.setServer(this);
    }

    private void setUpLogging() {
        logger.setUseParentHandlers(false);
        for (java.util.logging.Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        // A ConsoleHandler would close System.err when pointed at System.out.
        StreamHandler handler = new StreamHandler() {
            {
                setOutputStream(System.out);
            }

            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }

            @Override
            public synchronized void close() {
                flush();
            }
        };
        handler.setFormatter(new Formatter() {
            private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");

            @Override
            public synchronized String format(LogRecord record) {
                StringBuilder line = new StringBuilder("[").append(time.format(new Date(record.getMillis()))).append(' ')
                        .append(record.getLevel().getName()).append("]: ").append(ChatColor.stripColor(formatMessage(record))).append('\n');
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        });
        logger.addHandler(handler);
    }

    public @NotNull File getWorkFolder() {
        return workFolder;
    }

    public @NotNull StandInWorld createWorld(@NotNull String name, @NotNull World.Environment environment) {
        StandInWorld world;
        synchronized (worlds) {
            world = worlds.computeIfAbsent(name, key -> new StandInWorld(this, key, environment));
        }
        // the spawn chunk stays loaded, as a server keeps it
        world.getChunkAt(world.getSpawnLocation());
        return world;
    }

    // ---- plug-ins ----

    /** Loads the plug-ins whose plugin.yml is on the class path and calls their onLoad. */
    public @NotNull List<Plugin> loadPlugins() throws Exception {
        List<Plugin> plugins = pluginManager.loadFromClassPath(getClass().getClassLoader());
        for (Plugin plugin : plugins) {
            loaded.add(plugin);
            logger.info("Loading " + plugin.getDescription().getFullName());
            try {
                plugin.onLoad();
            } catch (Throwable error) {
                logger.log(Level.SEVERE, "Error initializing " + plugin.getDescription().getFullName() + " (Is it up to date?)", error);
            }
        }
        return plugins;
    }

    public void enablePlugins() {
        for (Plugin plugin : loaded) {
            pluginManager.enablePlugin(plugin);
        }
    }

    /** Disables the plug-ins (last loaded first) and stops the scheduler's workers. */
    public void stop() {
        for (int i = loaded.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(loaded.get(i));
        }
        scheduler.shutdown();
    }

    void registerCommands(@NotNull JavaPlugin plugin) {
        List<PluginCommand> made = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> properties = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey().toLowerCase(Locale.ROOT), plugin);
            if (properties.get("description") != null) {
                command.setDescription(properties.get("description").toString());
            }
            if (properties.get("usage") != null) {
                command.setUsage(properties.get("usage").toString());
            }
            Object aliases = properties.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List) {
                ((List<?>) aliases).forEach(alias -> aliasList.add(alias.toString().toLowerCase(Locale.ROOT)));
            } else if (aliases != null) {
                aliasList.add(aliases.toString().toLowerCase(Locale.ROOT));
            }
            command.setAliases(aliasList);
            if (properties.get("permission") != null) {
                command.setPermission(properties.get("permission").toString());
            }
            if (properties.get("permission-message") != null) {
                command.setPermissionMessage(properties.get("permission-message").toString());
            }
            made.add(command);
        }
        commandMap.registerAll(plugin.getDescription().getName(), made);
    }

    @Override
    public @Nullable PluginCommand getPluginCommand(@NotNull String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public @NotNull CommandMap getCommandMap() {
        return commandMap;
    }

    /** Runs the command line (without '/'); false when no command has its label. */
    @Override
    public boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    /** The completions the command offers for the last word of the line (without '/'). */
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String commandLine) {
        return commandMap.tabComplete(sender, commandLine);
    }

    @Override
    public @NotNull BossBar createBossBar(@NotNull String title, @NotNull BarColor color, @NotNull BarStyle style) {
        return new StandInBossBar(title, color, style);
    }

    private Map<String, Permission> declaredPermissions() {
        Map<String, Permission> declared = new LinkedHashMap<>();
        for (Plugin plugin : pluginManager.getPlugins()) {
            for (Permission permission : plugin.getDescription().getPermissions()) {
                declared.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission);
            }
        }
        return declared;
    }

    /**
     * A permission set for the player counts first; then ops have every permission; otherwise what is in
     * effect from the plug-ins' declared defaults and the children of the permissions the player has. An
     * undeclared permission is for ops only.
     */
    boolean hasPermission(@NotNull StandInPlayer player, @NotNull String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        Boolean set = player.getSetPermission(node);
        if (set != null) {
            return set;
        }
        if (player.isOp()) {
            return true;
        }
        for (PermissionAttachmentInfo info : effectivePermissions(player)) {
            if (info.getPermission().equals(node)) {
                return info.getValue();
            }
        }
        return false;
    }

    /**
     * The permissions in effect for the player (null: the console, an op with nothing set): the declared
     * ones whose default applies, then those set for the player, each with its children.
     */
    @NotNull Set<PermissionAttachmentInfo> effectivePermissions(@Nullable StandInPlayer player) {
        Map<String, Permission> declared = declaredPermissions();
        boolean op = player == null || player.isOp();
        Map<String, Boolean> values = new LinkedHashMap<>();
        for (Permission permission : declared.values()) {
            if (permission.getDefault().getValue(op)) {
                put(values, permission.getName().toLowerCase(Locale.ROOT), true, declared, new HashSet<>());
            }
        }
        if (player != null) {
            player.getSetPermissions().forEach((node, value) -> put(values, node, value, declared, new HashSet<>()));
        }
        Set<PermissionAttachmentInfo> result = new java.util.LinkedHashSet<>();
        values.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }

    private static void put(Map<String, Boolean> values, String node, boolean value, Map<String, Permission> declared, Set<String> expanded) {
        values.put(node, value);
        Permission permission = declared.get(node);
        if (permission != null && expanded.add(node)) {
            // A child gets its listed value from a parent that is in effect, the opposite from a denied one.
            permission.getChildren().forEach((child, childValue) ->
                    put(values, child.toLowerCase(Locale.ROOT), value == childValue, declared, expanded));
        }
    }

    // ---- players ----

    static @NotNull UUID offlineUuid(@NotNull String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The player joins at the spawn of the first world (an offline-mode UUID from the name) and
     * PlayerJoinEvent is fired; an online player of that name is returned as is.
     */
    public @NotNull StandInPlayer join(@NotNull String name) {
        return join(name, offlineUuid(name));
    }

    /**
     * Joins as join(name) does, with the UUID the proxy hands out (Floodgate gives Bedrock players
     * one whose upper half is zero).
     */
    public @NotNull StandInPlayer join(@NotNull String name, @NotNull UUID uuid) {
        StandInPlayer player;
        synchronized (online) {
            Player present = getPlayerExact(name);
            if (present != null) {
                return (StandInPlayer) present;
            }
            StandInOfflinePlayer record;
            synchronized (known) {
                record = known.computeIfAbsent(uuid, key -> new StandInOfflinePlayer(this, key, name));
            }
            record.setName(name);
            StandInWorld world = worlds.values().iterator().next();
            player = new StandInPlayer(this, record, world.getSpawnLocation());
            record.played(System.currentTimeMillis());
            online.put(uuid, player);
            world.addEntity(player);
            sessions.add(player);
        }
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * The player leaves: PlayerQuitEvent (while still online), an open window is closed, and the player
     * is taken out of the world.
     */
    public void quit(@NotNull StandInPlayer player) {
        synchronized (online) {
            if (online.get(player.getUniqueId()) != player) {
                return;
            }
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.getBossBars().forEach(bar -> bar.removePlayer(player));
        getOfflinePlayerRecord(player.getName()).addPlayedTicks(player.sessionTicks());
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
        ((StandInWorld) player.getWorld()).removeEntity(player);
        player.setOffline();
        logger.info(player.getName() + " left the game");
    }

    @Override
    public @NotNull Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    @Override
    public @Nullable Player getPlayer(@NotNull String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int currentDelta = player.getName().length() - lower.length();
                if (currentDelta < delta) {
                    found = player;
                    delta = currentDelta;
                }
            }
        }
        return found;
    }

    @Override
    public @Nullable Player getPlayer(@NotNull UUID uuid) {
        synchronized (online) {
            return online.get(uuid);
        }
    }

    @Override
    public @Nullable Player getPlayerExact(@NotNull String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The online player, else the known one, else a player that never played (not kept). */
    @Override
    public @NotNull OfflinePlayer getOfflinePlayer(@NotNull String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        synchronized (known) {
            for (StandInOfflinePlayer record : known.values()) {
                if (name.equalsIgnoreCase(record.getName())) {
                    return record;
                }
            }
        }
        return new StandInOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) {
            return player;
        }
        synchronized (known) {
            StandInOfflinePlayer record = known.get(uuid);
            return record != null ? record : new StandInOfflinePlayer(this, uuid, null);
        }
    }

    @Override
    public OfflinePlayer @NotNull [] getOfflinePlayers() {
        synchronized (known) {
            return known.values().toArray(new OfflinePlayer[0]);
        }
    }

    @Override
    public @NotNull ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcastMessage(@NotNull String message) {
        Collection<? extends Player> players = getOnlinePlayers();
        players.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    // ---- the rest of the server ----

    @Override
    public @NotNull String getName() {
        return "StandIn";
    }

    @Override
    public @NotNull String getServerName() {
        return "Stand-in Server";
    }

    /** The stand-in plays a 1.19.4 server (the API level the plug-in is written for). */
    @Override
    public @NotNull String getVersion() {
        return "StandIn (MC: 1.19.4)";
    }

    @Override
    public @NotNull String getBukkitVersion() {
        return "1.19.4-R0.1-SNAPSHOT";
    }

    @Override
    public @NotNull Logger getLogger() {
        return logger;
    }

    @Override
    public @NotNull PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public @NotNull BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public @NotNull ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public @NotNull ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public @NotNull ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public @Nullable World getWorld(@NotNull String name) {
        synchronized (worlds) {
            for (StandInWorld world : worlds.values()) {
                if (world.getName().equalsIgnoreCase(name)) {
                    return world;
                }
            }
            return null;
        }
    }

    @Override
    public @Nullable World getWorld(@NotNull UUID uid) {
        synchronized (worlds) {
            for (StandInWorld world : worlds.values()) {
                if (world.getUID().equals(uid)) {
                    return world;
                }
            }
            return null;
        }
    }

    @Override
    public @NotNull List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    /** The server thread is the one that made the server (and ticks it). */
    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Adds a recipe; false when its key is taken. */
    @Override
    public boolean addRecipe(@NotNull ShapedRecipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    @Override
    public @Nullable Recipe getRecipe(@NotNull NamespacedKey key) {
        return recipes.get(key);
    }

    @Override
    public @NotNull Messenger getMessenger() {
        return messenger;
    }

    /** A chest-like inventory of size slots (a multiple of 9, at most 54), as menus use. */
    @Override
    public @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(InventoryType.CHEST, size, title, owner);
    }

    @Override
    public @NotNull PlayerProfile createPlayerProfile(@Nullable UUID uuid, @Nullable String name) {
        return new StandInPlayerProfile(uuid, name);
    }

    @Override
    public int getViewDistance() {
        return 10;
    }

    // ---- time ----

    /** Lets ticks pass on this (the server) thread. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /**
     * Lets the work that an action started come to rest: waits for running async tasks, lets ticks pass
     * while sync tasks are due (at most 100 ticks a round), and waits for the plug-ins' own worker
     * threads, which the scheduler does not see, to have nothing to run (at most five seconds).
     */
    public void settle() {
        long end = System.currentTimeMillis() + 5_000;
        int quiet = 0;

        while (quiet < 2 && System.currentTimeMillis() < end) {
            for (int i = 0; i < 100; i++) {
                scheduler.awaitAsync(10_000);
                if (!scheduler.hasPendingWork()) {
                    break;
                }
                tick(1);
            }
            quiet = busyThreads() ? 0 : quiet + 1;

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // A worker thread that is running, not parked waiting for work: a plug-in's pools are plain
    // threads, but its async pool ("<name>-async-N") is a daemon one.
    private static boolean busyThreads() {
        Thread self = Thread.currentThread();

        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread != self && (!thread.isDaemon() || thread.getName().contains("-async-"))
                        && thread.getThreadGroup() != null && !"system".equals(thread.getThreadGroup().getName()))
                .anyMatch(thread -> thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED);
    }

    // ---- acting out lines ----

    /** Prints what the console and each player were sent since the last call, colours stripped. */
    public void printReceived(@NotNull PrintStream out) {
        console.takeUnprinted().forEach(line -> out.println("[to console] " + ChatColor.stripColor(line)));
        for (StandInPlayer player : sessions) {
            player.takeUnprinted().forEach(line -> out.println("[to " + player.getName() + "] " + ChatColor.stripColor(line)));
        }
        out.flush();
    }

    private StandInPlayer online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return (StandInPlayer) player;
    }

    /**
     * Acts out one line, as the start reads them:
     * <pre>
     * join NAME | quit NAME | op NAME | deop NAME | perm NAME NODE [true|false|unset] | gamemode NAME MODE
     * NAME: /command args      a command typed by the player
     * NAME: text               a chat line
     * console: command args    a command typed at the console
     * move NAME X Y Z | look NAME YAW PITCH
     * break NAME X Y Z | place NAME X Y Z MATERIAL | use NAME X Y Z | give NAME MATERIAL [AMOUNT]
     * click NAME SLOT [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT|DROP] | close NAME | menu NAME
     * tick [N]
     * </pre>
     * Empty lines and lines starting with '#' are skipped. What goes wrong is printed to out.
     */
    public void perform(@NotNull String line, @NotNull PrintStream out) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        try {
            int colon = text.indexOf(": ");
            String first = text.split("\\s+")[0];
            if (colon > 0 && !text.substring(0, colon).contains(" ")) {
                String who = text.substring(0, colon);
                String said = text.substring(colon + 2).trim();
                if (who.equalsIgnoreCase("console")) {
                    String command = said.startsWith("/") ? said.substring(1) : said;
                    logger.info("CONSOLE issued server command: /" + command);
                    if (!dispatchCommand(console, command)) {
                        console.sendMessage("Unknown command. Type \"/help\" for help.");
                    }
                } else {
                    online(who).chat(said);
                }
            } else {
                act(first.toLowerCase(Locale.ROOT), text.split("\\s+"), out);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("[stand-in] " + text + ": " + e.getMessage());
        } catch (Throwable error) {
            logger.log(Level.SEVERE, "Error while acting out: " + text, error);
        }
    }

    private void act(String verb, String[] words, PrintStream out) {
        switch (verb) {
            case "join":
                join(words[1]);
                break;
            case "quit":
                quit(online(words[1]));
                break;
            case "op":
            case "deop":
                getOfflinePlayerRecord(words[1]).setOp(verb.equals("op"));
                break;
            case "perm":
                online(words[1]).setPermission(words[2], words.length < 4 ? Boolean.TRUE : words[3].equals("unset") ? null : Boolean.valueOf(words[3]));
                break;
            case "gamemode":
                online(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
                break;
            case "move":
                online(words[1]).move(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                break;
            case "look":
                online(words[1]).look(Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                break;
            case "break":
                report(out, words, online(words[1]).breakBlock(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
                break;
            case "place":
                report(out, words, online(words[1]).placeBlock(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                        Material.valueOf(words[5].toUpperCase(Locale.ROOT))));
                break;
            case "use":
                report(out, words, online(words[1]).useBlock(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
                break;
            case "give":
                online(words[1]).getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length > 3 ? Integer.parseInt(words[3]) : 1));
                break;
            case "click":
                report(out, words, online(words[1]).click(Integer.parseInt(words[2]), words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT));
                break;
            case "close":
                online(words[1]).closeInventory();
                break;
            case "menu":
                printMenu(online(words[1]), out);
                break;
            case "tick":
                tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                break;
            default:
                throw new IllegalArgumentException("unknown line");
        }
    }

    private StandInOfflinePlayer getOfflinePlayerRecord(String name) {
        UUID uuid = offlineUuid(name);
        synchronized (known) {
            return known.computeIfAbsent(uuid, key -> new StandInOfflinePlayer(this, key, name));
        }
    }

    /** What the action made players see comes first, then whether it went through. */
    private void report(PrintStream out, String[] words, boolean done) {
        printReceived(out);
        out.println("[stand-in] " + String.join(" ", words) + (done ? ": done" : ": cancelled"));
    }

    private static void printMenu(StandInPlayer player, PrintStream out) {
        Inventory top = player.getOpenInventory().getTopInventory();
        out.println("[menu of " + player.getName() + "] " + ChatColor.stripColor(player.getOpenInventory().getTitle()) + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? " \"" + ChatColor.stripColor(item.getItemMeta().getDisplayName()) + "\"" : "";
                out.println("  " + slot + ": " + item.getType() + (item.getAmount() != 1 ? " x" + item.getAmount() : "") + name);
            }
        }
        out.flush();
    }
}
