/*
 * Defines the shared base for a chain of levels. Each level holds its position, a colorized name,
 * lists of lines for leveling up and down, a map of requirements and a map of attributes. Progress
 * is the average of the requirements' progress, with each one capped at 100, and a holder matches
 * the level only when every requirement matches. Requirements can be added only before the plugin
 * is enabled. Subclasses supply the links to the previous and next level.
 */
package me.selsarel.lands.levels.structure;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import me.selsarel.lands.config.levels.FlagSettings;
import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.EventUtils.ColorUtil;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.holder.AbstractMemberHolder;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseLevel implements Level {
    /**
     * Identity of the level: equals and hashCode use only this value, and getPreviousPosition is
     * simply position - 1.
     */
    public final int position;
    public final String name;
    public final Collection<String> upMessages;
    public final Collection<String> downMessages;
    /**
     * The color formatting still active at the end of the colorized name, as returned by
     * ChatColor.getLastColors.
     */
    public final String colorCodes;
    protected final Map<String, Requirement> requirements;
    protected Map<String, LevelAttribute> attributes;

    /**
     * When messages is non-null, index 0 holds the level-up lines and index 1 the level-down
     * lines, so the array needs at least two entries.
     */
    public BaseLevel(@NotNull Map<String, Requirement> requirements, int position, @NotNull String name, @NotNull Map<String, LevelAttribute> attributes, @Nullable Collection<String>[] messages) {
        Objects.requireNonNull(requirements, "Requirements can't be null.");
        Objects.requireNonNull(name, "A name must be provided.");

        this.requirements = requirements;
        this.attributes = attributes;
        this.name = ColorUtil.colorize(name);
        // This must run after name is colorized, because the color codes are read from the
        // colorized form.
        this.colorCodes = ChatColor.getLastColors(this.name);
        this.position = position;

        // A null array gives empty lists, so loops over upMessages or downMessages simply do
        // nothing.
        if (messages == null) {
            this.upMessages = Collections.emptyList();
            this.downMessages = Collections.emptyList();
        } else {
            this.upMessages = messages[0];
            this.downMessages = messages[1];
        }
    }

    public int getPreviousPosition() {
        return position - 1;
    }

    @Override
    public void addRequirement(@NotNull Requirement requirement) {
        Objects.requireNonNull(requirement);

        // Registration is allowed only while the plugin is not yet enabled, and a second
        // requirement with the same name is rejected before anything is stored.
        if (Lands.getPlugin().isEnabled()) {
            throw new IllegalStateException("Can't add level requirements if Lands is already enabled. Register requirements at onLoad.");
        } else if (requirements.containsKey(requirement.getName())) {
            throw new IllegalArgumentException("A requirement with the name '" + requirement.getName() + "' already exists.");
        }

        // A requirement whose required amount is exactly 0 is left out of the map, so it never
        // counts toward getProgress or matches, yet a cached one is still registered below.
        if (requirement.getRequired() != 0F) {
            requirements.put(requirement.getName(), requirement);
        }

        if (requirement instanceof CachedRequirement) {
            // LandLevel instances feed the land map, and every other subclass feeds the nation
            // map; both maps are static and shared by all levels.
            if (this instanceof LandLevel) {
                FlagSettings.landCachedRequirements.put(requirement.getName(), (CachedRequirement) requirement);
            } else {
                FlagSettings.nationCachedRequirements.put(requirement.getName(), (CachedRequirement) requirement);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any two BaseLevel instances with the same position are equal, whatever their names or
        // requirements.
        if (!(obj instanceof BaseLevel)) {
            return false;
        } else {
            return ((BaseLevel) obj).position == position;
        }
    }

    /**
     * For each online player of the holder, plays the configured sound and then sends the up or
     * down message, with {object} replaced by the holder's war name and {level} by this level's
     * name.
     */
    public void notifyPlayers(AbstractMemberHolder holder, boolean up) {
        final Collection<Player> players = holder.getOnlinePlayers();
        final AbstractLandsStorage storage = Lands.getPlugin().getDatabase();

        if (up) {
            @Nullable
            Sound upSound = Lands.getPlugin().getLevelsConfig().levelUpSound;
            // A null sound means none is configured, so only the message is sent.
            if (upSound != null) {
                players.forEach(player -> player.playSound(player.getLocation(), upSound, 1F, 1F));
            }

            players.forEach(player -> storage.getPlayerOrDefault(player).sendMessage("event.level.up", new String[]{"{object}", "{level}"}, new String[]{holder.getWarName(), name}));
        } else {
            @Nullable
            Sound downSound = Lands.getPlugin().getLevelsConfig().levelDownSound;
            if (downSound != null) {
                players.forEach(player -> player.playSound(player.getLocation(), downSound, 1F, 1F));
            }

            players.forEach(player -> storage.getPlayerOrDefault(player).sendMessage("event.level.down", new String[]{"{object}", "{level}"}, new String[]{holder.getWarName(), name}));
        }
    }

    @Nullable
    public LevelAttribute getAttribute(@NotNull String name) {
        // The name is normalized before lookup, so a lookup finds an attribute only if its key was
        // stored in normalized form.
        return this.attributes.get(ColorUtil.normalize(name));
    }

    public Collection<LevelAttribute> getAttributes() {
        return this.attributes.values();
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public abstract BaseLevel findNext();

    public abstract void setNext(BaseLevel next);

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    @Nullable
    public abstract Level getPrevious();

    @Override
    public float getProgress(@NotNull MemberHolder holder) {
        // Example: requirements at 150 and 40 give min(150,100)+40 = 140, and 140/2 = 70; negative
        // values can pull the sum below zero, which Math.max clamps to 0.
        float progress = 0f;

        for (Requirement requirement : requirements.values()) {
            float p = requirement.getProgress(holder);
            progress += Math.min(p, 100);
        }

        // With no requirements the sum stays 0, so the zero check returns before any division by
        // zero.
        return progress == 0 ? 0 : Math.max(0, progress / requirements.values().size());
    }

    @Nullable
    public Requirement getRequirement(String name) {
        return this.requirements.get(ColorUtil.normalize(name));
    }

    @Override
    @NotNull
    public Collection<? extends Requirement> getRequirements() {
        return requirements.values();
    }

    @Override
    public int hashCode() {
        return position;
    }

    @Override
    public boolean matches(@NotNull MemberHolder holder) {
        // An empty requirement map matches every holder.
        for (Requirement requirement : requirements.values()) {
            if (!requirement.matches(holder)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void setAffectedPlayers(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
    }

    @Override
    public void setExpressionVariables(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID playerUUID) {
        // With the prefix "level_", this adds "level_index" mapped to the position and
        // "level_name" mapped to the colorized name.
        builder.put(prefix + "index", position).put(prefix + "name", getName());
    }

    public abstract void setPrevious(BaseLevel level);

    @Override
    @Nullable
    public Level getNext() {
        return findNext();
    }
}
