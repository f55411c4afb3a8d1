package me.selsarel.lands.framework.message.sender;

import java.util.concurrent.Callable;

import me.selsarel.lands.framework.gui.holder.FlagHolder;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Buttons and feedback for code that serves every kind of menu: an inventory menu gets a button on
 * the slots of the layout item, a Bedrock form a button in its list.
 */
public final class MessageSender {

    private MessageSender() {
    }

    /**
     * Adds the layout item of the key as a button. The action returns true when the menu should
     * be drawn again.
     */
    public static void addItem(@NotNull FlagHolder<?, ?, ?, ?> holder, @NotNull String key, @Nullable ItemStack icon, @Nullable String[] placeholders,
                               @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                               @Nullable Callable<Boolean> action) {
        holder.addItem(key, -1, icon, placeholders, values, loreKey, loreValues, action);
    }

    /**
     * Adds the layout item of the key at a slot (the position of an entry).
     */
    public static void addItem(@NotNull FlagHolder<?, ?, ?, ?> holder, @NotNull String key, int slot, @Nullable ItemStack icon, @Nullable String[] placeholders,
                               @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                               @Nullable Callable<Boolean> action) {
        holder.addItem(key, slot, icon, placeholders, values, loreKey, loreValues, action);
    }

    /**
     * Shows the feedback of the key (e.g. a failure): on the clicked slot of an inventory menu, or
     * as a message form of the section.
     */
    public static void send(@NotNull FlagHolder<?, ?, ?, ?> holder, @Nullable String section, @NotNull String key, @Nullable String[] placeholders,
                            @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues) {
        holder.sendFailure(section, key, -1, placeholders, values, loreKey, loreValues);
    }
}
