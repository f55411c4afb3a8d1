package me.selsarel.lands.framework.gui.holder;

import java.util.concurrent.Callable;

import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.holder.Changeable;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.player.AreaFilter;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu shown to a player: an inventory menu or a Bedrock form. Its layout (title, items) comes
 * from the viewer's GUI locale under the menu's key; the subclass fills it with buttons.
 * <p>
 * The viewer is the player looking at the menu, the target the player whose data it shows (the
 * same player, unless an admin looks at someone else's). Menus opened from a menu remember it as
 * parent, which the back button and {@link #next()} lead to.
 * <p>
 * Hooks, in the order a build calls them: {@link #loadItems()}, {@link #addButtons()}, then
 * {@link #addEntry(int, int)} for each of {@link #getItemCount()} entries.
 */
public abstract class FlagHolder<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> {

    /** The menu key in the GUI locale. */
    public final String name;
    public final AreaFilter viewer;
    public final AreaFilter target;
    protected S layout;
    @Nullable
    protected FlagHolder<?, ?, ?, ?> parent;
    private int generation;
    private boolean built;

    protected FlagHolder(@NotNull String name, @NotNull AreaFilter viewer, @Nullable AreaFilter target) {
        this.name = name;
        this.viewer = viewer;
        this.target = target == null ? viewer : target;
        this.layout = createLayout();
    }

    /**
     * Reads this menu's layout from the viewer's GUI locale.
     */
    @NotNull
    protected abstract S createLayout();

    @NotNull
    public S getLayout() {
        return layout;
    }

    /**
     * The GUI texts of the viewer's locale ("enabled", "wyes", "value.none"...).
     */
    @NotNull
    public GuiLocale getMessages() {
        return GuiLocale.getLocale(viewer);
    }

    /**
     * Loads the menu's data and builds its buttons. Subclasses call it at the end of their
     * constructor, once the fields the hooks read are set.
     */
    public void init() {
        built = true;
        loadItems();
        rebuild();
    }

    public void initialize() {
        init();
    }

    // Hooks

    /** Loads the data the entries show. */
    protected void loadItems() {
    }

    /** The number of entries, listed page by page. */
    protected int getItemCount() {
        return 0;
    }

    /** Adds the fixed buttons. */
    protected void addButtons() {
    }

    /** Adds the entry of the given index at the given slot (or button position). */
    protected void addEntry(int slot, int index) {
    }

    protected void onOpen() {
    }

    protected void onClose() {
    }

    /**
     * Whether the object shown still exists. A menu whose object is gone is not opened again.
     */
    public boolean isValid() {
        return true;
    }

    // Title and placeholders

    /** Placeholders that every text of the menu may use, title included. */
    @Nullable
    public String[] getPlaceholderKeys() {
        return null;
    }

    @Nullable
    public String[] getPlaceholderValues() {
        return null;
    }

    @NotNull
    public String getTitle() {
        return applyPlaceholders(layout.title);
    }

    /**
     * Fills the menu-wide placeholders of a text and translates its colour codes.
     */
    @NotNull
    public String applyPlaceholders(@Nullable String text) {
        if (text == null) {
            return "";
        }

        String[] keys = getPlaceholderKeys();

        if (keys != null) {
            String[] values = getPlaceholderValues();

            if (values != null && values.length == keys.length) {
                text = StringUtils.replaceEach(text, keys, values);
            }
        }

        return ChatColor.translateAlternateColorCodes('&', text);
    }

    // Showing

    /**
     * Shows the menu to the viewer. The menu that was open before becomes its parent.
     */
    public void open() {
        if (!isValid()) {
            return;
        }

        if (!built) {
            init();
        }

        FlagHolder<?, ?, ?, ?> current = viewer.getFirstHolder();

        if (current != null && current != this && parent == null && !isAncestorOf(current)) {
            parent = current;
        }

        viewer.setFirstHolder(this);
        onOpen();
        show();
    }

    /** Whether this menu is the holder or one the holder goes back to. */
    public boolean isAncestorOf(FlagHolder<?, ?, ?, ?> holder) {
        for (FlagHolder<?, ?, ?, ?> h = holder; h != null; h = h.next()) {
            if (h == this) {
                return true;
            }
        }

        return false;
    }

    /** Puts the built menu in front of the viewer. */
    protected abstract void show();

    /** Takes the menu away from the viewer, if it is shown. */
    protected abstract void hide();

    public void close() {
        onClose();

        if (viewer.getFirstHolder() == this) {
            viewer.setFirstHolder(null);
        }

        hide();
    }

    /**
     * Called when the viewer closed the menu on their side.
     */
    public void onClosedByViewer() {
        onClose();

        if (viewer.getFirstHolder() == this) {
            viewer.setFirstHolder(null);
        }
    }

    /** Reloads the data and shows the menu again, e.g. after a change or a chat input. */
    public void reopen() {
        if (!isValid()) {
            goBack();
            return;
        }

        refresh();
        viewer.setFirstHolder(this);
        show();
    }

    /** Reloads the data and draws the buttons again. */
    public void refresh() {
        if (!built) {
            init();
            return;
        }

        loadItems();
        rebuild();
    }

    /** Draws the buttons again from the loaded data. */
    public abstract void rebuild();

    /** Opens the parent menu again, or closes this menu when there is none. */
    public void goBack() {
        FlagHolder<?, ?, ?, ?> back = parent;

        while (back != null && !back.isValid()) {
            back = back.parent;
        }

        if (back == null) {
            close();
        } else {
            onClose();
            back.reopen();
        }
    }

    /** The menu this one was opened from. */
    @Nullable
    public FlagHolder<?, ?, ?, ?> next() {
        return parent;
    }

    public void setParentMenu(@Nullable FlagHolder<?, ?, ?, ?> parent) {
        this.parent = parent;
    }

    /**
     * The object of this menu was deleted: the menu is closed if shown, or left out of the chain
     * of menus to go back to.
     */
    public void delete() {
        FlagHolder<?, ?, ?, ?> first = viewer.getFirstHolder();

        if (first == this) {
            goBack();
            return;
        }

        for (FlagHolder<?, ?, ?, ?> h = first; h != null; h = h.next()) {
            if (h.parent == this) {
                h.parent = this.parent;
            }
        }
    }

    /**
     * The object of this menu was replaced (see accepts): a shown menu is drawn again for it.
     */
    public void save() {
        if (viewer.getFirstHolder() == this) {
            reopen();
        }
    }

    /** Increases each time the buttons are built, so late async work can tell it is stale. */
    public int getGeneration() {
        return generation;
    }

    protected void nextGeneration() {
        generation++;
    }

    /**
     * Marks an object changed through this menu, so that it is saved.
     */
    public void markChanged(@NotNull Changeable changeable) {
        // Objects saved in batches are only marked; the others are written at once.
        if (changeable instanceof ChangeSaveable saveable) {
            saveable.setSaveChange();
        } else {
            changeable.save();
        }
    }

    // Buttons and feedback for code that works with any kind of menu

    /**
     * Adds the layout item of the key as a button; the action returns true when the menu should
     * be drawn again.
     */
    public abstract void addItem(@NotNull String key, int slot, @Nullable ItemStack icon, @Nullable String[] placeholders,
                                 @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                                 @Nullable Callable<Boolean> action);

    /**
     * Shows the layout item of the key as failure (or success) feedback: on the clicked slot of
     * an inventory, or as a message form. The section names the message group of a form.
     */
    public abstract void sendFailure(@Nullable String section, @NotNull String key, int slot, @Nullable String[] placeholders,
                                     @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues);

    /**
     * Whether the viewer has the permission; tells them the missing permission when not.
     */
    public boolean checkAccess(@NotNull String permission) {
        if (viewer.getPlayer().hasPermission(permission)) {
            return true;
        }

        sendFailure(null, "failure_permission", -1, new String[]{"{permission}"}, () -> new String[]{permission}, null, null);
        return false;
    }
}
