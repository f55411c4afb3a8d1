package me.selsarel.lands.framework.gui.holder.menu;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import me.selsarel.lands.Lands;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.player.AreaFilter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A chest menu. Its buttons lie on the slots the layout gives them; entries (lands, roles,
 * flags...) fill the layout's entry slots page by page. A click runs the action of the clicked
 * button; when the action returns true the menu's data is loaded and drawn again.
 * <p>
 * Unless turned off, every menu gets the default buttons of its layout: "back" (to the menu it
 * was opened from, or closing it), "close", and "previous_page"/"next_page" when entries fill
 * more than one page.
 */
public class FlagMenu extends FlagHolder<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> implements InventoryHolder {

    /** Ticks a failure item stays on its slot before the menu is drawn again. */
    private static final long FAILURE_TICKS = 40L;

    protected Inventory inventory;
    protected final Map<Integer, FlagSettingImpl> buttons = new LinkedHashMap<>();
    private final boolean defaultButtons;
    protected int page;
    private int lastSlot = -1;
    private boolean building;
    @Nullable
    private String shownTitle;

    public FlagMenu(@NotNull String name, @NotNull AreaFilter viewer) {
        this(name, viewer, viewer, true);
    }

    public FlagMenu(@NotNull String name, @NotNull AreaFilter viewer, @Nullable AreaFilter target) {
        this(name, viewer, target, true);
    }

    public FlagMenu(@NotNull String name, @NotNull AreaFilter viewer, @Nullable AreaFilter target, boolean defaultButtons) {
        super(name, viewer, target);
        this.defaultButtons = defaultButtons;
    }

    @Override
    @NotNull
    protected AreaInfo createLayout() {
        return new AreaInfo(name, getMessages().getMenuSection(name));
    }

    @Override
    @NotNull
    public Inventory getInventory() {
        if (inventory == null) {
            createInventory();
        }

        return inventory;
    }

    private void createInventory() {
        shownTitle = getTitle();
        inventory = Bukkit.createInventory(this, layout.size, shownTitle);
    }

    /** The number of slots of the inventory. */
    public int getSize() {
        return layout.size;
    }

    /** The slot clicked last, where failure feedback without an explicit slot is shown. */
    public int getLastSlot() {
        return lastSlot;
    }

    public int getPageCount() {
        int perPage = layout.entrySlots.length;
        return perPage == 0 ? 1 : Math.max(1, (getItemCount() + perPage - 1) / perPage);
    }

    public void setPage(int page) {
        this.page = Math.max(0, Math.min(page, getPageCount() - 1));
    }

    @Override
    public void rebuild() {
        nextGeneration();
        buttons.clear();

        if (inventory == null) {
            createInventory();
        }

        inventory.clear();
        building = true;
        setPage(page);
        addButtons();

        if (defaultButtons) {
            addDefaultButtons();
        }

        int[] slots = layout.entrySlots;

        if (slots.length > 0) {
            setPage(page);
            int count = getItemCount();

            for (int i = 0; i < slots.length; i++) {
                int index = page * slots.length + i;

                if (index >= count) {
                    break;
                }

                addEntry(slots[i], index);
            }
        }

        building = false;

        for (Map.Entry<Integer, FlagSettingImpl> entry : buttons.entrySet()) {
            draw(entry.getKey(), entry.getValue());
        }
    }

    private void draw(int slot, FlagSettingImpl button) {
        if (slot >= 0 && slot < inventory.getSize()) {
            inventory.setItem(slot, button.createItem());
        }
    }

    /**
     * Adds the default buttons: back, close and the page buttons.
     */
    public void addDefaultButtons() {
        GuiItemHelper.addItem(this, "back", event -> {
            goBack();
            return false;
        });

        GuiItemHelper.addItem(this, "close", event -> {
            close();
            return false;
        });

        if (page > 0) {
            GuiItemHelper.addItem(this, "previous_page", null, new String[]{"{page}", "{pages}"},
                    () -> new String[]{String.valueOf(page), String.valueOf(getPageCount())}, null, null, event -> {
                        setPage(page - 1);
                        return true;
                    });
        }

        if (page < getPageCount() - 1) {
            GuiItemHelper.addItem(this, "next_page", null, new String[]{"{page}", "{pages}"},
                    () -> new String[]{String.valueOf(page + 2), String.valueOf(getPageCount())}, null, null, event -> {
                        setPage(page + 1);
                        return true;
                    });
        }
    }

