/*
 * Builds a Cumulus custom form. createForm starts a builder titled by getTitle and lets the
 * subclass add components. It then installs a handler that passes each reply through answer; only
 * a correct reply while this menu is still the viewer's first holder reaches onResponse, and any
 * other reply is handled as the viewer closing it.
 */
package me.selsarel.lands.bedrock.form.type.base;

import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.framework.player.AreaFilter;

import org.geysermc.cumulus.CustomForm;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A form of input components (dropdowns...). The subclass adds them to {@link #formBuilder} and
 * reads the answer in {@link #onResponse(CustomFormResponse)}.
 */
public abstract class CustomFormBase extends FormMenu<CustomForm.Builder, CustomForm> {

    /** The form being built, for {@link #addComponents()}. */
    protected CustomForm.Builder formBuilder;

    protected CustomFormBase(@NotNull String name, @NotNull AreaFilter viewer, @Nullable AreaFilter target) {
        super(name, viewer, target);
    }

    protected abstract void addComponents();

    protected abstract void onResponse(CustomFormResponse response);

    @Override
    @NotNull
    protected CustomForm createForm() {
        // Assigned before addComponents runs, because subclasses add their components to this
        // field.
        formBuilder = CustomForm.builder().title(getTitle());
        addComponents();

        formBuilder.responseHandler((form, data) -> answer(() -> {
            CustomFormResponse response = form.parseResponse(data);

            if (response.isCorrect() && viewer.getFirstHolder() == this) {
                // Cleared before onResponse, so a holder that onResponse sets is not cleared
                // afterwards.
                viewer.setFirstHolder(null);
                onResponse(response);
            } else {
                onClosedByViewer();
            }
        }));

        return formBuilder.build();
    }
}
