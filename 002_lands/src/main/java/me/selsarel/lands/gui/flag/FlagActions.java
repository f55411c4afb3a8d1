/*
 * Static helpers shared by flag menus: a confirmation dialog guarding a global action, a no-access
 * failure message and a relations button. Callers pass state as Callables, which are evaluated
 * only when the dialog text is built or the confirmation is accepted, so the values are read fresh
 * each time.
 */
package me.selsarel.lands.gui.flag;

import java.util.concurrent.Callable;

import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.dialog.confirm.ConfirmHelper;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.gui.admin.relations.ObjectRelationsMenu;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

public class FlagActions {

    public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> void confirmGlobalAction(
            M filter, AbstractArea area, Callable<Boolean> has, Callable<Boolean> parent, Callable<Boolean> action) {
        // Holders that are not a FlagMenu get no dialog, and the action never runs.
        if (filter instanceof FlagMenu) {
            // {current} takes the message under the key wyes or wno, depending on has.
            ConfirmHelper.confirm(filter, "global-action", null, new String[]{"{current}", "{area}"}, () ->
                    new String[]{filter.getMessages().getString("w" + (has.call() ? "yes" : "no")), area.getColorName()},
                    null, null, () -> {
                        // Fails only when the flag is set here but not on the parent. For example,
                        // has true and parent false gives valid false, sends failure_global-action
                        // and skips the action; has false runs the action whatever the parent
                        // says.
                        boolean valid = parent.call() || !has.call();

                        if (!valid) {
                            MessageSender.send(filter, null, "failure_global-action", null, null, null, null);
                            return false;
                        } else {
                            return action.call();
                        }
                    });
        }
    }

    public static void denyAccess(FlagMenu filter, InventoryClickEvent event, AbstractMemberHolder holder,
                             RoleFlag flag) {
        // {object} is the holder's war name as the menu's viewer sees it, and {bypass} is the
        // permission that skips this flag.
        GuiFailureHelper.sendFailure(filter, "failure_noaccess", event,
                new String[]{"{object}", "{flag}", "{bypass}"}, () -> new String[]{holder.getWarName(filter.viewer), flag.getName(),
                        flag.getBypassPermission()}, null, null);
    }

    public static void addRelationsItem(FlagMenu menu, @NotNull
    AreaFilter filter, AbstractMemberHolder holder) {
        GuiItemHelper.addItem(menu, "relations", event -> {
            // The same filter serves as both icon filter and filter of the relations menu.
            new ObjectRelationsMenu(filter, filter, holder).open();
            return false;
        });

        // After the relations button, the holder adds its own level entry to the same menu.
        holder.addLevelMenu(menu);
    }
}
