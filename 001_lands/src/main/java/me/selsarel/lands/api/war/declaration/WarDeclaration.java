package me.selsarel.lands.api.war.declaration;

import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.jetbrains.annotations.NotNull;

/**
 * The tribute methods override WarState's for this declaration. start() completes with the War
 * this declaration leads to.
 */
public interface WarDeclaration extends WarState {

    /*
    Override the tribute, the leader of this side has to pay.
     */
    @Override void setTribute(double amount);

    /*
    Returns the amount of tribute, the leader of this side has to pay.
     */
    @Override double getTribute();

    /*
    Get the maximum amount of tribute this side can pay.
     */
    @Override double getMaxTribute(@NotNull WarTeam warTeam);

    /*
    Returns true if the war starts soon.
     */
    boolean startsSoon();

    /*
    Start War; completes with the war once it has started.
     */
    java.util.concurrent.CompletableFuture<me.selsarel.lands.api.war.War> start();
}
