/*
 * Points the relations command at a nation that NationCommand.resolveNation finds from the
 * player's data, with both middle arguments null and the message flag passed through unchanged.
 */
package me.selsarel.lands.command.relations;

import me.selsarel.lands.command.NationCommand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.holder.AbstractMemberHolder;

import org.jetbrains.annotations.Nullable;

public class NationRelationsCommand extends RelationsCommand {

    @Override
    protected @Nullable AbstractMemberHolder findTargetHolder(PlayerLandData playerData, boolean message) {
        return NationCommand.resolveNation(playerData, null, null, message);
    }
}
