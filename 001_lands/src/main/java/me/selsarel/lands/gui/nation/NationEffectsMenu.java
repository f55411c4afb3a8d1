/*
 * Lets players select potion effects for a nation from all registered effects, showing unlocked
 * ones as toggles and locked ones with the level needed. loadItems stores the effects the nation's
 * level info reports as available. addEntry compares each registered effect against that set and
 * against the nation's current selection. Selection changes go straight to the nation, which is
 * marked for saving when the menu closes.
 */
package me.selsarel.lands.gui.nation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.levels.structure.NationLevel;
import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.impl.nation.NationImpl;

import org.apache.commons.lang.WordUtils;
import org.bukkit.potion.PotionEffect;

public class NationEffectsMenu extends FlagMenu {

    private final NationImpl nation;
    private Set<PotionEffect> activeEffects;

    /**
     * Field initializers run after super(...) returns but before init(), so effects and
     * effectLevels are set by the time init loads and draws entries.
     */
    private final LevelManager levelsConfig = Lands.getPlugin().getLevelsConfig();
    private final List<PotionEffect> effects = levelsConfig.registeredEffects;
    private final Map<PotionEffect, NationLevel> effectLevels = levelsConfig.effectNationLevels;

    public NationEffectsMenu(AreaFilter landPlayer1, AreaFilter landPlayer2, NationImpl nation) {
        super("nation_effects", landPlayer1, landPlayer2);
        this.nation = nation;

        init();
    }

    @Override
    protected void loadItems() {
        // The set of effects the nation has unlocked, taken from getLevelInfo2().getAllEffects().
        // The selected effects are read separately from nation.getEffects().
        this.activeEffects = nation.getLevelInfo2().getAllEffects();
    }

    /**
     * Turns the type name into words and adds a Roman numeral only above amplifier 0. For example,
     * SPEED with amplifier 1 gives "Speed II", and FIRE_RESISTANCE with amplifier 0 gives "Fire
     * Resistance".
     */
    public static String describeEffect(PotionEffect potion) {
        int amplifier = potion.getAmplifier();
        return WordUtils.capitalizeFully(potion.getType().getName().replace("_", " ")) + (amplifier == 0 ? "" : " " + ConfigUtil.toRoman(amplifier + 1));
    }

    @Override
    protected int getItemCount() {
        return effects.size();
    }

    @Override
    protected void addButtons() {}

    @Override
    protected void addEntry(int slot, int id) {
        PotionEffect effect = effects.get(id);
        // An unlocked effect uses object_active when it is selected and object when it is not.
        // {active} shows the wyes or wno message.
        if (activeEffects.contains(effect)) {
            boolean contains = nation.getEffects().contains(effect);
            GuiItemHelper.addItem(this, contains ? "object_active" : "object", slot, null, new String[]{"{effect}", "{active}"}, () -> {
                return new String[]{describeEffect(effect), getMessages().getString("w" + (contains ? "yes" : "no"))};
            }, null, null, event -> {
                // The click re-reads the effect by index from the levels config and checks again
                // that it is unlocked. If not, failure_locked names the required level.
                PotionEffect effect1 = Lands.getPlugin().getLevelsConfig().registeredEffects.get(id);

                if (!activeEffects.contains(effect1)) {
                    GuiFailureHelper.sendFailure(this, "failure_locked", slot, new String[]{"{level}"}, () -> {
                        return new String[]{Lands.getPlugin().getLevelsConfig().effectNationLevels.get(effect1).getName()};
                    }, null, null);
                    return false;
                }

                if (nation.getEffects().contains(effect1)) {
                    // Clicking an effect that is already selected removes it, with no limit check.
                    this.nation.removeEffects(Collections.singleton(effect1));
                } else {
                    int max = nation.getEffectsAmount();
                    // Adding is refused once the selection reaches getEffectsAmount. For example,
                    // with a maximum of 2 and two effects selected, a third click sends
                    // failure_max with {max} set to 2.
                    if (nation.getEffects().size() >= max) {
                        GuiFailureHelper.sendFailure(this, "failure_max", slot, new String[]{"{max}"}, () -> {
                            return new String[]{String.valueOf(max)};
                        }, null, null);
                        return false;
                    } else {
                        this.nation.addEffect(effect1);
                    }
                }

                refresh();
                return true;
            });
        } else {
            // A locked effect gets no click handler. It only shows the name of the level that
            // unlocks it, from effectLevels.
            GuiItemHelper.addItem(this, "object_locked", slot, null, new String[]{"{effect}", "{level}"}, () -> {
                return new String[]{describeEffect(effect), effectLevels.get(effect).getName()};
            }, null, null, null);
        }
    }

    @Override
    protected void onClose() {
        nation.setSaveChange();
    }
}
