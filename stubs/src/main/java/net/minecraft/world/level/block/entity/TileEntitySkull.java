// Stand-in for the server internals (1.17+ mapping): the data of a head block, its owner's
// profile; update() marks it changed so the server saves it and sends it to the players.
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;
import org.jetbrains.annotations.Nullable;

public class TileEntitySkull {

    private GameProfile gameProfile;
    private boolean changed;

    @Nullable
    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void setGameProfile(@Nullable GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public void update() {
        this.changed = true;
    }

    /**
     * True once update() has been called.
     */
    public boolean isChanged() {
        return changed;
    }
}
