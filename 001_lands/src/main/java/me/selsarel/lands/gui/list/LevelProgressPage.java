/*
 * Shows a land's current level, its next level and one slot per requirement of the next level,
 * each with a progress bar. The constructor finds the next level and copies its requirements
 * before the page is built, so size and populateItem work from that snapshot and load has nothing
 * left to do. A requirement whose value is cached but not yet available first shows a loading
 * item. Its real item is then built on the database executor, unless the page revision has changed
 * by then.
 */
package me.selsarel.lands.gui.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.levels.Requirement;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.common.EventUtils.ColorUtil;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.gui.SkinHeadFactory;
import me.selsarel.lands.common.gui.item.button.factory.SlotButtons;
import me.selsarel.lands.common.gui.item.button.factory.StaticButtons;
import me.selsarel.lands.common.gui.page.base.AbstractPage;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.levels.structure.BaseLevel;

import org.jetbrains.annotations.Nullable;

public class LevelProgressPage extends AbstractPage {

    private final AbstractMemberHolder land;
    private final @Nullable BaseLevel nextLevel;
    private final List<? extends Requirement> requirements;

    public LevelProgressPage(PlayerContext context, PlayerContext parent, AbstractMemberHolder land) {
        super("level_progress", context, parent);
        // The next level and requirement list are assigned before buildPage so that they are
        // already set when the page is built.
        this.nextLevel = land.getLevel().findNext();
        // At the highest level there is no next level, so the list is empty and no requirement
        // slots are shown. Otherwise the requirements are copied, so later changes to the level's
        // list do not shift the indexes.
        this.requirements = this.nextLevel == null ? Collections.emptyList() : new ArrayList<>(nextLevel.getRequirements());
        this.land = land;

        buildPage();
    }

    @Override
    protected void load() {
        // nothing to pre load
    }

    /**
     * A null level gives an empty list. Otherwise each attribute that applies to this land adds
     * its description, wrapped at 40 characters.
     */
    private List<String> getAttributeLines(@Nullable BaseLevel level) {
        List<String> list = new ArrayList<>();

        if (level != null) {
            for (LevelAttribute attribute : level.getAttributes()) {
                if (attribute.shouldApply(land)) {
                    list.addAll(SkinHeadFactory.wrapText(attribute.getAttributeDescription(), 40));
                }
            }
        }

        return list;
    }

    @Override
    protected void addButtons() {
        // The current level is read from the land each time the supplier runs, while the
        // next-level button uses the level fixed at construction.
        StaticButtons.addItem(this, "current", null,
                new String[]{"{level}"}, () -> new String[]{land.getLevel().name}, "{attributes}", () -> getAttributeLines(land.getLevel()), null);
        StaticButtons.addItem(this, "next", null,
                new String[]{"{level}", "{object}"},
                () -> nextLevel == null ? new String[]{getLanguageConfig().getString("value.none"), land.getWarName()} : new String[]{nextLevel.name, land.getWarName()}, "{attributes}", () -> getAttributeLines(nextLevel), null);
    }

    @Override
    protected void populateItem(int slot, int index) {
        Requirement requirement = this.requirements.get(index);

        // Only a cached requirement whose value is not cached yet is loaded asynchronously. Every
        // other requirement is rendered at once.
        if (requirement instanceof CachedRequirement && !land.isRequirementCached(requirement.getName())) {
            SlotButtons.addSlotItem(this, "loading", slot, null,
                    new String[]{"{title}"}, () -> new String[]{requirement.getTitle()}, "{description}", requirement::getDescription, null);
            // The revision is captured now so the async task can tell whether the page was rebuilt
            // while it waited.
            int revision = getRevision();

            CompletableFuture.runAsync(() -> {
                // the page was rebuilt in the meantime
                if (revision != getRevision()) {
                    return;
                }

                addRequirementItem(requirement, slot);
            }, Lands.getPlugin().getDatabase().getExecutor()).exceptionally((e) -> {
                // The failure is logged with the requirement's plugin name and the requirement
                // name. Returning null completes the future normally.
                LandsLog.logError(requirement.getPlugin().getName() + " failed to retrieve value for requirement '" + requirement.getName() + "'.", e);
                return null;
            });
        } else {
            addRequirementItem(requirement, slot);
        }
    }

    private void addRequirementItem(Requirement requirement, int slot) {
        // Progress is computed once, when the item is created. The title and progress text are
        // read through the supplier.
        float progress = requirement.getProgress(this.land);

        // The "done" layout is used when the land already meets the requirement, otherwise
        // "progress" with a 50-character green and gray bar.
        SlotButtons.addSlotItem(this, requirement.matches(this.land) ? "done" : "progress", slot, null,
                new String[]{"{title}", "{bar}", "{progress}"}, () -> new String[]{requirement.getTitle(), ColorUtil.progressBar(progress,
                        50, '|', net.md_5.bungee.api.ChatColor.GREEN, net.md_5.bungee.api.ChatColor.GRAY), requirement.getProgressDisplay(land)}, "{description}", requirement::getDescription, null);
    }

    @Override
    protected int size() {
        return this.requirements.size();
    }
}
