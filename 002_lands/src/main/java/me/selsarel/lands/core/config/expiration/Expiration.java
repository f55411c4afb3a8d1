package me.selsarel.lands.core.config.expiration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import me.selsarel.lands.core.expiration.entry.ExpirationEntry;
import me.selsarel.lands.framework.util.TimeFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * The expiration rules of lands or members: how long a player may stay offline before their land
 * or membership expires, by the playtime they have. Each entry of the option reads
 * "playtime:offline-time", e.g. "0:30d" and "10h:60d": players with less than 10 hours of
 * playtime expire after 30 days offline, the others after 60. No entries means no expiration.
 */
public class Expiration {

    private final List<ExpirationEntry> entries;

    public Expiration(@NotNull List<ExpirationEntry> entries) {
        List<ExpirationEntry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingLong(entry -> entry.playtimeDuration));
        this.entries = Collections.unmodifiableList(sorted);
    }

    /**
     * Reads the entries; invalid ones are reported to {@code warn} and left out.
     */
    @NotNull
    public static Expiration parse(@NotNull List<String> values, @NotNull Consumer<String> warn) {
        List<ExpirationEntry> entries = new ArrayList<>();

        for (String value : values) {
            String[] parts = value.split(":");

            if (parts.length != 2) {
                warn.accept("Invalid expiration entry (expected playtime:offline-time): " + value);
                continue;
            }

            try {
                entries.add(new ExpirationEntry(TimeFormatter.parseSeconds(parts[1]), TimeFormatter.parseSeconds(parts[0])));
            } catch (IllegalArgumentException e) {
                warn.accept("Invalid time in expiration entry: " + value);
            }
        }

        return new Expiration(entries);
    }

    public boolean isEnabled() {
        return !entries.isEmpty();
    }

    @NotNull
    public List<ExpirationEntry> getEntries() {
        return entries;
    }

    /**
     * The entry for a player without playtime: the one with the lowest playtime, or null when
     * there are no entries.
     */
    public ExpirationEntry create() {
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * The entry for a player with this playtime in seconds: the one with the highest playtime that
     * the player has reached, else the lowest one.
     */
    public ExpirationEntry create(long playtime) {
        ExpirationEntry found = create();

        for (ExpirationEntry entry : entries) {
            if (entry.playtimeDuration <= playtime) {
                found = entry;
            }
        }

        return found;
    }
}