    /**
     * Puts a button on its slots, over whatever lay there. Outside a build (e.g. when an async
     * value arrived) it is drawn at once.
     */
    public void addButton(@NotNull FlagSettingImpl button) {
        for (int slot : button.slots) {
            buttons.put(slot, button);

            if (!building && inventory != null) {
                draw(slot, button);
            }
        }
    }

    /** Shows a stack on a slot until the menu is drawn again. */
    public void setItem(int slot, @Nullable ItemStack stack) {
        getInventory().setItem(slot, stack);
    }

    @Override
    protected void show() {
        Player player = viewer.getPlayer();

        if (player == null) {
            return;
        }

        // A title with changed placeholders needs a new inventory: titles are fixed on creation.
        if (inventory == null || !getTitle().equals(shownTitle)) {
            createInventory();
            rebuild();
        }

        MenuListener.register();
        player.openInventory(inventory);
    }

    @Override
    protected void hide() {
        Player player = viewer.getPlayer();

        if (player != null && inventory != null && inventory.equals(player.getOpenInventory().getTopInventory())) {
            player.closeInventory();
        }
    }

    /**
     * Takes a click on the open inventory to the action of the clicked button. Clicks are
     * cancelled, so nothing can be taken out of the menu.
     */
    public void onClick(@NotNull InventoryClickEvent event) {
        event.setCancelled(true);

        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(inventory)) {
            return;
        }

        int slot = event.getSlot();
        FlagSettingImpl button = buttons.get(slot);

        if (button == null || !button.hasAction()) {
            return;
        }

        lastSlot = slot;
        int generation = getGeneration();

        // A click that opened another menu or closed this one leaves it as it is.
        if (button.click(event) && generation == getGeneration() && viewer.getFirstHolder() == this) {
            refresh();
        }
    }

    @Override
    public void addItem(@NotNull String key, int slot, @Nullable ItemStack icon, @Nullable String[] placeholders,
                        @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues,
                        @Nullable Callable<Boolean> action) {
        GuiItemHelper.addItem(this, key, slot, icon, placeholders, values, loreKey, loreValues,
                action == null ? null : event -> GuiItemHelper.call(action));
    }

    @Override
    public void sendFailure(@Nullable String section, @NotNull String key, int slot, @Nullable String[] placeholders,
                            @Nullable Callable<String[]> values, @Nullable String loreKey, @Nullable Callable<?> loreValues) {
        GuiFailureHelper.sendFailure(this, key, slot < 0 ? lastSlot : slot, placeholders, values, loreKey, loreValues);
    }

    /**
     * Shows a failure item on a slot for two seconds, then draws the menu again.
     */
    public void showFailure(int slot, @NotNull FlagSettingImpl failure) {
        if (slot < 0 || inventory == null || slot >= inventory.getSize()) {
            return;
        }

        inventory.setItem(slot, failure.createItem());
        int generation = getGeneration();

        Bukkit.getScheduler().runTaskLater(Lands.getPlugin(), () -> {
            if (generation == getGeneration() && viewer.getFirstHolder() == this) {
                rebuild();
            }
        }, FAILURE_TICKS);
    }

    public boolean checkAccess(@NotNull String permission, @Nullable InventoryClickEvent event) {
        if (viewer.getPlayer().hasPermission(permission)) {
            return true;
        }

        GuiFailureHelper.sendFailure(this, "failure_permission", event == null ? lastSlot : event.getSlot(),
                new String[]{"{permission}"}, () -> new String[]{permission}, null, null);
        return false;
    }
}
