/*
 * Implements a land level. On a level change it first runs the base sound and message
 * notification, then runs each configured up or down line as a console command, with land, owner,
 * member and level placeholders filled in. The next level is read from the configured land-level
 * list by position, while the previous level comes from the field set through setPrevious.
 */
package me.selsarel.lands.levels.structure;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.GlobalData;
import me.selsarel.lands.utils.data.LandDataAccess;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.holder.AbstractMemberHolder;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandLevel extends BaseLevel {
    /**
     * The order here must match the replacement array built in notifyPlayers: land command name,
     * land name, member, owner, level name.
     */
    private static final String[] memberPlaceholders = new String[]{"{land}", "{land_name}", "{member}", "{owner}", "{level}"};
    private static final String[] ownerPlaceholders = new String[]{"{land}", "{land_name}", "{owner}", "{level}"};
    @Nullable
    public LandLevel previousLevel;
    @Nullable
    public LandLevel nextLevel;

    public LandLevel(int position, String name) {
        this(new HashMap<>(), position, name, new HashMap<>(), null);
    }

    public LandLevel(@NotNull Map<String, Requirement> requirements, int position, @NotNull String name, @NotNull Map<String, LevelAttribute> attributes, @Nullable Collection<String>[] messages) {
        super(requirements, position, name, attributes, messages);
    }

    @Override
    public void setPrevious(BaseLevel level) {
        // Passing a level that is not a LandLevel throws ClassCastException.
        previousLevel = (LandLevel) level;
    }

    @Override
    public void notifyPlayers(AbstractMemberHolder holder, boolean up) {
        super.notifyPlayers(holder, up);
        final LandDataAccess landDataAccess = GlobalData.getInstance().getStorage();
        // The owner's name and the land names are resolved once, before any lines are processed.
        final String owner = landDataAccess.getName(holder.getOwnerUID());
        final String landCMD = holder.getCMDName();
        final String landName = holder.getName();

        for (String command : up ? upMessages : downMessages) {
            // A line containing {member} runs once per trusted player; with three trusted players,
            // it dispatches three commands, each with a different member name. Other lines run
            // once.
            if (command.contains("{member}")) {
                for (UUID uuid : holder.getTrustedPlayers()) {
                    String member = landDataAccess.getName(uuid);
                    ChunkCosts.dispatchConsoleCommand(StringUtils.replaceEach(command, memberPlaceholders, new String[]{landCMD, landName, member, owner, name}));
                }
            } else {
                ChunkCosts.dispatchConsoleCommand(StringUtils.replaceEach(command, ownerPlaceholders, new String[]{landCMD, landName, owner, name}));
            }
        }
    }

    // The next level is looked up in the configured land levels by this level's position.
    @Nullable
    public LandLevel findNextInConfig() {
        List<LandLevel> list = Lands.getPlugin().getLevelsConfig().getLandLevels();
        // Example: with three configured levels, position 2 returns the element at index 2 and
        // position 3 returns null.
        return position >= list.size() ? null : list.get(position);
    }

    @Override
    public void setNext(BaseLevel next) {
        // Only this field is set; findNext and getNext read the configured list and do not read
        // nextLevel.
        this.nextLevel = (LandLevel) next;
    }

    @Nullable
    public LandLevel getPreviousLevel() {
        return previousLevel;
    }

    @Override
    @Nullable
    public Level getPrevious() {
        return getPreviousLevel();
    }

    @Override
    @Nullable
    public BaseLevel findNext() {
        return findNextInConfig();

    }

    @Override
    @Nullable
    public Level getNext() {
        // Goes straight to the configured list, giving the same result as the base getNext reached
        // through findNext.
        return findNextInConfig();
    }
}
