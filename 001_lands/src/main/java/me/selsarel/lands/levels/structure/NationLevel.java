/*
 * Implements a nation level. It keeps direct links to its previous and next level and reads potion
 * effects from its "effects" attribute. The effects of all lower levels are gathered by walking
 * the previousLevel links. On a level change, it runs the parent handling first and then each up
 * or down command, with nation, land, owner and level placeholders filled in. Lines that mention
 * {land} are repeated for every claimed land.
 */
package me.selsarel.lands.levels.structure;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.levels.AbstractLevel;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.levels.attribute.impl.EffectsAttribute;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;

import org.apache.commons.lang.StringUtils;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NationLevel extends AbstractLevel {
    /**
     * {nation} and {nation_name} take the holder's command name and name, while {land} and
     * {land_name} take each claimed land's values; the order must match the array built in
     * onLevelChange.
     */
    private static final String[] landPlaceholders = new String[]{"{nation}", "{nation_name}", "{land}", "{land_name}", "{owner}", "{level}"};
    private static final String[] ownerPlaceholders = new String[]{"{nation}", "{nation_name}", "{owner}", "{level}"};
    @Nullable
    public NationLevel previousLevel;
    @Nullable
    public NationLevel nextLevel;

    public NationLevel(int position, String name) {
        this(new HashMap<>(), position, name, new HashMap<>(), null);
    }

    public NationLevel(Map<String, Requirement> requirements, int position, String name, @NotNull Map<String, LevelAttribute> attributes, Collection<String>[] messages) {
        super(requirements, position, name, attributes, messages);
    }

    @Override
    public void setPrevious(AbstractLevel level) {
        // Passing a level that is not a NationLevel throws ClassCastException, and the same holds
        // for setNext.
        this.previousLevel = (NationLevel) level;
    }

    @Override
    public void setNext(AbstractLevel next) {
        this.nextLevel = (NationLevel) next;
    }

    @Nullable
    public NationLevel getPreviousLevel() {
        return previousLevel;
    }

    public Collection<PotionEffect> getEffects() {
        // A missing attribute yields an empty list, while an "effects" attribute of another type
        // throws ClassCastException.
        EffectsAttribute effectsAttribute = (EffectsAttribute) this.getAttribute("effects");

        return effectsAttribute == null ? Collections.emptyList() : effectsAttribute.getEffects();
    }

    public Set<PotionEffect> getAllEffects() {
        // Walks from this level down the previousLevel links. Example: level 3 has A, level 2 has
        // A and B, and level 1 has none, which gives {A, B}, because the set merges duplicates by
        // equals. The walk ends only when a level with no previous link is reached.
        Set<PotionEffect> effects = new HashSet<>();
        NationLevel level = this;

        do {
            Collection<PotionEffect> levelEffects = level.getEffects();
            effects.addAll(levelEffects);

            level = level.previousLevel;
        } while (level != null);

        return effects;
    }

    public boolean hasEffect(PotionEffect effect) {
        // Uses the same downward walk as getAllEffects, but stops at the first effect that is
        // equal to the one given.
        NationLevel level = this;

        do {
            Collection<PotionEffect> levelEffects = level.getEffects();

            for (PotionEffect other : levelEffects) {
                if (other.equals(effect)) {
                    return true;
                }
            }

            level = level.previousLevel;
        } while (level != null);

        return false;
    }

    @Override
    public void onLevelChange(AbstractMemberHolder holder, boolean up) {
        super.onLevelChange(holder, up);

        // The owner's name is looked up in the logger's name cache once per change.
        final String owner = LandsLogger.getInstance().getNameCache().getName(holder.getOwnerUID());
        final String landCMD = holder.getCMDName();
        final String landName = holder.getName();

        for (String command : up ? upCommands : downCommands) {
            // For a {land} line, a holder with no claimed lands runs no command.
            if (command.contains("{land}")) {
                for (ClaimedLand land : holder.getClaimedLands()) {
                    ChunkCosts.executeConsoleCommand(StringUtils.replaceEach(command, landPlaceholders, new String[]{landCMD, landName, land.getCMDName(), land.getName(), owner, name}));
                }
            } else {
                ChunkCosts.executeConsoleCommand(StringUtils.replaceEach(command, ownerPlaceholders, new String[]{landCMD, landName, owner, name}));
            }
        }
    }

    @Override
    @Nullable
    public Level getPrevious() {
        return getPreviousLevel();
    }

    @Override
    @Nullable
    public NationLevel getNextLevel() {
        // Unlike LandLevel, this returns the stored link rather than looking the level up in the
        // configuration.
        return nextLevel;
    }

    @Override
    @Nullable
    public Level getNext() {
        return getNextLevel();
    }
}
