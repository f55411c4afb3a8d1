/*
 * Shows a member holder's current level, its next level and one item per requirement of that next
 * level, with a progress bar for each. accepts stores the holder and a snapshot of the next
 * level's requirements, which getItemCount and addEntry then index into. A cached requirement
 * whose value is not loaded yet first gets a loading placeholder. Its real item is then built on
 * the database executor, but only if the menu's generation has not changed in the meantime.
 */
package me.selsarel.lands.gui.membership;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.bedrock.sync.OwnerHelper;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.levels.AbstractLevel;

import net.md_5.bungee.api.ChatColor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LevelProgressMenu extends FlagMenu implements OwnerHelper {

    private AbstractMemberHolder holder;

    @Nullable
    private AbstractLevel nextLevel;
    /**
     * Holds a copy of the next level's requirements, or an empty list when there is no next level,
     * so getItemCount then reports zero entries.
     */
    private List<? extends Requirement> requirements;

    public LevelProgressMenu(AreaFilter filter, AreaFilter secondFilter, AbstractMemberHolder holder) {
        super("level_progress", filter, secondFilter);
        // Runs before init so that holder, nextLevel and requirements are set before any items are
        // built.
        accepts(holder);
        init();
    }

    @Override
    public boolean accepts(@NotNull AbstractMemberHolder newHolder) {
        this.holder = newHolder;
        this.nextLevel = this.holder.getLevelInfo().getNextLevel();
        // Copies the list, so later changes to the level's own collection do not shift entry
        // indices.
        this.requirements = nextLevel == null ? Collections.emptyList() : new ArrayList<>(nextLevel.getRequirements());
        return true;
    }

    @NotNull
    public AbstractMemberHolder getHolder() {
        return this.holder;
    }

    @Override
    protected void loadItems() {

    }

    private List<String> describeAttributes(@Nullable AbstractLevel level) {
        List<String> attributes = new ArrayList<>();

        // With no next level the "{attributes}" placeholder expands to no lines at all.
        if (level == null) return attributes;

        for (LevelAttribute attribute : level.getAttributes()) {
            // Attributes that do not apply to this holder are left out, and each remaining
            // description is wrapped into lore lines of width 40.
            if (attribute.shouldApply(this.holder)) {
                attributes.addAll(ItemFactory.splitLore(attribute.getAttributeDescription(), 40));
            }
        }

        return attributes;
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "current", null, new String[]{"{level}"},
                () -> new String[]{holder.getLevelInfo().getName()}, "{attributes}", () -> describeAttributes(holder.getLevelInfo()), null);

        GuiItemHelper.addItem(this, "next", null, new String[]{"{level}", "{object}"},
                () -> nextLevel == null ? new String[]{this.getMessages().getString("value.none"), holder.getWarName(this.viewer)} : new String[]{nextLevel.getName(), holder.getWarName(this.viewer)},
                "{attributes}", () -> describeAttributes(nextLevel), null);
    }

    @Override
    protected void addEntry(int slot, int index) {
        Requirement requirement = this.requirements.get(index);

        // Plain requirements, and cached ones whose value is already stored on the holder, are
        // rendered at once without going through the loading placeholder.
        if (!(requirement instanceof CachedRequirement) || this.holder.isRequirementCached(requirement.getName())) {
            this.addProgressItem(requirement, slot);
        } else {
            GuiItemHelper.addItem(this, "loading", slot, null, new String[]{"{title}"},
                    () -> new String[]{requirement.getTitle()}, "{description}", requirement::getDescription, null);

            // The generation is captured now so the async task can tell whether its slot still
            // belongs to this build.
            int generation = this.getGeneration();

            CompletableFuture.runAsync(() -> {
                // skip if the menu was rebuilt while the value was loading
                if (generation == this.getGeneration()) {
                    this.addProgressItem(requirement, slot);
                }
            }, Lands.getPlugin().getDatabase().getExecutor()).exceptionally(e -> {
                LandsLogger.error(requirement.getPlugin().getName() + " failed to retrieve value for requirement '" + requirement.getName() + "'.", e);
                return null;
            });
        }
    }

    private void addProgressItem(Requirement requirement, int slot) {
        // Progress is read once here, while matches picks "done" over "progress", and the bar is
        // 50 '|' characters, green for done and gray for the rest.
        float progress = requirement.getProgress(this.holder);
        GuiItemHelper.addItem(this, requirement.matches(this.holder) ? "done" : "progress", slot, null, new String[]{"{title}", "{bar}", "{progress}"}, () -> new String[]{
                requirement.getTitle(), ConfigUtil.progressBar(progress, 50, '|', ChatColor.GREEN, ChatColor.GRAY), requirement.getProgressDisplay(this.holder)
        }, "{description}", requirement::getDescription, null);
    }

    @Override
    protected int getItemCount() {
        return this.requirements.size();
    }

    @Override
    @NotNull
    public AbstractMemberHolder getOwner() {
        // The owner reported through OwnerHelper is the holder whose levels are shown.
        return getHolder();
    }
}
