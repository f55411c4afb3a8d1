// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.util.FormBuilder): what
// the builders of every form type share: the title and the response handler.
package org.geysermc.cumulus.util;

import java.util.function.BiConsumer;

import org.geysermc.cumulus.Form;
import org.jetbrains.annotations.NotNull;

public abstract class FormBuilder<T extends FormBuilder<T, F>, F extends Form> {

    protected String title = "";
    private BiConsumer<F, String> responseHandler;

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T title(@NotNull String title) {
        this.title = title;
        return self();
    }

    /** The handler gets the form and the player's raw answer. */
    public T responseHandler(@NotNull BiConsumer<F, String> responseHandler) {
        this.responseHandler = responseHandler;
        return self();
    }

    @NotNull
    public F build() {
        F form = buildForm();
        BiConsumer<F, String> handler = responseHandler;

        if (handler != null) {
            form.setResponseHandler(data -> handler.accept(form, data));
        }

        return form;
    }

    /** Makes the form itself; build() then gives it the response handler. */
    @NotNull
    protected abstract F buildForm();
}
