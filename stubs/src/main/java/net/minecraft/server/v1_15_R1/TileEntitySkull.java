// Stand-in for the server internals (1.15 mapping): the data of a head block, its owner's profile.
package net.minecraft.server.v1_15_R1;

import com.mojang.authlib.GameProfile;
import org.jetbrains.annotations.Nullable;

public class TileEntitySkull extends TileEntity {

    private GameProfile gameProfile;

    @Nullable
    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void setGameProfile(@Nullable GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }
}
