/*
 * Lists the lands of a nation with the capital first, and gives the nation owner trust and untrust
 * buttons that read a land name from chat. Both buttons run the nation trust and untrust
 * subcommands and refresh the menu when the command reports success. Clicking a land entry opens
 * its info menu. When the menu closes, the nation is marked for saving.
 */
package me.selsarel.lands.gui.nation;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.levels.AbstractLevel;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.gui.item.setting.helper.GuiItemHelper;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.player.CachedPlayer;
import me.selsarel.lands.teleport.ChatInput;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.api.memberholder.CMDTarget;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;

public class NationLandsMenu extends FlagMenu {

    private final NationImpl nation;

    private List<ClaimedLand> lands;

    public NationLandsMenu(AreaFilter landPlayer1, AreaFilter landPlayer2, NationImpl nation) {
        super("nation_lands", landPlayer1, landPlayer2);
        this.nation = nation;
        init();
    }

    /**
     * Orders land1 and land2 with the capital (the first argument) ahead of every other land.
     * After that comes the higher level position, then name in reverse order. For example, lands
     * at positions 3 and 2 come out 3 first, and two lands at the same position named Alpha and
     * Beta come out Beta first.
     */
    public static int compareLands(ClaimedLand land, ClaimedLand land1, ClaimedLand land2) {
        if (land2.getId() == land.getId()) {
            return 1;
        } else if (land1.getId() == land.getId()) {
            return -1;
        }

        AbstractLevel level1 = land1.getLevelRaw();
        AbstractLevel level2 = land2.getLevelRaw();

        if (level2.position > level1.position) {
            return 1;
        } else if (level2.position < level1.position) {
            return -1;
        }

        // The comparison is on land2's name against land1's, so the names come out in descending
        // order.
        return land2.getName().compareTo(land1.getName());
    }

    @Override
    protected void loadItems() {
        // Snapshot of the nation's lands in display order. getItemCount and addEntry index into this
        // list until the next load.
        ClaimedLand capital = nation.getCapitalLand();
        this.lands = nation.getMemberLands().stream().sorted((land1, land2) -> {
            return compareLands(capital, land1, land2);
        }).collect(Collectors.toList());
    }

    @Override
    protected int getItemCount() {
        return lands.size();
    }

    @Override
    protected void addButtons() {
        // The buttons are added only when the viewer is the nation owner. Everyone else sees just
        // the land entries.
        if (!nation.getOwnerUID().equals(viewer.getUID())) {
            return;
        }
        GuiItemHelper.addItem(this, "trust", null, new String[]{"{lands}", "{max}"}, () -> {
            // {lands} is the member count minus one. {max} is the viewer's nations.lands
            // permission limit, formatted through formatLimit.
            return new String[]{String.valueOf(nation.getMemberCount() - 1), MessageUtils.formatLimit(LandsLogger.getInstance().getPermissionLimits().getLimit(viewer.getPlayer(), "nations.lands").getValue(), getMessages())};
        }, null, null, event -> {
            // The chat value is reduced with CMDTarget.parseCMDName and passed as the only
            // argument to the nation trust subcommand, run as the viewer.
            ChatInput.request(viewer, ChatInputRequest.InputType.STRING, this, 320L, "land", input -> {
                String name = CMDTarget.parseCMDName(input.getValueString(true));
                ArgumentContext cmd = Lands.getPlugin().getCommandHandlerNations().getSubCommand("trust");
                assert cmd != null;

                // The menu is refreshed only when the subcommand returns true, so a failed trust
                // leaves the list unchanged.
                if (cmd.execute(viewer.getPlayer(), new String[]{name})) {
                    refresh();
                    return true;
                } else {
                    return false;
                }
            });
            return false;
        });

        GuiItemHelper.addItem(this, "untrust", event -> {
            ChatInput.request(viewer, ChatInputRequest.InputType.STRING, this, 320L, "land", input -> {
                // Same flow as trust, using the untrust subcommand.
                String name = CMDTarget.parseCMDName(input.getValueString(true));
                ArgumentContext cmd = Lands.getPlugin().getCommandHandlerNations().getSubCommand("untrust");
                assert cmd != null;

                if (cmd.execute(viewer.getPlayer(), new String[]{name})) {
                    refresh();
                    return true;
                } else {
                    return false;
                }
            });
            return false;
        });
    }

    @Override
    protected void addEntry(int slot, int index) {
        ClaimedLand land = this.lands.get(index);
        // The owner's cached offline data supplies both the head icon and the {owner} name.
        CachedPlayer relation = LandsLogger.getInstance().getNameCache().getOfflineData(land.getOwnerUID());

        GuiItemHelper.addItem(this, "object", slot, relation.getHead(), new String[]{"{land}", "{prefix}", "{owner}"}, () -> {
            NationImpl.NationRole role = nation.getRole(land);
            // The capital shows the CAPITAL role's display name as {prefix}. Every other land
            // shows its level name.
            return new String[]{land.getColorName(), role == NationImpl.NationRole.CAPITAL ? NationImpl.NationRole.CAPITAL.displayName : land.getLevelRaw().getName(), relation.getName()};
        }, "{title}", () -> {
            // The land's title message for the viewer is wrapped at 50 through ConfigUtil.wrap.
            return ConfigUtil.wrap(land.getTitleMessage((LandPlayer) viewer), 50);
        }, event -> {
            new ObjectInfoMenu(viewer, target, land).open();
            return false;
        });
    }

    @Override
    protected void onClose() {
        nation.setSaveChange();
    }
}
