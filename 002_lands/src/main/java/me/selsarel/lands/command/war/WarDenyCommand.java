/*
 * Lets a member with the war-management flag turn down a mutual war declaration that involves the
 * holder resolved from the land they are editing.
 */
package me.selsarel.lands.command.war;

import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.war.declaration.MutualWarDeclaration;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class WarDenyCommand extends WarCommand {

    public WarDenyCommand() {
        super("deny", true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase player = database.getSenderPlayer(sender);
        AbstractMemberHolder object = resolveHolder(player.getEditLandOrNull());

        if (object == null) {
            return false;
        }

        if (!object.hasRoleFlag2(player, Flags.WAR_MANAGE, true)) {
            return false;
        }

        WarState state = object.getWarState();

        // A holder with no war state gets its own message because there is nothing to deny.
        if (state == null) {
            player.sendMessage("wars.general.no-war", new String[]{"{object}"}, new String[]{object.getWarName()});
            return false;
        }

        // Denial is refused once fighting has begun, or when the state is not a mutual declaration
        // whose isMutual is true. The short-circuit order guarantees the pattern variable mutual
        // is bound when it is used below.
        if (state.getState() == WarStatus.FIGHT || !(state instanceof MutualWarDeclaration mutual) || !mutual.isMutual()) {
            player.sendMessage("wars.deny.ongoing", new String[]{"{object}", "{enemy}"}, new String[]{object.getWarName(), state.getEnemy(object).getWarName()});
            return false;
        }

        mutual.deny(player, object, NodeType.SENDER);
        return true;
    }
}
