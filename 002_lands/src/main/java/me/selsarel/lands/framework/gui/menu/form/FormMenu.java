package me.selsarel.lands.framework.gui.menu.form;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.button.impl.form.FormButton;
import me.selsarel.lands.framework.gui.button.impl.form.FormButtons;
import me.selsarel.lands.framework.gui.dialog.bedrock.message.MessageForm;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.framework.player.AreaFilter;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.geysermc.cumulus.Form;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu shown to a Bedrock player as a form. B is the type of the form's builder, F the form.
 * The form is built from the layout and the buttons the hooks add, and sent to the player; the
 * player's answer runs the action of the chosen button.
 */
public abstract class FormMenu<B, F extends Form> extends FlagHolder<FormMenu<B, F>, FormLayout, FlagValue, FormButton> {

    protected final List<FormButton> buttons = new ArrayList<>();

    protected FormMenu(@NotNull String name, @NotNull AreaFilter viewer, @Nullable AreaFilter target) {
        super(name, viewer, target);
    }

    @Override
    @NotNull
    protected FormLayout createLayout() {
        return new FormLayout(name, getMessages().getFormSection(name));
    }

    /**
     * The text of the form: the layout's content with its placeholders filled. Null for none.
     */
    @Nullable
    protected String getContent() {
        return layout.content == null ? null : applyPlaceholders(layout.content);
    }

    @Override
    public void rebuild() {
        nextGeneration();
        buttons.clear();
        addButtons();

        int count = getItemCount();

        for (int i = 0; i < count; i++) {
            // The position of the entry's button is passed as its slot.
            addEntry(buttons.size(), i);
        }
    }

    public void addButton(@NotNull FormButton button) {
        buttons.add(button);
    }

    /** The text of a button, with its own and the form's placeholders filled. */
    @NotNull
    protected String getButtonText(@NotNull FormButton button) {
        return applyPlaceholders(button.getText());
    }

    /** Builds the form to send, answers going to {@link #onButton(int)} and {@link #onClosedByViewer()}. */
    @NotNull
    protected abstract F createForm();

    @Override
    protected void show() {
        Player player = viewer.getPlayer();

        if (player != null) {
            LandsLogger.getCore().getFormsHandler().sendForm(player, createForm());
        }
    }

    @Override
    protected void hide() {
        // A form that was sent cannot be taken back; its answer is ignored once closed.
    }

    /**
     * Handles the answer of a form on the server's main thread; answers come in on the network
     * thread.
     */
    protected void answer(@NotNull Runnable handler) {
        LandsLogger.getScheduler().runTask(handler);
    }

    /**
     * Runs the action of the chosen button; a true result shows the form again.
     */
    public void onButton(int buttonId) {
        if (viewer.getFirstHolder() != this || buttonId < 0 || buttonId >= buttons.size()) {
            return;
        }

        // A form is gone once answered; a button that opens nothing leaves the player without menu.
        viewer.setFirstHolder(null);
        int generation = getGeneration();

        boolean again = buttons.get(buttonId).click(buttonId);
        FlagHolder<?, ?, ?, ?> opened = viewer.getFirstHolder();

        // A menu the button opened goes back to this form; one it went back to stays as it is.
        if (opened != null && !opened.isAncestorOf(this) && opened.next() == null) {
            opened.setParentMenu(this);
        }

        if (again && generation == getGeneration() && opened == null) {
            reopen();
        }
    }

    @Override
    public void addItem(@NotNull String key, int slot, @Nullable ItemStack icon, @Nullable String[] placeholders,
                        @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                        @Nullable Callable<Boolean> action) {
        FormButtons.add(this, key, placeholders, values, action == null ? null : id -> GuiItemHelper.call(action));
    }

    @Override
    public void sendFailure(@Nullable String section, @NotNull String key, int slot, @Nullable String[] placeholders,
                            @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues) {
        new MessageForm(viewer, section, key, placeholders, values, null).open();
    }
}
