// Stand-in server (for the Bukkit server API): the scoreboard manager, its scoreboards and their teams.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInScoreboards implements ScoreboardManager {
    private final Board main = new Board();

    @Override
    public @NotNull Scoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public @NotNull Scoreboard getNewScoreboard() {
        // A new board is made on whatever thread calls, with no check; Spigot's manager throws
        // when a scoreboard is created off the main thread.
        return new Board();
    }

    public static final class Board implements Scoreboard {
        private final Map<String, BoardTeam> teams = new LinkedHashMap<>();

        @Override
        public synchronized @NotNull Team registerNewTeam(@NotNull String name) {
            if (teams.containsKey(name)) {
                throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            }
            BoardTeam team = new BoardTeam(this, name);
            teams.put(name, team);
            return team;
        }

        @Override
        public synchronized @Nullable Team getTeam(@NotNull String name) {
            return teams.get(name);
        }

        @Override
        public synchronized @NotNull Set<Team> getTeams() {
            return new LinkedHashSet<>(teams.values());
        }

        @Override
        public synchronized @Nullable Team getEntryTeam(@NotNull String entry) {
            for (BoardTeam team : teams.values()) {
                if (team.hasEntry(entry)) {
                    return team;
                }
            }
            return null;
        }
    }

    public static final class BoardTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Board board;
        private String prefix = "";
        private ChatColor color = ChatColor.RESET;

        BoardTeam(@NotNull Board board, @NotNull String name) {
            this.board = board;
            this.name = name;
        }

        private Board board() {
            if (board == null) {
                throw new IllegalStateException("Unregistered scoreboard component");
            }
            return board;
        }

        @Override
        public @NotNull String getName() {
            return name;
        }

        @Override
        public synchronized @NotNull String getPrefix() {
            board();
            return prefix;
        }

        @Override
        public synchronized void setPrefix(@NotNull String prefix) {
            board();
            this.prefix = prefix;
        }

        @Override
        public synchronized @NotNull ChatColor getColor() {
            board();
            return color;
        }

        /** A colour, not a format. */
        @Override
        public synchronized void setColor(@NotNull ChatColor color) {
            board();
            if (color.isFormat()) {
                throw new IllegalArgumentException("Color must be a color, not a format");
            }
            this.color = color;
        }

        @Override
        public void addEntry(@NotNull String entry) {
            Board owner = board();
            synchronized (owner) {
                for (Team team : owner.getTeams()) {
                    if (team != this) {
                        team.removeEntry(entry);
                    }
                }
                synchronized (this) {
                    entries.add(entry);
                }
            }
        }

        @Override
        public synchronized boolean removeEntry(@NotNull String entry) {
            board();
            return entries.remove(entry);
        }

        @Override
        public synchronized boolean hasEntry(@NotNull String entry) {
            // A team that was unregistered answers false here, where CraftBukkit's hasEntry throws
            // IllegalStateException as the other team methods do.
            return board != null && entries.contains(entry);
        }

        @Override
        public synchronized @NotNull Set<String> getEntries() {
            board();
            return new LinkedHashSet<>(entries);
        }

        @Override
        public @Nullable Scoreboard getScoreboard() {
            return board;
        }

        @Override
        public void unregister() {
            Board owner = board();
            synchronized (owner) {
                owner.teams.remove(name);
            }
            synchronized (this) {
                board = null;
                entries.clear();
            }
        }
    }
}
