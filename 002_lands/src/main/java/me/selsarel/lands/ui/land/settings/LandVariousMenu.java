/*
 * A chest menu for editing a claimed land's miscellaneous settings: its title text and title
 * visibility, its name, its category and its icon. The constructor stores the land through accepts
 * before init runs, so the land is already set when getTitle, isValid and addButtons read it. Each
 * button handler first calls checkEditPermission, which denies access when the viewer lacks the
 * SETTING_EDIT_VARIOUS role flag. Successful edits call markChanged on the land or its default
 * area. The static setupIcon and setupCategory helpers take any menu and holder, so other menus
 * can add the same buttons.
 */
package me.selsarel.lands.ui.land.settings;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.bedrock.sync.land.LandClaimant;
import me.selsarel.lands.gui.flag.FlagActions;
import me.selsarel.lands.command.land.RenameCommand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class LandVariousMenu extends FlagMenu implements LandClaimant {
    /**
     * The land being edited, assigned by accepts and read by every button, the title and the
     * validity check.
     */
    ClaimedLand land;

    public LandVariousMenu(AreaFilter holder, AreaFilter player, ClaimedLand land) {
        super("land_various", holder, player);
        accepts(land);
        init();
    }

    /**
     * Adds an "icon" button that shows the holder's current icon; its handler returns false on
     * every path, unlike the category handler, which returns true after a change.
     */
    public static void setupIcon(AbstractMemberHolder holder, FlagMenu menu) {
        GuiItemHelper.addItem(menu, "icon", holder.getIcon(), null, null, null, null, event -> {
            if (checkEditPermission(holder, menu, (LandPlayerBase) menu.viewer, event)) {
                // dropping the item resets the icon
                if (event.getClick() == ClickType.DROP) {
                    // The slot is refilled from getIcon after the reset, so it shows whatever the
                    // holder now reports rather than a fixed item.
                    holder.setIcon((ItemStack) null);
                    menu.setItem(event.getSlot(), holder.getIcon());
                } else {
                    ItemStack cursor = event.getCursor();

                    if (cursor != null && !cursor.getType().isAir()) {
                        // A player head is rebuilt from its skull value through createSkull, and
                        // any other item is cloned so the holder never shares the cursor's stack;
                        // both results go through ItemUtil.normalize.
                        ItemStack stack = ItemUtil.normalize(cursor.getType() == Material.PLAYER_HEAD ? ItemFactory.createSkull(ItemFactory.getSkullValue(cursor)) : cursor.clone());
                        holder.setIcon(stack);
                        menu.setItem(event.getSlot(), stack);
                        menu.markChanged(holder);
                    } else {
                        GuiFailureHelper.sendFailure(menu, "failure_no-item", event);
                    }
                }
            }

            return false;
        });
    }

    public static void setupCategory(ClaimedLand land, @NotNull FlagMenu menu) {
        // If a "members" category is configured, the button key becomes "category_members" and a
        // {looking} placeholder is added; for example, with it present the placeholders are
        // {category} and {looking}, filled with the land's category name (or "value.none") and the
        // members category's name.
        LandCategoryData category = Lands.getPlugin().getCategoryConfig().getCategory("members");

        String[] placeholders = new String[]{"{category}"};
        GuiItemHelper.addItem(menu, "category" + (category == null ? "" : "_members"), null, category == null ? placeholders : (String[]) ArrayUtils.addAll(placeholders, new String[]{"{looking}"}), () -> {
            // The land's category is looked up again each time the supplier runs, so the text
            // follows category changes made by clicks.
            LandCategoryData category1 = land.getCategoryOrNull();
            String[] values = new String[]{category1 == null ? menu.getMessages().getString("value.none") : category1.getName()};
            return category == null ? values : (String[]) ArrayUtils.addAll(values, new String[]{category.getName()});
        }, "{description}", () -> {
            LandCategoryData category1 = land.getCategoryOrNull();
            return category1 == null ? null : category1.getDescription();
        }, event -> {
            if (!checkEditPermission(land, menu, (LandPlayerBase) menu.viewer, event)) {
                return false;
            }

            // Each permitted click moves the land to the next category in the config, starting
            // from its current one, which may be null.
            land.setCategory(Lands.getPlugin().getCategoryConfig().getNextCategory(land.getCategoryOrNull()));
            menu.markChanged(land);
            return true;
        });
    }

    public static boolean checkEditPermission(AbstractMemberHolder holder, FlagMenu menu, LandPlayerBase player, InventoryClickEvent event) {
        if (!holder.hasRoleFlag2(player, Flags.SETTING_EDIT_VARIOUS, false)) {
            FlagActions.denyAccess(menu, event, holder, Flags.SETTING_EDIT_VARIOUS);
            return false;
        }

        return true;
    }

    @Override
    @NotNull
    public String getTitle() {
        // The {land} placeholder in the configured title is replaced with the land's colored name.
        return StringUtils.replace(super.getTitle(), "{land}", land.getColorName());
    }

    @Override
    public void onClick(@NotNull InventoryClickEvent event) {
        // clicks outside of this menu's inventory are allowed, but for shift-clicks and
        // collect-to-cursor clicks, which would move items into or out of this menu
        if (!event.getInventory().equals(event.getClickedInventory())) {
            // Passing false here also clears any earlier cancellation for other clicks outside the
            // menu.
            event.setCancelled(event.isShiftClick() || event.getAction() == InventoryAction.COLLECT_TO_CURSOR);
        } else {
            super.onClick(event);
        }
    }

    @Override
    public boolean accepts(@NotNull ClaimedLand land) {
        // Any land is accepted, so this always returns true.
        this.land = land;

        return true;
    }

    @NotNull
    public ClaimedLand getLand() {
        return land;
    }

    @Override
    public boolean isValid() {
        // The menu stays valid only while the land exists.
        return land.exists();
    }

    @Override
    protected void addButtons() {
        // {show} reads the "wno" language key when TITLE_HIDE is set and "wyes" otherwise; {title}
        // is wrapped at 50 characters.
        GuiItemHelper.addItem(this, "title", null, new String[]{"{show}"}, () -> new String[]{getMessages().getString("w" + (land.defaultArea().hasNaturalFlag(Flags.TITLE_HIDE) ? "no" : "yes"))}, "{title}", () -> ItemFactory.splitLore(land.getTitleMessage((LandPlayer) viewer), 50), event -> {
            if (!checkEditPermission(land, this, (LandPlayerBase) viewer, event)) {
                return false;
            }

            // right click toggles the title visibility, any other click edits the title text
            if (event.getClick() != ClickType.RIGHT) {
                // Any click other than a right click opens a text prompt; the handler then returns
                // false, since the title only changes later, when onInput accepts the text.
                viewer.openInput(new TextInput(viewer) {
                    @Override
                    @NotNull
                    public String format(@NotNull String title, boolean save) {
                        return title;
                    }

                    @Override
                    protected CompletableFuture<Boolean> onInput(@NotNull String title, boolean save) {
                        // The title must pass validateName within MAX_TITLE_LENGTH; if it fails,
                        // the future completes with false and the title is left unchanged.
                        if (ConfigUtil.validateName(title, true, true, NameRules.MAX_TITLE_LENGTH, NameRules.MAX_TITLE_LENGTH, true, true).failed(player)) {
                            return CompletableFuture.completedFuture(false);
                        }

                        land.setTitleMessage(title);
                        // The outer instance is named here because this code runs inside the
                        // anonymous TextInput.
                        LandVariousMenu.this.markChanged(land);
                        return CompletableFuture.completedFuture(true);
                    }
                });

                return false;
            }

            AbstractArea area = land.defaultArea();
            // Visibility is stored as the TITLE_HIDE natural flag on the default area, so the
            // area, not the land, is marked changed.
            area.toggleNaturalFlag(Flags.TITLE_HIDE);
            markChanged(area);
            return true;
        });

        GuiItemHelper.addItem(this, "name", null, new String[]{"{name}"}, () -> new String[]{land.getColorName()}, null, null, event -> {
            if (checkEditPermission(land, this, (LandPlayerBase) viewer, event)) {
                viewer.openInput(new TextInput(viewer) {
                    @Override
                    @NotNull
                    public String format(@NotNull String name, boolean save) {
                        return name;
                    }

                    @Override
                    protected CompletableFuture<Boolean> onInput(@NotNull String name, boolean save) {
                        // Validation and the rename itself are delegated to
                        // RenameCommand.renameLand; only on success is the land saved and
                        // published to Redis.
                        if (RenameCommand.renameLand((LandPlayerBase) player, land, name)) {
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

        // The shared helpers add the category and icon buttons, with this menu as the target.
        setupCategory(land, this);
        setupIcon(land, this);
    }

    @Override
    @NotNull
    public ClaimedLand getOwner() {
        // The land being edited is reported as this menu's owner.
        return getLand();
    }
}
