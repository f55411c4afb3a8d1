package me.selsarel.lands.ui.land.settings;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.framework.gui.GuiUtil;
import me.selsarel.lands.framework.gui.config.menu.impl.AreaInfo;
import me.selsarel.lands.framework.gui.item.types.setting.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.types.setting.GuiItemHelper;
import me.selsarel.lands.framework.gui.menu.impl.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.framework.util.TextLimit;
import me.selsarel.lands.framework.util.TextValidator;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.gui.flag.FlagActions;
import me.selsarel.lands.handler.land.RenameHandler;
import me.selsarel.lands.impl.model.holder.MemberHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.Category;
import me.selsarel.lands.impl.model.land.base.LandImpl;
import me.selsarel.lands.impl.model.player.local.LandPlayerImpl;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class LandVariousMenu extends FlagMenu implements LandHolder {
    LandImpl land;

    public LandVariousMenu(AreaFilter holder, AreaFilter player, LandImpl land) {
        super("land_various", holder, player);
        setLand(land);
        init();
    }

    /**
     * Static so any MemberHolder's settings menu can share the icon item.
     */
    public static void setupIcon(MemberHolder holder, FlagMenu menu) {
        GuiItemHelper.addItem(menu, "icon", holder.getIcon(), null, null, null, null, event -> {
            if (checkEditPermission(holder, menu, (LandPlayerImpl) menu.viewer, event)) {
                // dropping the item resets the icon
                if (event.getClick() == ClickType.DROP) {
                    // Resetting to null and then reading getIcon() back shows whatever icon the
                    // holder now reports, not an empty slot.
                    holder.setIcon((ItemStack) null);
                    menu.setItem(event.getSlot(), holder.getIcon());
                } else {
                    ItemStack cursor = event.getCursor();

                    if (cursor != null && !cursor.getType().isAir()) {
                        // Player heads are rebuilt from their skull data; other items are cloned
                        // so the stored icon is not the cursor stack itself.
                        ItemStack stack = ItemUtil.normalize(cursor.getType() == Material.PLAYER_HEAD ? GuiUtil.createSkull(GuiUtil.readSkull(cursor)) : cursor.clone());
                        holder.setIcon(stack);
                        menu.setItem(event.getSlot(), stack);
                        menu.saveChange(holder);
                    } else {
                        GuiFailureHelper.sendFailure(menu, "failure_no-item", event);
                    }
                }
            }

            // Every path returns false, including successful edits.
            return false;
        });
    }

    public static void setupCategory(LandImpl land, @NotNull FlagMenu menu) {
        Category category = Lands.getPlugin().getCategoryConfig().getCategory("members");

        String[] placeholders = new String[]{"{category}"};
        // Both the item key and the placeholder list depend on whether a "members" category
        // exists. With it, {category} and {looking} are filled from the current and members
        // category names; without it, only {category} is filled.
        GuiItemHelper.addItem(menu, "category" + (category == null ? "" : "_members"), null, category == null ? placeholders : (String[]) ArrayUtils.addAll(placeholders, new String[]{"{looking}"}), () -> {
            Category category1 = land.getCategoryOrNull();
            // A land with no category shows the "value.none" message.
            String[] values = new String[]{category1 == null ? menu.viewer.getMessages().getString("value.none") : category1.getName()};
            return category == null ? values : (String[]) ArrayUtils.addAll(values, new String[]{category.getName()});
        }, "{description}", () -> {
            Category category1 = land.getCategoryOrNull();
            return category1 == null ? null : category1.getDescription();
        }, event -> {
            if (!checkEditPermission(land, menu, (LandPlayerImpl) menu.viewer, event)) {
                return false;
            }

            // Each click moves the land to the next category the config returns after its current
            // one.
            land.setCategory(Lands.getPlugin().getCategoryConfig().next(land.getCategoryOrNull()));
            menu.saveChange(land);
            return true;
        });
    }

    /**
     * Sends the denial through FlagActions and returns false when the player lacks
     * SETTING_EDIT_VARIOUS for the holder.
     */
    public static boolean checkEditPermission(MemberHolder holder, FlagMenu menu, LandPlayerImpl player, InventoryClickEvent event) {
        if (!holder.hasRoleFlag2(player, Flags.SETTING_EDIT_VARIOUS, false)) {
            FlagActions.denyAccess(menu, event, holder, Flags.SETTING_EDIT_VARIOUS);
            return false;
        }

        return true;
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return StringUtils.replace(((AreaInfo) info).title, "{land}", land.getColorName());
    }

    @Override
    public void onInventoryClick(@NotNull InventoryClickEvent event) {
        // clicks outside of this menu's inventory are allowed
        if (!event.getInventory().equals(event.getClickedInventory())) {
            event.setCancelled(false);
        } else {
            super.onInventoryClick(event);
        }
    }

    @Override
    public boolean setLand(@NotNull LandImpl land) {
        // Any land is accepted, so this always reports success.
        this.land = land;

        return true;
    }

    @NotNull
    public LandImpl getLand() {
        return land;
    }

    @Override
    public boolean isAvailable() {
        // The menu stays available only while its land exists.
        return land.exists();
    }

    @Override
    protected void populate() {
        // {show} reads the "wno" language key when TITLE_HIDE is set and "wyes" otherwise; {title}
        // is cut to 50 characters.
        GuiItemHelper.addItem(this, "title", null, new String[]{"{show}"}, () -> new String[]{getLanguage().getString("w" + (land.defaultArea().hasNaturalFlag(Flags.TITLE_HIDE) ? "no" : "yes"))}, "{title}", () -> GuiUtil.shorten(land.getTitleMessage((LandPlayer) viewer), 50), event -> {
            if (!checkEditPermission(land, this, (LandPlayerImpl) viewer, event)) {
                return false;
            }

            // right click toggles the title visibility, any other click edits the title text
            if (event.getClick() != ClickType.RIGHT) {
                viewer.openInput(new TextInput(viewer) {
                    @Override
                    @NotNull
                    public String format(@NotNull String title, boolean save) {
                        return title;
                    }

                    @Override
                    protected CompletableFuture<Boolean> handle(@NotNull String title, boolean save) {
                        // Invalid text completes with false and leaves the title unchanged.
                        if (TextValidator.validate(title, true, true, TextLimit.DEFAULT, TextLimit.DEFAULT, true, true).isInvalid(player)) {
                            return CompletableFuture.completedFuture(false);
                        }

                        land.setTitleMessage(title);
                        LandVariousMenu.this.saveChange(land);
                        return CompletableFuture.completedFuture(true);
                    }
                });

                // Opening the input returns false; only the visibility toggle below returns true.
                return false;
            }

            AbstractArea area = land.defaultArea();
            // Visibility is a natural flag on the default area, so the area is saved rather than
            // the land.
            area.toggleNaturalFlag(Flags.TITLE_HIDE);
            saveChange(area);
            return true;
        });

        GuiItemHelper.addItem(this, "name", null, new String[]{"{name}"}, () -> new String[]{land.getColorName()}, null, null, event -> {
            if (checkEditPermission(land, this, (LandPlayerImpl) viewer, event)) {
                viewer.openInput(new TextInput(viewer) {
                    @Override
                    @NotNull
                    public String format(@NotNull String name, boolean save) {
                        return name;
                    }

                    @Override
                    protected CompletableFuture<Boolean> handle(@NotNull String name, boolean save) {
                        // The land is saved and published only after a successful rename; a failed
                        // rename saves nothing.
                        if (RenameHandler.rename((LandPlayerImpl) player, land, name)) {
                            land.saveAndPublishToRedis();
                            return CompletableFuture.completedFuture(true);
                        } else {
                            return CompletableFuture.completedFuture(false);
                        }
                    }
                });
            }

            return false;
        });

        setupCategory(land, this);
        setupIcon(land, this);
    }

    @Override
    @NotNull
    public Object getOwner() {
        return getLand();
    }
}
