/*
 * Shows a paged admin menu of every land whose type is ADMIN, and lets an admin add, convert or
 * delete such lands by typing a land name. loadItems fills the shared lands list from the
 * database. getItemCount and addEntry read that list by index, and each entry opens the land's
 * argument menu when clicked. The "add" button sets a named land's type to ADMIN, while "convert"
 * and "delete" both go through convertOrDelete, which only acts on lands that are already ADMIN.
 * The convert and delete paths remove a land from the list, but "add" leaves the list as it was
 * loaded.
 */
package me.selsarel.lands.admin.gui;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiFailureHelper;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.input.text.TextInput;
import me.selsarel.lands.Lands;
import me.selsarel.lands.command.base.LandArguments;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.LandPlayer;

import net.md_5.bungee.api.ChatColor;

import org.jetbrains.annotations.NotNull;

public class AdminLandsMenu extends FlagMenu {

    /**
     * Holds only ADMIN-type lands, in database order; entries are removed when a land is converted
     * or successfully deleted.
     */
    private List<ClaimedLand> lands;

    public AdminLandsMenu(AreaFilter gui) {
        super("admin_lands", gui);
        init();
    }

    @Override
    protected void loadItems() {
        // Keeps each database land whose getLandType is ADMIN; for example, five lands with two
        // admin ones give a list of two.
        lands = Lands.getPlugin().getDatabase().getLands().stream().filter(land -> land.getLandType() == LandType.ADMIN).collect(Collectors.toList());
    }

    @Override
    protected int getItemCount() {
        return lands.size();
    }

    @Override
    protected void addButtons() {
        GuiItemHelper.addItem(this, "add", event -> {
            // The typed text is taken as an exact land name for getLandByName.
            viewer.openInput(new TextInput(viewer) {
                @NotNull
                @Override
                public String format(@NotNull String s, boolean confirmed) {
                    // The input is passed through unchanged, and parseInput returns this same
                    // string.
                    return s;
                }

                @Override
                protected CompletableFuture<Boolean> onInput(@NotNull String s, boolean close) {
                    ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(s);

                    // A null lookup means no land has that name, so the player is told and the
                    // prompt completes with false.
                    if (land == null) {
                        sendMessage(ChatColor.RED + "A land with the name " + ChatColor.DARK_RED + s + ChatColor.RED + " does not exist. " + ChatColor.GRAY + "Typo?");
                        return CompletableFuture.completedFuture(false);

                    } else {
                        // The land is saved and published only when setLandType returns true;
                        // otherwise nothing is persisted and the result is false.
                        if (land.setLandType(LandType.ADMIN, (LandPlayerBase) player)) {
                            land.saveAndPublishToRedis();
                            return CompletableFuture.completedFuture(true);
                        }

                        return CompletableFuture.completedFuture(false);
                    }
                }

                @NotNull
                @Override
                public Object parseInput(@NotNull String s, boolean confirmed) {
                    return format(s, confirmed);
                }
            });

            return false;
        });

        GuiItemHelper.addItem(this, "convert", event -> {
            convertOrDelete(false);
            return false;
        });

        GuiItemHelper.addItem(this, "delete", event -> {
            convertOrDelete(true);
            return false;
        });
    }

    @Override
    protected void addEntry(int slot, int index) {
        ClaimedLand land = lands.get(index);

        // "{land}" is filled with the colored land name, and "{title}" with its title message
        // split into lore lines at width 50. A click opens LandArguments for this land with the
        // menu's viewer and target.
        GuiItemHelper.addItem(this, "object", slot, land.getIcon(), new String[]{"{land}"}, () -> new String[]{land.getColorName()}, "{title}", () -> ItemFactory.splitLore(land.getTitleMessage(null), 50), event -> {
            LandArguments.create(this.viewer, this.target, land, false).open();
            return false;
        });
    }

    // Asks for the name of an admin land, then deletes it or turns it back into a normal land.
    private void convertOrDelete(boolean delete) {
        viewer.openInput(new TextInput(viewer) {
            @NotNull
            @Override
            public String format(@NotNull String s, boolean confirmed) {
                return s;
            }

            @Override
            protected CompletableFuture<Boolean> onInput(@NotNull String s, boolean close) {
                ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(s);

                if (land == null) {
                    sendMessage(ChatColor.RED + "A land with the name " + ChatColor.DARK_RED + s + ChatColor.RED + " does not exist. " + ChatColor.GRAY + "Typo?");
                    return CompletableFuture.completedFuture(false);

                } else if (land.landType != LandType.ADMIN) {
                    sendMessage(ChatColor.RED + "The land " + land.getColorName() + ChatColor.RED + " is not a admin land.");
                    return CompletableFuture.completedFuture(false);

                } else {
                    if (delete) {
                        // Deletion completes asynchronously, and the land leaves the list only if
                        // the future yields true. The prompt itself still completes with true
                        // right away, whatever the delete outcome.
                        land.delete((LandPlayer) player, DeleteReason.ADMIN).thenAccept(b -> {
                            if (b) {
                                lands.remove(land);
                            }
                        });
                    } else {
                        // If the change back to LAND is not accepted, the land stays listed and is
                        // not saved.
                        if (!land.setLandType(LandType.LAND, (LandPlayerBase) player)) {
                            return CompletableFuture.completedFuture(false);
                        }

                        // The land no longer matches the ADMIN filter, so it is dropped from the
                        // list before being saved and published.
                        lands.remove(land);
                        land.saveAndPublishToRedis();
                    }

                    return CompletableFuture.completedFuture(true);
                }
            }

            @NotNull
            @Override
            public Object parseInput(@NotNull String s, boolean confirmed) {
                return format(s, confirmed);
            }
        });
    }
}
