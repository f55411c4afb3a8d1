/*
 * Builds a Bedrock simple form from the menu's title, content and buttons list, in list order, and
 * routes the player's answer back into the menu. The handler passes the work to answer, so it runs
 * on the main thread. A valid answer goes to onButton with the clicked index, which is the
 * button's position in buttons; any other answer counts as the viewer closing the form.
 */
package me.selsarel.lands.framework.gui.menu.form;

import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.player.AreaFilter;

import org.geysermc.cumulus.SimpleForm;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A form with a text and a list of buttons: the fixed buttons of {@link #addButtons()}, then one
 * button per entry.
 */
public abstract class SimpleFormMenu extends FormMenu<SimpleForm.Builder, SimpleForm> {

    protected SimpleFormMenu(@NotNull String name, @NotNull AreaFilter viewer) {
        // The viewer is also the target.
        super(name, viewer, viewer);
    }

    protected SimpleFormMenu(@NotNull String name, @NotNull AreaFilter viewer, @Nullable AreaFilter target) {
        super(name, viewer, target);
    }

    @Override
    @NotNull
    protected SimpleForm createForm() {
        SimpleForm.Builder builder = SimpleForm.builder().title(getTitle());
        String content = getContent();

        if (content != null) {
            builder.content(content);
        }

        for (FormButton button : buttons) {
            String image = button.config.image;

            if (image == null) {
                builder.button(getButtonText(button));
            } else {
                // An image starting with "http" is sent as a URL; any other string is sent as a
                // path.
                builder.button(getButtonText(button), image.startsWith("http") ? FormImage.Type.URL : FormImage.Type.PATH, image);
            }
        }

        builder.responseHandler((form, data) -> answer(() -> {
            SimpleFormResponse response = form.parseResponse(data);

            if (response.isCorrect()) {
                onButton(response.getClickedButtonId());
            } else {
                onClosedByViewer();
            }
        }));

        return builder.build();
    }
}
