/*
 * Base for levels ranked by a 1-based position, keeping requirements and attributes in maps keyed
 * by names normalized with ConfigUtil.toKey. A holder matches a level when every requirement
 * matches, and progress is the average of each requirement's progress capped at 100. Equality and
 * hash depend only on position. onLevelChange plays the configured sound and sends a localized
 * message to the holder's online players, while subclasses supply the previous and next links.
 */
package me.selsarel.lands.levels;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractLevel implements Level {

    /**
     * 1-based; getIndex returns position - 1 for zero-based lookups.
     */
    public final int position;
    public final Collection<String> upCommands;
    public final Collection<String> downCommands;
    public final String lastColors;
    protected final String name;
    protected final Map<String, Requirement> requirements;
    /**
     * Must be mutable, since addAttribute puts into it.
     */
    protected Map<String, LevelAttribute> attributes;

    /**
     * When commands is given, index 0 holds the level-up commands and index 1 the level-down
     * commands; null gives two empty lists. The name is formatted first so that lastColors
     * reflects its trailing color codes.
     */
    public AbstractLevel(@NotNull Map<String, Requirement> requirements, int position, @NotNull String levelName, @NotNull Map<String, LevelAttribute> attributes, @Nullable Collection<String>[] commands) {
        Objects.requireNonNull(requirements, "Requirements can't be null.");
        Objects.requireNonNull(levelName, "A name must be provided.");

        this.requirements = requirements;
        this.attributes = attributes;
        this.name = ConfigUtil.formatName(levelName);
        this.lastColors = ChatColor.getLastColors(this.name);
        this.position = position;
        if (commands == null) {
            this.upCommands = Collections.emptyList();
            this.downCommands = Collections.emptyList();
        } else {
            this.upCommands = commands[0];
            this.downCommands = commands[1];
        }
    }

    public int getIndex() {
        return this.position - 1;
    }

    public abstract void setPrevious(AbstractLevel previous);

    @Override
    public void addAttribute(@NotNull LevelAttribute attribute) {
        Checks.requireNonNull(attribute, "attribute");
        // Storing and lookup both use the normalized key, so getAttribute finds the attribute
        // under any name that normalizes the same way, and such a name counts as a duplicate here.
        final String key = ConfigUtil.toKey(attribute.getName());
        if (getAttribute(key) != null) {
            throw new IllegalStateException("An attribute with this name already exists for this level.");
        }
        this.attributes.put(key, attribute);
    }

    @Override
    public void addRequirement(@NotNull Requirement requirement) {
        Objects.requireNonNull(requirement);

        // Requirements may only be added while the plugin is not yet enabled.
        if (Lands.getPlugin().isEnabled()) {
            throw new IllegalStateException("Can't add level requirements if Lands is already enabled. Register requirements at onLoad.");
        }

        final String key = ConfigUtil.toKey(requirement.getName());
        if (this.requirements.containsKey(key)) {
            throw new IllegalArgumentException("A requirement with the name '" + requirement.getName() + "' already exists.");
        }

        // requirements with nothing required are not checked
        if (requirement.getRequired() != 0.0F) {
            this.requirements.put(key, requirement);
        }

        // Cached requirements are registered even when the zero check above kept them out of the
        // map, and under their raw name rather than the normalized key; land levels go to the land
        // cache and every other level to the nation cache.
        if (requirement instanceof CachedRequirement) {
            if (this instanceof LandLevel) {
                LevelManager.landRequirementCache.put(requirement.getName(), (CachedRequirement) requirement);
            } else {
                LevelManager.nationRequirementCache.put(requirement.getName(), (CachedRequirement) requirement);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares position only, so any two levels at the same position are equal, even levels of
        // different subclasses; hashCode matches this.
        if (o instanceof AbstractLevel) {
            return ((AbstractLevel) o).position == this.position;
        } else {
            return false;
        }
    }

    /**
     * up selects the level-up sound and message key, otherwise the level-down ones; a null sound
     * skips playing, but the messages are still sent. Each message fills {object} with the
     * holder's war name and {level} with this level's localized name for that player.
     */
    public void onLevelChange(AbstractMemberHolder holder, boolean up) {
        Collection<Player> players = holder.getOnlinePlayers();
        LandsDataManager db = Lands.getPlugin().getDatabase();
        if (up) {
            @Nullable Sound sound = Lands.getPlugin().getLevelsConfig().levelUpSound;
            if (sound != null) {
                players.forEach(player -> {
                    player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
                });
            }
            players.forEach(player -> {
                LandPlayerBase base = db.getLandPlayer(player);
                base.sendMessage("event.level.up", new String[]{"{object}", "{level}"}, new String[]{holder.getWarName(base), this.getLocalizedName(base)});
            });
        } else {
            @Nullable Sound sound = Lands.getPlugin().getLevelsConfig().levelDownSound;
            if (sound != null) {
                players.forEach(player -> {
                    player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
                });
            }
            players.forEach(player -> {
                LandPlayerBase base = db.getLandPlayer(player);
                base.sendMessage("event.level.down", new String[]{"{object}", "{level}"}, new String[]{holder.getWarName(base), this.getLocalizedName(base)});
            });
        }
    }

    @Nullable
    public LevelAttribute getAttribute(@NotNull String attributeName) {
        return this.attributes.get(ConfigUtil.toKey(attributeName));
    }

    public Collection<LevelAttribute> getAttributes() {
        return this.attributes.values();
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    public String getPrefix() {
        return this.name + " ";
    }

    public String getLocalizedName(@Nullable AreaFilter filter) {
        return this.name;
    }

    @Nullable
    public abstract AbstractLevel getNextLevel();

    public abstract void setNext(AbstractLevel next);

    @Override
    public int getPosition() {
        return this.position;
    }

    @Nullable
    @Override
    public abstract Level getPrevious();

    /**
     * Example: requirements at 150 and 40 give min(150, 100) + 40 = 140, averaged to 70. With no
     * requirements the sum stays 0 and 0 is returned before any division; Math.max clamps a
     * negative average to 0.
     */
    @Override
    public float getProgress(@NotNull MemberHolder holder) {
        float currentValue = 0;
        for (Requirement req : this.requirements.values()) {
            float progress = req.getProgress(holder);
            currentValue += Math.min(progress, 100);
        }

        return currentValue == 0 ? 0 : Math.max(0, currentValue / this.requirements.values().size());
    }

    @Nullable
    public Requirement getRequirement(String requirementName) {
        return this.requirements.get(ConfigUtil.toKey(requirementName));
    }

    @NotNull
    @Override
    public Collection<? extends Requirement> getRequirements() {
        return this.requirements.values();
    }

    @Override
    public int hashCode() {
        return this.position;
    }

    /**
     * With no requirements every holder matches; otherwise the first failing requirement ends the
     * check.
     */
    @Override
    public boolean matches(@NotNull MemberHolder holder) {
        for (Requirement requirement : this.requirements.values()) {
            if (!requirement.matches(holder)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void setAffectedPlayers(@NotNull String prefix, @NotNull ImmutableMap.Builder<String, Collection<UUID>> affectedPlayers) {
    }

    @Override
    public void setExpressionVariables(@NotNull String prefix, @NotNull ImmutableMap.Builder<String, Object> placeholders, @Nullable UUID player) {
        // index receives the 1-based position, not getIndex.
        placeholders.put(prefix + "index", this.position).put(prefix + "name", this.getName());
    }

    @Nullable
    @Override
    public Level getNext() {
        return this.getNextLevel();
    }
}
