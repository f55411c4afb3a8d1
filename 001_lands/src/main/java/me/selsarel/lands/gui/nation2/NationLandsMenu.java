package me.selsarel.lands.gui.nation2;

import java.util.List;
import java.util.stream.Collectors;

import me.selsarel.lands.utils.MessageHelper;
import me.selsarel.lands.Lands;
import me.selsarel.lands.command.NationTrustCommand;
import me.selsarel.lands.command.NationUntrustCommand;
import me.selsarel.lands.levels.structure.BaseLevel;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.gui.item.menu.paged.ActionItems;
import me.selsarel.lands.framework.gui.item.menu.paged.ownershipStatus;
import me.selsarel.lands.framework.gui.menu.paged.PagedMenu;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.teleport.ChatInputRequest;
import me.selsarel.lands.framework.utils.PermissionUtils;
import me.selsarel.lands.api.memberholder.CMDTarget;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;

public class NationLandsMenu extends PagedMenu {

    private final NationImpl nation;

    private List<ClaimedLand> lands;

    public NationLandsMenu(PlayerContext landPlayer1, PlayerContext landPlayer2, NationImpl nation) {
        super("nation_lands", landPlayer1, landPlayer2);
        this.nation = nation;
        init();
    }

    /**
     * Orders the capital first, then lands with a higher level position, then by name in reverse
     * order ("Beta" before "Alpha"). The first argument is the capital, matched by id.
     */
    public static int compareLands(ClaimedLand land, ClaimedLand land1, ClaimedLand land2) {
        if (land2.getId() == land.getId()) {
            return 1;
        } else if (land1.getId() == land.getId()) {
            return -1;
        }

        BaseLevel mic1 = land1.getLevel();
        BaseLevel mic2 = land2.getLevel();

        if (mic2.position > mic1.position) {
            return 1;
        } else if (mic2.position < mic1.position) {
            return -1;
        }

        // The arguments are swapped relative to the usual comparison, so equal levels sort names
        // descending.
        return land2.getName().compareTo(land1.getName());
    }

    @Override
    protected void load() {
        // Snapshot of the nation's lands in display order. getSize and setItem index into this
        // list until the next load.
        ClaimedLand capital = nation.getCapital();
        this.lands = nation.getLands().stream().sorted((land1, land2) -> {
            return compareLands(capital, land1, land2);
        }).collect(Collectors.toList());
    }

    @Override
    protected int getSize() {
        return lands.size();
    }

    @Override
    protected void setStaticItems() {
        // Only the nation owner gets the trust and untrust buttons. Everyone else sees just the
        // land list.
        if (!nation.getOwnerUID().equals(player.getUID())) {
            return;
        }
        ActionItems.set(this, "trust", null, new String[]{"{lands}", "{max}"}, () -> {
            // Shows one fewer than getLandCount, e.g. a nation with 4 lands displays 3 against the
            // permission limit.
            return new String[]{String.valueOf(nation.getLandCount() - 1), MessageHelper.formatLimit(PermissionUtils.getLimit(player.getPlayer(), "nations.lands"), getMessages())};
        }, null, null, event -> {
            // The click only opens a chat prompt. The typed name is run through the same
            // subcommand as the command line, so its checks and messages apply.
            LandsLogger.getInstance().getChatInput().requestInput(player, ChatInputRequest.InputType.STRING, this, 320L, "land", input -> {
                String name = CMDTarget.parseCMDName(input.getText(true));
                NationTrustCommand cmd = (NationTrustCommand) Lands.getPlugin().getCommandHandlerNations().getSubCommand("trust");
                assert cmd != null;

                // Refresh only when the command succeeds, so a failed trust leaves the list
                // unchanged.
                if (cmd.execute(player.getPlayer(), new String[]{name})) {
                    refresh();
                    return true;
                } else {
                    return false;
                }
            });
            // The click itself never changes anything; any refresh comes from the input callback
            // above.
            return false;
        });

        ActionItems.setSimple(this, "untrust", event -> {
            LandsLogger.getInstance().getChatInput().requestInput(player, ChatInputRequest.InputType.STRING, this, 320L, "land", input -> {
                String name = CMDTarget.parseCMDName(input.getText(true));
                NationUntrustCommand cmd = (NationUntrustCommand) Lands.getPlugin().getCommandHandlerNations().getSubCommand("untrust");
                assert cmd != null;

                if (cmd.execute(player.getPlayer(), new String[]{name})) {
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
    protected void setItem(int slot, int index) {
        // index comes from the snapshot built in load, so it matches the sort order above.
        ClaimedLand land = this.lands.get(index);
        PlayerInfo relation = LandsLogger.getInstance().getPlayerCache().getInfo(land.getOwnerUID());

        ownershipStatus.set(this, "object", slot, relation.getHead(), new String[]{"{land}", "{prefix}", "{owner}"}, () -> {
            NationImpl.NationRole role = nation.getRole(land);
            // The capital shows the capital role prefix in place of its level name.
            return new String[]{land.getColorName(), role == NationImpl.NationRole.CAPITAL ? NationImpl.NationRole.CAPITAL.prefix : land.getLevel().name, relation.getName()};
        }, "{title}", () -> {
            // The land's title message is wrapped at 50 characters per line for the item lore.
            return ConfigUtil.wrap(land.getTitleMessage(relation.getPlayer()), 50);
        }, event -> {
            new ObjectInfoMenu(player, saveData, land).open();
            return false;
        });
    }

    @Override
    protected void onChange() {
        nation.setUserInteractionChange();
    }
}
