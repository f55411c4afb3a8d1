package me.selsarel.lands.relations;

import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;

import org.jetbrains.annotations.Nullable;

/**
 * Relations command that acts on the holder returned by the player.
 */
public class LandRelationCommand extends RelationCommand {

    @Override
    @Nullable
    protected AbstractMemberHolder findHolder(LandPlayerBase owner, boolean check) {
        // Acts on whatever holder the player resolves to, passing the check flag through
        // unchanged.
        return resolveLand(owner, null, null, check);
    }

}
