/*
 * Supplies flag entries for any holder menu. loadItems takes a sorted snapshot of the displayable
 * natural flags. getItemCount reports its size, and addEntry renders the flag at a given index
 * into a slot. Each entry shows the flag's title, whether the bound area has it enabled and
 * whether the viewer may toggle it. For monster spawning it also shows whether spawners are
 * flagged in the config. A click either opens a state form or goes through toggleFlag, which
 * checks permission and land access before changing the area. accepts must bind an area before the
 * title or any entry is rendered, because both read it.
 */
package me.selsarel.lands.gui.menus.area.view.flags;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.area.FlagStateForm;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class FlagList<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> implements AreaHolder {
    public AbstractArea area;
    /**
     * Stays null until loadItems runs. getItemCount and addEntry both read it.
     */
    private List<NaturalFlag> flags;

    @Override
    @NotNull
    public String getTitle() {
        // A title such as "Settings {area}" becomes "Settings " followed by the area's colored
        // name.
        return StringUtils.replace(super.getTitle(), "{area}", area.getColorName());
    }

    public FlagList(M holder) {
        super(holder);
    }

    /**
     * Returns true only when the flag was actually toggled. Each failed check sends its own
     * message and returns false without touching the area.
     */
    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean toggleFlag(M holder, AbstractArea area, NaturalFlag flag) {
        // The permission check comes first, so a viewer lacking the toggle node gets the
        // permission message even if they also lack land access.
        if (!holder.viewer.getPlayer().hasPermission(flag.getTogglePermission())) {
            MessageSender.send(holder, "role.flag", "failure_permission",
                    new String[]{"{permission}"}, () -> new String[]{flag.getTogglePermission()},
                    null, null);
            return false;
        }

        // Access is checked against the SETTING_EDIT_LAND flag for the viewer, who must be a
        // LandPlayerBase for this cast to succeed.
        if (!area.hasFlagAccess((LandPlayerBase) holder.viewer, Flags.SETTING_EDIT_LAND, false)) {
            MessageSender.send(holder, null, "failure_access",
                    new String[]{"{setting}"}, () -> new String[]{Flags.SETTING_EDIT_LAND.toString()},
                    null, null);
            return false;
        }

        area.toggleFlag(flag, true);

        // Runs only after a successful toggle, so the holder learns of the change exactly when the
        // area was modified.
        holder.markChanged(area);
        return true;
    }

    @Override
    public void addEntry(int slot, int index) {
        final NaturalFlag flag = flags.get(index);
        final String title;

        if (holder instanceof FormMenu) {
            // Forms may take the title from the "flag_state" layout, keyed "flag.<name>.title".
            // For a flag named "pvp" the key is "flag.pvp.title". Without an override, the display
            // name is used.
            final FormLayout titles = new FormLayout("flag_state", holder.getMessages().getFormSection("flag_state"));
            final String path = "flag." + flag.getName() + ".title";

            title = titles.hasText(path) ? titles.getText(path) : flag.getDisplayName();
        } else {
            title = flag.getDisplayName();
        }

        final String[] placeholders;
        final boolean spawners;

        // Only monster spawning gets the fourth "{spawners}" placeholder. The value supplier below
        // appends a matching fourth value, keeping both arrays the same length.
        if (flag == Flags.MONSTER_SPAWN) {
            spawners = true;
            placeholders = new String[]{"{flag}", "{enabled}", "{unlocked}", "{spawners}"};
        } else {
            spawners = false;
            placeholders = new String[]{"{flag}", "{enabled}", "{unlocked}"};
        }

        // The layout item named after the flag wins when the layout defines one. Otherwise the
        // shared "general_" plus target item is used, so flags without their own layout entry
        // still render.
        MessageSender.addItem(holder, holder.getLayout().hasItem(flag.getName()) ? flag.getName() : "general_" + flag.getTarget().toString(), slot, flag.getIcon(), placeholders,
                () -> {
                    GuiLocale messages = holder.getMessages();

                    // Values are computed inside the supplier when the item is drawn, so they
                    // reflect the area's current flag and the viewer's current permissions. The
                    // permission answer uses the message key "wyes" or "wno".
                    final String[] values = new String[]{title, messages.getString(area.hasNaturalFlag(flag) ? "enabled" : "disabled"),
                            messages.getString("w" + (holder.viewer.getPlayer().hasPermission(flag.getTogglePermission()) ? "yes" : "no"))};

                    if (spawners) {
                        // Adds the spawner config answer, again as "wyes" or "wno", as the fourth
                        // value.
                        return (String[]) ArrayUtils.addAll(values, new String[]{messages.getString("w" + (LandsConfig.getInstance().isMonsterSpawnersFlagged() ? "yes" : "no"))});
                    }

                    return values;
                }, "{desc}", flag::getDescription,
                () -> {
                    // Forms open the flag's state form and return false. Other holders
                    // toggle the flag immediately.
                    if (holder instanceof FormMenu) {
                        new FlagStateForm(holder.viewer, holder.target, flag, area).open();
                        return false;
                    } else {
                        return toggleFlag(holder, area, flag);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return flags.size();
    }

    @Override
    public void loadItems() {
        // Hidden flags are dropped, and sorting by name means index 0 is the alphabetically first
        // displayable flag. The snapshot is replaced on every load.
        this.flags = Lands.getPlugin().getFlagRegistry().getNaturalFlags().stream().filter(Flag::isDisplay).sorted(Comparator.comparing(Flag::getName)).collect(Collectors.toList());
    }

    @Override
    public void addButtons() {

    }

    @Override
    public boolean accepts(@NotNull AbstractArea newArea) {
        // Only the area changes. The flag snapshot does not depend on the area, so it stays valid.
        this.area = newArea;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    @NotNull
    public AbstractArea getOwner() {
        return getArea();
    }
}
