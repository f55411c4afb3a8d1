package me.selsarel.lands.gui.menus.area.view.flags;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.core.menu.holder.FlagHolder;
import me.selsarel.lands.core.menu.holder.ListPage;
import me.selsarel.lands.core.menu.holder.area.AreaFlagHolder;
import me.selsarel.lands.core.menu.item.builder.FlagValueList;
import me.selsarel.lands.core.menu.model.Messages;
import me.selsarel.lands.core.menu.model.player.PlayerStorage;
import me.selsarel.lands.core.menu.model.state.FlagState;
import me.selsarel.lands.core.menu.model.state.storage.FlagTitles;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.core.util.message.MessageSender;
import me.selsarel.lands.gui.common.area.AreaPage;
import me.selsarel.lands.gui.forms.flag.FlagToggleForm;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Backs a page of all natural flags marked for display, sorted by name. Each entry shows the
 * flag's state and toggles it on click.
 */
public class FlagList<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagValueList<V>> extends ListPage<M, S, V, T> implements AreaPage {
    public AbstractArea area;
    private List<NaturalFlag> flags;

    @Override
    @NotNull
    public String getTitle() {
        return StringUtils.replace(holder.getConfig().title, "{area}", area.getColorName());
    }

    public FlagList(M holder) {
        super(holder);
    }

    /**
     * Checks the toggle permission first, then SETTING_EDIT_LAND access. Either failure sends its
     * own message and returns false without changing the flag. On success the holder is rebound to
     * the area.
     */
    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagValueList<V>> boolean toggleFlag(M holder, AbstractArea area, NaturalFlag flag) {
        if (!holder.landPlayer.getPlayer().hasPermission(flag.getTogglePermission())) {
            MessageSender.send(holder, "role.flag", "failure_permission",
                    new String[]{"{permission}"}, () -> new String[]{flag.getTogglePermission()},
                    null, null);
            return false;
        }

        if (!area.hasFlagAccess((LandPlayerBase) holder.landPlayer, Flags.SETTING_EDIT_LAND, false)) {
            MessageSender.send(holder, null, "failure_access",
                    new String[]{"{setting}"}, () -> new String[]{Flags.SETTING_EDIT_LAND.toString()},
                    null, null);
            return false;
        }

        area.toggleFlag(flag, true);

        holder.setArea(area);
        return true;
    }

    @Override
    public void createItem(int slot, int index) {
        final NaturalFlag flag = flags.get(index);
        final String title;

        if (holder instanceof AreaFlagHolder) {
            // Area flag holders may carry per-player title overrides keyed "flag.<name>.title".
            // For a flag named "pvp" the key is "flag.pvp.title". Without an override, the display
            // name is used.
            final FlagTitles titles = (FlagTitles) PlayerStorage.forPlayer(holder.landPlayer).getStorage("flag_state");
            final String path = "flag." + flag.getName() + ".title";

            title = titles.has(path) ? titles.get(path) : flag.getDisplayName();
        } else {
            title = flag.getDisplayName();
        }

        final String[] placeholders;
        final boolean spawners;

        // MONSTER_SPAWN gets an extra {spawners} placeholder. The value array built below must
        // keep this same order and length.
        if (flag == Flags.MONSTER_SPAWN) {
            spawners = true;
            placeholders = new String[]{"{flag}", "{enabled}", "{unlocked}", "{spawners}"};
        } else {
            spawners = false;
            placeholders = new String[]{"{flag}", "{enabled}", "{unlocked}"};
        }

        // Uses a config entry named after the flag if one exists. Otherwise it falls back to the
        // shared "general_<target>" entry.
        MessageSender.createItem(holder, holder.getConfig().hasFlag(flag.getName()) ? flag.getName() : "general_" + flag.getTarget().toString(), slot, flag.getIcon(), placeholders,
                () -> {
                    Messages messages = holder.getMessages();

                    // Evaluated at render time, so enabled state and permission reflect the moment
                    // of display.
                    final String[] values = new String[]{title, messages.getString(area.hasNaturalFlag(flag) ? "enabled" : "disabled"),
                            messages.getString("w" + (holder.landPlayer.getPlayer().hasPermission(flag.getTogglePermission()) ? "yes" : "no"))};

                    if (spawners) {
                        return (String[]) ArrayUtils.addAll(values, new String[]{messages.getString("w" + (LandsConfig.getInstance().isMonsterSpawnersFlagged() ? "yes" : "no"))});
                    }

                    return values;
                }, "{desc}", flag::getDescription,
                () -> {
                    // Area flag holders open a confirmation form and return false. Other holders
                    // toggle the flag immediately.
                    if (holder instanceof AreaFlagHolder) {
                        new FlagToggleForm(holder.landPlayer, holder.sender, flag, area).open();
                        return false;
                    } else {
                        return toggleFlag(holder, area, flag);
                    }
                });
    }

    @Override
    public int getSize() {
        return flags.size();
    }

    @Override
    public void refresh() {
        // Sorting by name keeps slot order stable across refreshes. Flags not marked for display
        // are skipped.
        this.flags = Lands.getPlugin().getFlagRegistry().getNaturalFlags().stream().filter(Flag::isDisplay).sorted(Comparator.comparing(Flag::getName)).collect(Collectors.toList());
    }

    @Override
    public void prepare() {

    }

    @Override
    public boolean setArea(@NotNull AbstractArea newArea) {
        this.area = newArea;
        return true;
    }

    @NotNull
    public AbstractArea getArea() {
        return area;
    }

    @Override
    @NotNull
    public Object getTarget() {
        return getArea();
    }
}
