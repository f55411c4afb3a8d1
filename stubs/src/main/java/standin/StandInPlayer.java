// Stand-in server (for the Bukkit server API): an online player. What the player is sent (messages, titles,
// action bars, menus) is kept in a list, sounds and particles in another; the actions a real client would
// take (chat, commands, breaking, placing and using blocks, clicking a menu) fire the server's events.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.boss.BossBar;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInPlayer extends StandInEntity implements Player {
    private final StandInOfflinePlayer record;
    private final boolean playedBefore;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory crafting = new StandInInventory(InventoryType.CRAFTING, 5, "Crafting", this);
    private final Map<PotionEffectType, PotionEffect> potionEffects = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> pluginMessages = Collections.synchronizedList(new ArrayList<>());
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final List<BossBar> bossBars = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final long joinTick;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(@NotNull BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(@NotNull ChatMessageType position, @NotNull BaseComponent... components) {
            String text = TextComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) {
                received.add("[action bar] " + text);
            } else {
                StandInPlayer.this.sendMessage(text);
            }
        }
    };
    private int printed;
    private volatile String displayName;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile double health = 20;
    private volatile int level;
    private volatile boolean sneaking;
    private volatile boolean flying;
    private volatile boolean allowFlight;
    private volatile boolean gliding;
    private volatile boolean online = true;
    private volatile StandInInventoryView view;
    private volatile ItemStack cursor;
    private volatile Scoreboard scoreboard;
    private volatile Player killer;
    private volatile String locale = "en_us";

    StandInPlayer(@NotNull StandInServer server, @NotNull StandInOfflinePlayer record, @NotNull Location location) {
        super(server, record.getUniqueId(), EntityType.PLAYER, location);
        this.record = record;
        this.playedBefore = record.hasPlayedBefore();
        this.displayName = record.getName();
        this.view = defaultView();
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
        this.joinTick = ((StandInScheduler) server.getScheduler()).getCurrentTick();
    }

    private StandInInventoryView defaultView() {
        return new StandInInventoryView(this, crafting, inventory, "Crafting");
    }

    // ---- identity, permissions, messages ----

    @Override
    public @NotNull String getName() {
        return record.getName();
    }

    @Override
    public @NotNull String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(@Nullable String name) {
        this.displayName = name == null ? getName() : name;
    }

    @Override
    public @NotNull Server getServer() {
        return server;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOffline() {
        this.online = false;
    }

    @Override
    public @Nullable Player getPlayer() {
        return online ? this : null;
    }

    /** Whether the player had joined before this session began. */
    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public long getFirstPlayed() {
        return record.getFirstPlayed();
    }

    @Override
    public long getLastPlayed() {
        return record.getLastPlayed();
    }

    /** Ticks the player has been online, this session and before. */
    @Override
    public int getStatistic(@NotNull Statistic statistic) {
        return (int) (record.getPlayedTicks() + ((StandInScheduler) server.getScheduler()).getCurrentTick() - joinTick);
    }

    /** Ticks of this session, added to the record when the player leaves. */
    long sessionTicks() {
        return ((StandInScheduler) server.getScheduler()).getCurrentTick() - joinTick;
    }

    @Override
    public @NotNull String getLocale() {
        return locale;
    }

    /** The client's language (for tests of translated messages). */
    public void setLocale(@NotNull String locale) {
        this.locale = locale.toLowerCase();
    }

    @Override
    public boolean canSee(@NotNull Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    /** Hides the other player from this one (as a vanish plug-in would), or shows them again. */
    public void setHidden(@NotNull Player player, boolean hide) {
        if (hide) {
            hidden.add(player.getUniqueId());
        } else {
            hidden.remove(player.getUniqueId());
        }
    }

    void showBossBar(@NotNull BossBar bar) {
        bossBars.add(bar);
        received.add("[boss bar] " + bar.getTitle());
    }

    void hideBossBar(@NotNull BossBar bar) {
        bossBars.remove(bar);
    }

    /** The boss bars shown to the player (those set invisible included). */
    public @NotNull List<BossBar> getBossBars() {
        return new ArrayList<>(bossBars);
    }

    @Override
    public boolean isOp() {
        return record.isOp();
    }

    @Override
    public void setOp(boolean op) {
        record.setOp(op);
    }

    /** Ops have every permission; otherwise what was set for the player, then the plug-ins' defaults. */
    @Override
    public boolean hasPermission(@NotNull String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public @NotNull Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server.effectivePermissions(this);
    }

    /** The permissions set for the player, by lower-case name. */
    @NotNull Map<String, Boolean> getSetPermissions() {
        return new java.util.HashMap<>(permissions);
    }

    /** Sets a permission for the player (as a permissions plug-in would); null unsets it. */
    public void setPermission(@NotNull String permission, @Nullable Boolean value) {
        if (value == null) {
            permissions.remove(permission.toLowerCase());
        } else {
            permissions.put(permission.toLowerCase(), value);
        }
    }

    @Nullable Boolean getSetPermission(@NotNull String permission) {
        return permissions.get(permission.toLowerCase());
    }

    @Override
    public void sendMessage(@NotNull String message) {
        Collections.addAll(received, message.split("\n"));
    }

    @Override
    public void sendMessage(@NotNull String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendTitle(@Nullable String title, @Nullable String subtitle, int fadeIn, int stay, int fadeOut) {
        received.add("[title] " + (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    @Override
    public @NotNull Spigot spigot() {
        return spigot;
    }

    /** Everything the player was sent, in order (titles, action bars and menus marked so). */
    public @NotNull List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** What was sent since the last call. */
    public @NotNull List<String> takeUnprinted() {
        synchronized (received) {
            List<String> unprinted = new ArrayList<>(received.subList(printed, received.size()));
            printed = received.size();
            return unprinted;
        }
    }

    /** Sounds, effects, particles and block changes shown to the player, in order. */
    public @NotNull List<String> getRecorded() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    @Override
    public void playSound(@NotNull Location location, @NotNull Sound sound, float volume, float pitch) {
        recorded.add("sound " + sound + " at " + where(location) + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public <T> void playEffect(@NotNull Location location, @NotNull Effect effect, @Nullable T data) {
        recorded.add("effect " + effect + " at " + where(location) + (data == null ? "" : " data " + data));
    }

    @Override
    public <T> void spawnParticle(@NotNull Particle particle, double x, double y, double z, int count, @Nullable T data) {
        if (data != null && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("data should be " + particle.getDataType() + " got " + data.getClass());
        }
        recorded.add("particle " + particle + " at " + x + " " + y + " " + z + (data == null ? "" : " " + data));
    }

    @Override
    public void sendBlockChange(@NotNull Location location, @NotNull BlockData block) {
        recorded.add("block change at " + where(location) + " to " + block.getAsString());
    }

    private static String where(Location location) {
        return location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    /** Keeps the message (see {@link #getPluginMessages()}); the channel must be registered by the plug-in. */
    @Override
    public void sendPluginMessage(@NotNull Plugin source, @NotNull String channel, byte @NotNull [] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send on the unregistered channel " + channel);
        }

        pluginMessages.add(message.clone());
        recorded.add("plugin message on " + channel + " (" + message.length + " bytes)");
    }

    /** The plugin messages sent through this player's connection, in order. */
    public @NotNull List<byte[]> getPluginMessages() {
        synchronized (pluginMessages) {
            return new ArrayList<>(pluginMessages);
        }
    }

    /** Leaves the server with the message. */
    @Override
    public void kickPlayer(@Nullable String message) {
        received.add("[kicked] " + (message == null ? "" : message));
        server.quit(this);
    }

    // ---- state ----

    @Override
    public @NotNull GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(@NotNull GameMode mode) {
        this.gameMode = mode;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            allowFlight = true;
        } else {
            allowFlight = false;
            flying = false;
        }
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    /** Flying needs flight allowed. */
    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public int getLevel() {
        return level;
    }

    /** Levels below 0 are refused, as on a real server. */
    @Override
    public void setLevel(int level) {
        if (level < 0) {
            throw new IllegalArgumentException("Experience level must not be negative");
        }
        this.level = level;
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + " (" + health + ")");
        }
        this.health = health;
    }

    @Override
    public double getMaxHealth() {
        return 20;
    }

    @Override
    public @Nullable Player getKiller() {
        return killer;
    }

    /** Who dealt the killing blow (for tests of deaths). */
    public void setKiller(@Nullable Player killer) {
        this.killer = killer;
    }

    /**
     * The player dies, killed by the given player or by nothing: PlayerDeathEvent with the inventory
     * as drops; unless kept, the inventory empties and what the handlers leave of the drops falls where
     * the player stood, and the death message goes to everyone. Then the player respawns with full
     * health at the world's spawn, or where the handlers of PlayerRespawnEvent put it.
     */
    public void die(@Nullable Player killer) {
        this.killer = killer;
        this.health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.getType().isAir()) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
        server.getPluginManager().callEvent(event);
        Location at = getLocation();
        if (!event.getKeepInventory()) {
            inventory.clear();
            event.getDrops().forEach(item -> getWorld().dropItem(at, item));
        }
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) {
            server.broadcastMessage(event.getDeathMessage());
        }
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, getWorld().getSpawnLocation(), false, false);
        server.getPluginManager().callEvent(respawn);
        this.health = getMaxHealth();
        setLocation(respawn.getRespawnLocation());
    }

    @Override
    public boolean addPotionEffect(@NotNull PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(@NotNull PotionEffectType type) {
        potionEffects.remove(type);
    }

    @Override
    public boolean hasPotionEffect(@NotNull PotionEffectType type) {
        return potionEffects.containsKey(type);
    }

    @Override
    public @NotNull Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(potionEffects.values());
    }

    @Override
    public @NotNull Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(@NotNull Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public @NotNull Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    /** Walks the line of sight from the eyes in steps of a twentieth of a block. */
    @Override
    public @NotNull Block getTargetBlock(@Nullable Set<Material> transparent, int maxDistance) {
        Set<Material> passable = transparent == null ? EnumSet.of(Material.AIR) : transparent;
        Location eye = getEyeLocation();
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        Block block = eye.getBlock();
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            block = getWorld().getBlockAt(new Location(getWorld(), eye.getX() + dx * travelled, eye.getY() + dy * travelled, eye.getZ() + dz * travelled));
            if (!passable.contains(block.getType())) {
                return block;
            }
        }
        return block;
    }

    // ---- inventories ----

    @Override
    public @NotNull PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public @Nullable EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public @NotNull InventoryView getOpenInventory() {
        return view;
    }

    /** Whether a window other than the player's own inventory is open. */
    public boolean hasMenuOpen() {
        return view.getTopInventory() != crafting;
    }

    @Override
    public @Nullable InventoryView openInventory(@NotNull Inventory inventory) {
        InventoryOpenEvent event = new InventoryOpenEvent(this, inventory);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        if (hasMenuOpen()) {
            closeInventory();
        }
        String title = inventory instanceof StandInInventory ? ((StandInInventory) inventory).getTitle() : inventory.getType().name();
        view = new StandInInventoryView(this, inventory, this.inventory, title);
        received.add("[menu] " + title + " (" + inventory.getSize() + " slots)");
        return view;
    }

    /** Closes an open window (firing InventoryCloseEvent); the item on the cursor goes back to the inventory. */
    @Override
    public void closeInventory() {
        StandInInventoryView closing = view;
        if (closing.getTopInventory() != crafting) {
            view = defaultView();
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, closing.getTopInventory()));
        }
        ItemStack held = cursor;
        if (held != null) {
            cursor = null;
            inventory.addItem(held).values().forEach(rest -> getWorld().dropItem(getLocation(), rest));
        }
    }

    @Override
    public @NotNull ItemStack getItemOnCursor() {
        ItemStack held = cursor;
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    @Override
    public void setItemOnCursor(@Nullable ItemStack item) {
        this.cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** The stand-in keeps no client copy of the inventory, so there is nothing to send again. */
    @Override
    public void updateInventory() {
        recorded.add("inventory update");
    }

    // ---- actions, as a client would take them ----

    /** Teleports with cause PLUGIN, unless a listener cancels it. */
    @Override
    public boolean teleport(@NotNull Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(@NotNull Location location, @NotNull PlayerTeleportEvent.TeleportCause cause) {
        if (location.getWorld() == null) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, location.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        leaveVehicle();
        setLocation(event.getTo());
        return true;
    }

    /** Walks to the position (keeping yaw and pitch). */
    public void move(double x, double y, double z) {
        Location to = getLocation();
        to.setX(x);
        to.setY(y);
        to.setZ(z);
        setLocation(to);
    }

    /** Looks the given way. */
    public void look(float yaw, float pitch) {
        Location to = getLocation();
        to.setYaw(yaw);
        to.setPitch(pitch);
        setLocation(to);
    }

    /**
     * A chat line as a client sends it: "/..." is a command (PlayerCommandPreprocessEvent, then the
     * server runs it), anything else chat (AsyncPlayerChatEvent, then the message goes to the recipients).
     */
    public void chat(@NotNull String line) {
        if (line.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, line);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            String command = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
            server.getLogger().info(getName() + " issued server command: /" + command);
            if (!server.dispatchCommand(this, command)) {
                sendMessage("Unknown command. Type \"/help\" for help.");
            }
            return;
        }
        Set<Player> recipients = new HashSet<>(server.getOnlinePlayers());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, line, recipients);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String message = "<" + getDisplayName() + "> " + event.getMessage();
        server.getLogger().info(ChatColor.stripColor(message));
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(message);
        }
    }

    /** Runs a command as this player, without the preprocess event (as a plug-in would). */
    public boolean performCommand(@NotNull String command) {
        return server.dispatchCommand(this, command);
    }

    private ItemStack itemInHand() {
        ItemStack item = inventory.getItemInMainHand();
        return item.getType().isAir() ? null : item;
    }

    /**
     * Breaks the block: a left click on it (PlayerInteractEvent) and then BlockBreakEvent. Returns
     * whether the block was broken; cancelled, the block stays as it was.
     */
    public boolean breakBlock(int x, int y, int z) {
        Block block = getWorld().getBlockAt(x, y, z);
        if (block.getType().isAir()) {
            return false;
        }
        PlayerInteractEvent interact = new PlayerInteractEvent(this, Action.LEFT_CLICK_BLOCK, itemInHand(), block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(interact);
        if (interact.isCancelled()) {
            return false;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        block.setType(Material.AIR);
        return true;
    }

    /**
     * Places a block of the material there, as if against the block below: the material goes into the
     * main hand, a right click on the block below (PlayerInteractEvent), the block is set and
     * BlockPlaceEvent fired. Cancelled, the block is set back. Outside creative, one item is used up.
     */
    public boolean placeBlock(int x, int y, int z, @NotNull Material material) {
        if (!material.isBlock() || material.isAir()) {
            throw new IllegalArgumentException("Not a block: " + material);
        }
        Block block = getWorld().getBlockAt(x, y, z);
        if (!block.getType().isAir()) {
            return false;
        }
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType() != material) {
            inventory.setItemInMainHand(new ItemStack(material));
            hand = inventory.getItemInMainHand();
        }
        PlayerInteractEvent interact = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, hand, block.getRelative(BlockFace.DOWN), EquipmentSlot.HAND);
        server.getPluginManager().callEvent(interact);
        if (interact.isCancelled()) {
            return false;
        }
        BlockData before = block.getBlockData();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, this, hand);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setBlockData(before);
            return false;
        }
        if (gameMode != GameMode.CREATIVE) {
            ItemStack used = inventory.getItemInMainHand();
            used.setAmount(used.getAmount() - 1);
            if (used.getAmount() <= 0) {
                inventory.setItemInMainHand(null);
            }
        }
        return true;
    }

    /**
     * Right-clicks the block (PlayerInteractEvent); unless cancelled, a container opens its inventory.
     * Returns whether the click went through.
     */
    public boolean useBlock(int x, int y, int z) {
        Block block = getWorld().getBlockAt(x, y, z);
        PlayerInteractEvent event = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, itemInHand(), block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (block.getState() instanceof BlockInventoryHolder) {
            openInventory(((BlockInventoryHolder) block.getState()).getInventory());
        }
        return true;
    }

    /**
     * Writes the lines on the sign there, as a client finishing the sign editor: SignChangeEvent,
     * and unless cancelled the sign gets the event's lines (a missing line stays empty). Returns
     * whether it was not cancelled.
     */
    public boolean writeSign(int x, int y, int z, @NotNull String... lines) {
        Block block = getWorld().getBlockAt(x, y, z);
        if (!(block.getState() instanceof org.bukkit.block.Sign)) {
            throw new IllegalArgumentException("Not a sign: " + block.getType());
        }
        String[] written = new String[4];
        for (int i = 0; i < written.length; i++) {
            written[i] = i < lines.length ? lines[i] : "";
        }
        SignChangeEvent event = new SignChangeEvent(block, this, written);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        org.bukkit.block.Sign sign = (org.bukkit.block.Sign) block.getState();
        for (int i = 0; i < written.length; i++) {
            sign.setLine(i, written[i] == null ? "" : written[i]);
        }
        sign.update();
        return true;
    }

    /**
     * Clicks a raw slot of the open window (the top inventory first, then the player's own 36 slots);
     * -999 clicks outside. Fires InventoryClickEvent; unless cancelled the click moves items as a client's
     * would. Returns whether it was not cancelled.
     */
    public boolean click(int rawSlot, @NotNull ClickType click) {
        StandInInventoryView clickedView = view;
        Inventory clicked = clickedView.getInventory(rawSlot);
        int slot = clicked == null ? rawSlot : clickedView.convertSlot(rawSlot);
        InventoryClickEvent event = new InventoryClickEvent(this, clickedView.getTopInventory(), clicked, slot, click);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (clicked != null && view == clickedView) {
            Inventory other = clicked == clickedView.getTopInventory() ? clickedView.getBottomInventory() : clickedView.getTopInventory();
            moveItems(clicked, slot, other, click);
        } else if (clicked == null && cursor != null) {
            getWorld().dropItem(getLocation(), cursor);
            cursor = null;
        }
        return true;
    }

    private void moveItems(Inventory clicked, int slot, Inventory other, ClickType click) {
        ItemStack current = clicked.getItem(slot);
        switch (click) {
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                if (current != null) {
                    clicked.setItem(slot, other.addItem(current).get(0));
                }
                break;
            case DROP:
                if (current != null) {
                    ItemStack one = current.clone();
                    one.setAmount(1);
                    current.setAmount(current.getAmount() - 1);
                    clicked.setItem(slot, current);
                    getWorld().dropItem(getLocation(), one);
                }
                break;
            case RIGHT:
                if (cursor == null && current != null) {
                    ItemStack half = current.clone();
                    half.setAmount((current.getAmount() + 1) / 2);
                    current.setAmount(current.getAmount() - half.getAmount());
                    clicked.setItem(slot, current);
                    cursor = half;
                } else if (cursor != null && (current == null || current.isSimilar(cursor) && current.getAmount() < current.getMaxStackSize())) {
                    ItemStack placed = cursor.clone();
                    placed.setAmount(current == null ? 1 : current.getAmount() + 1);
                    clicked.setItem(slot, placed);
                    cursor.setAmount(cursor.getAmount() - 1);
                    if (cursor.getAmount() <= 0) {
                        cursor = null;
                    }
                }
                break;
            default:
                if (cursor != null && current != null && current.isSimilar(cursor)) {
                    int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    cursor.setAmount(cursor.getAmount() - moved);
                    if (cursor.getAmount() <= 0) {
                        cursor = null;
                    }
                } else {
                    ItemStack held = cursor;
                    cursor = current == null ? null : current.clone();
                    clicked.setItem(slot, held);
                }
                break;
        }
    }

    @Override
    public String toString() {
        return "Player{" + getName() + "}";
    }
}
