/*
 * Points the relations command at the land the player may edit, found by findEditLand with the
 * message flag passed through.
 */
package me.selsarel.lands.command.relations;

import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.jetbrains.annotations.Nullable;

public class LandRelationsCommand extends RelationsCommand {

    @Override
    protected @Nullable AbstractMemberHolder findTargetHolder(PlayerLandData playerData, boolean message) {
        return playerData.findEditLand(message);
    }
}
