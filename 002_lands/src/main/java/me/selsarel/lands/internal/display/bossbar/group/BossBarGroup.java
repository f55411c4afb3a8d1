package me.selsarel.lands.internal.display.bossbar.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.core.messages.Messages;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A boss bar shown to a group of players. Each player gets the title in their own language, so
 * each player has a bar of their own; progress and visibility are shared.
 */
public class BossBarGroup {

    public final String id;
    private final Predicate<Player> filter;
    private BarColor color;
    private final BarStyle style;
    private final Map<Player, BossBar> bars = new LinkedHashMap<>();
    @Nullable
    private String key;
    @Nullable
    private String[] placeholders;
    @Nullable
    private Function<Player, String[]> values;
    @Nullable
    private String fallback;
    private double progress = 1D;
    private boolean visible = true;

    protected BossBarGroup(@NotNull String id, @NotNull Predicate<Player> filter, @NotNull BarColor color, @NotNull BarStyle style) {
        this.id = id;
        this.filter = filter;
        this.color = color;
        this.style = style;
    }

    /**
     * A group that players can be added to; the filter decides which of them see the bar.
     */
    @NotNull
    public static BossBarGroup create(@NotNull String id, @NotNull Predicate<Player> filter) {
        return new BossBarGroup(id, filter, BarColor.WHITE, BarStyle.SOLID);
    }

    /**
     * A bar shown to one player.
     */
    @NotNull
    public static BossBarGroup create(@NotNull String id, @NotNull Player player) {
        BossBarGroup group = create(id, viewer -> true);
        group.addPlayer(player);
        return group;
    }

    /**
     * A bar shown to one player, with the colour and style named in a language file; unknown
     * names give white and solid.
     */
    @NotNull
    public static BossBarGroup create(@NotNull String id, @NotNull Player player, @NotNull String color, @NotNull String style) {
        BossBarGroup group = new BossBarGroup(id, viewer -> true, parse(BarColor.class, color, BarColor.WHITE), parse(BarStyle.class, style, BarStyle.SOLID));
        group.addPlayer(player);
        return group;
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E def) {
        try {
            return Enum.valueOf(type, ConfigUtil.toEnumName(name));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    // ---- players -----------------------------------------------------------------------------

    /**
     * Adds a player; returns false when the player is in the group already.
     */
    public synchronized boolean addPlayer(@NotNull Player player) {
        if (bars.containsKey(player)) {
            return false;
        }

        BossBar bar = Bukkit.createBossBar(renderTitle(player), color, style);
        bar.setProgress(progress);
        bar.setVisible(visible && filter.test(player));
        bar.addPlayer(player);
        bars.put(player, bar);
        return true;
    }

    /**
     * Removes a player; returns false when the player was not in the group.
     */
    public synchronized boolean removePlayer(@NotNull Player player) {
        BossBar bar = bars.remove(player);

        if (bar == null) {
            return false;
        }

        bar.removeAll();
        return true;
    }

    @NotNull
    public synchronized Collection<Player> getPlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(bars.keySet()));
    }

    public synchronized int size() {
        return bars.size();
    }

    public synchronized boolean isEmpty() {
        return bars.isEmpty();
    }

    public void forEach(@NotNull Consumer<Player> action) {
        getPlayers().forEach(action);
    }

    /**
     * Removes every player.
     */
    public synchronized void clear() {
        bars.values().forEach(BossBar::removeAll);
        bars.clear();
    }

    /**
     * Hides the bar from everyone and forgets them.
     */
    public void remove() {
        clear();
    }

    // ---- look --------------------------------------------------------------------------------

    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
        bars.forEach((player, bar) -> bar.setVisible(visible && filter.test(player)));
    }

    /**
     * Sets the filled part, from 0 to 1; values outside are clamped.
     */
    public synchronized void setProgress(double progress) {
        this.progress = Math.max(0D, Math.min(1D, progress));
        bars.values().forEach(bar -> bar.setProgress(this.progress));
    }

    /**
     * Sets the title to the message of a key, with the values of its placeholders worked out for
     * each player.
     *
     * @param fallback the title when the key has no text in a player's language; null for ""
     */
    public synchronized void setTitle(@NotNull String key, @Nullable String[] placeholders, @Nullable Function<Player, String[]> values, @Nullable String fallback) {
        this.key = key;
        update(placeholders, values, fallback);
    }

    /**
     * Sets the title to the message of a key (see {@link #setTitle}) and, when a colour is given,
     * turns the bar to that colour.
     */
    public synchronized void sendBarMessage(@NotNull String key, @Nullable String[] placeholders, @Nullable Function<Player, String[]> values, @Nullable BarColor color) {
        if (color != null) {
            this.color = color;
            bars.values().forEach(bar -> bar.setColor(color));
        }

        setTitle(key, placeholders, values, null);
    }

    /**
     * Renders the title again with new placeholder values.
     */
    public synchronized void update(@Nullable String[] placeholders, @Nullable Function<Player, String[]> values, @Nullable String fallback) {
        this.placeholders = placeholders;
        this.values = values;
        this.fallback = fallback;
        bars.forEach((player, bar) -> bar.setTitle(renderTitle(player)));
    }

    private String renderTitle(Player player) {
        if (key == null) {
            return fallback == null ? "" : fallback;
        }

        Messages messages = Messages.getMessages(player);
        String text = messages.getMessage(key) == null ? (fallback == null ? "" : fallback) : messages.getString(key);
        return ConfigUtil.replace(text, placeholders, values == null ? null : values.apply(player));
    }
}
