package me.selsarel.lands.relations;

import me.selsarel.lands.command.nation.NationCommand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.Nullable;

/**
 * Relations command that acts on the nation resolved for the player.
 */
public class PlayerRelationCommand extends RelationCommand {

    @Override
    @Nullable
    protected AbstractMemberHolder findHolder(LandPlayerBase owner, boolean check) {
        // Always resolves to a nation for the player, with both extra arguments null; the check
        // flag is passed through.
        return NationCommand.getNation(owner, null, null, check);
    }

}
