package me.selsarel.lands.framework.gui.button.impl.form;

import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button of a Bedrock form. Its action gets the index of the clicked button and returns true
 * when the form should be shown again.
 */
public class FormButton extends FlagSetting<FlagValue> {

    @Nullable
    private final IntPredicate action;

    public FormButton(@NotNull FlagValue config, @Nullable String[] placeholders, @Nullable Callable<String[]> values,
                      @Nullable IntPredicate action) {
        super(config, placeholders, values, null, null);
        this.action = action;
    }

    public boolean hasAction() {
        return action != null;
    }

    public boolean click(int buttonId) {
        return action != null && action.test(buttonId);
    }
}
