package me.selsarel.lands.tasks.war;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.tasks.TimedTask;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;

/**
 * The clock of the wars, run each second on the server that runs the server-wide tasks: war
 * shields count down, a declaration whose preparation time is over becomes a war, a war proposal
 * nobody accepted in time is dropped, and a war whose points are reached or whose time is up ends.
 */
public class HeartbeatTask extends TimedTask {

    // In ticks: every second.
    private static final long PERIOD = 20L;

    // States whose start, end or removal is under way; they are not handled again meanwhile.
    private final Set<WarState> pending = Collections.synchronizedSet(new HashSet<>());

    public HeartbeatTask() {
        super(PERIOD, PERIOD);
        start();
    }

    @Override
    public void run() {
        LandsDataManager database = Lands.getPlugin().getDatabase();
        // Attacker and defender hold the same state, which is handled once.
        Set<WarState> handled = new HashSet<>();

        for (AbstractMemberHolder holder : database.getHolders()) {
            // The war shield is kept in seconds.
            holder.reduceWarshield(PERIOD / 20);
            WarState state = holder.getWarState();
            if (state == null || !handled.add(state) || pending.contains(state)) {
                continue;
            }

            try {
                if (state instanceof UnilateralWarDeclaration declaration) {
                    if (declaration.isExpired()) {
                        track(state, database.deleteWarState(declaration, NodeType.SENDER));
                    } else if (declaration.startsSoon()) {
                        track(state, declaration.start());
                    }
                } else if (state instanceof War war && war.isEndingSoon()) {
                    track(state, war.end());
                }
            } catch (Throwable throwable) {
                handleError(throwable, "Failed to update war state " + state.getId() + ".");
            }
        }
    }

    private void track(WarState state, CompletableFuture<?> future) {
        pending.add(state);
        future.whenComplete((result, error) -> {
            pending.remove(state);
            if (error != null) {
                handleError(error, "Failed to update war state " + state.getId() + ".");
            }
        });
    }
}
