package me.selsarel.lands.api.war.captureflag;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CaptureFlag extends ExpressionEntity {

    /*
    Return minecraft internal capture flag position
     */
    @NotNull BlockPosition getPosition();

    /*
	Returns team, the flag belongs to
     */
    WarTeam getTeam();

    /*
	Tries to break capture flag
     */
    CompletableFuture<Boolean> breakCaptureFlag(@Nullable LandPlayer breaker, boolean isPlayer, boolean drop, boolean unload, me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent.BreakReason reason);

    /*
	Tries to break capture flag
     */
    CompletableFuture<Boolean> breakCaptureFlag(@Nullable LandPlayer breaker, boolean isPlayer, boolean actual, boolean drop, boolean unload, me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent.BreakReason reason);

    /*
	Called when the flag is unloaded.
     */
    void atUnload();

    /*
	Get war, this flag belongs to.
     */
    @NotNull War getWar();
}
