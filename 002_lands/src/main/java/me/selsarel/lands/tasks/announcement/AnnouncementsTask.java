package me.selsarel.lands.tasks.announcement;

import java.util.ArrayList;

import me.selsarel.lands.Lands;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.tasks.TimedTask;

/**
 * Once a minute every online player gets the reminders that are due for them: the taxes they will
 * pay and the upkeep of their lands. Each reminder has its own cooldown
 * ("taxes.reminder.cooldown", "upkeep.reminder.cooldown"), so a player hears of it only that
 * often.
 */
public class AnnouncementsTask extends TimedTask {

    // In ticks: once a minute.
    private static final long PERIOD = 20L * 60L;

    public AnnouncementsTask() {
        super(PERIOD, PERIOD);
        start();
    }

    @Override
    public void run() {
        for (OnlineLandPlayer player : new ArrayList<>(Lands.getPlugin().getDatabase().getPlayers())) {
            try {
                player.onDisableExtra();
            } catch (Throwable throwable) {
                handleError(throwable, "Failed to send reminders to " + player + ".");
            }
        }
    }
}
