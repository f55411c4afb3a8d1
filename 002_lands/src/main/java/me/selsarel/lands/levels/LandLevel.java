/*
 * Land-side level that, on a level change, runs the configured console commands after the base
 * notifications, filling placeholders with the land's data. The next level is looked up from the
 * levels config by position rather than read from the next field, while previous comes from the
 * field set through setPrevious.
 */
package me.selsarel.lands.levels;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.cache.NameCache;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.util.ChunkCosts;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandLevel extends AbstractLevel {

    /**
     * Order must match the replacement arrays built in onLevelChange: land, land name, member,
     * owner, level.
     */
    private final static String[] memberPlaceholders = new String[]{"{land}", "{land_name}", "{member}", "{owner}", "{level}"};
    private final static String[] placeholders = new String[]{"{land}", "{land_name}", "{owner}", "{level}"};
    @Nullable
    public LandLevel previous;
    @Nullable
    public LandLevel next;

    public LandLevel(int position, String levelName) {
        this(new HashMap<>(), position, levelName, new HashMap<>(), null);
    }

    public LandLevel(@NotNull Map<String, Requirement> requirements, int position, @NotNull String levelName, @NotNull Map<String, LevelAttribute> attributes, @Nullable Collection<String>[] commands) {
        super(requirements, position, levelName, attributes, commands);
    }

    /**
     * Casts, so passing a level that is not a LandLevel throws ClassCastException.
     */
    @Override
    public void setPrevious(AbstractLevel level) {
        this.previous = (LandLevel) level;
    }

    @Override
    public void onLevelChange(AbstractMemberHolder holder, boolean up) {
        super.onLevelChange(holder, up);
        NameCache nameCache = LandsLogger.getInstance().getNameCache();
        String owner = nameCache.getName(holder.getOwnerUID());
        String cat = holder.getCMDName();
        String ln = holder.getName();

        String[] executed;
        // Lines run in config order; up picks upCommands, otherwise downCommands.
        for (String line : up ? this.upCommands : this.downCommands) {
            if (line.contains("{member}")) {
                // run the command once per trusted member
                for (UUID u : holder.getTrustedPlayers()) {
                    executed = new String[]{cat, ln, nameCache.getName(u), owner, this.name};
                    ChunkCosts.executeConsoleCommand(StringUtils.replaceEach(line, memberPlaceholders, executed));
                }
            } else {
                // Without {member} each line runs once, with the owner's name taken from the name
                // cache.
                executed = new String[]{cat, ln, owner, this.name};
                ChunkCosts.executeConsoleCommand(StringUtils.replaceEach(line, placeholders, executed));
            }
        }

    }

    @Nullable
    public LandLevel findNextLevel() {
        var landLevels = Lands.getPlugin().getLevelsConfig().getLandLevels();
        // positions start at 1, so the next level is at index position
        if (this.position >= landLevels.size()) {
            return null;
        }

        // Example: position 3 among five levels returns index 3, the level at position 4, while
        // position 5 returned null above.
        return landLevels.get(this.position);
    }

    @Override
    public void setNext(AbstractLevel level) {
        this.next = (LandLevel) level;
    }

    @Nullable
    public LandLevel getPreviousLandLevel() {
        return this.previous;
    }

    @Nullable
    @Override
    public Level getPrevious() {
        return this.getPreviousLandLevel();
    }

    /**
     * Both getNextLevel and getNext use the config lookup, so the next field set through setNext
     * is not read here.
     */
    @Nullable
    @Override
    public AbstractLevel getNextLevel() {
        return this.findNextLevel();
    }

    @Nullable
    @Override
    public Level getNext() {
        return this.findNextLevel();
    }
}
