package me.selsarel.lands.tasks.backup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.tasks.ScheduledTask;

/**
 * Scheduled backup creator: once a day the storage files (the "Data" folder: the JSON files or the
 * SQLite database) are copied to "Backups/SCHEDULED_TIME_...", and only the newest scheduled copies
 * are kept. Starts itself.
 */
public class BackupTask extends ScheduledTask {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String PREFIX = "SCHEDULED_TIME_";
    // scheduled copies kept; the backups made before an update or import are not counted
    private static final int KEEP = 7;

    public BackupTask() {
        super(DAY, DAY);
        start();
    }

    @Override
    public void run() {
        try {
            File dataFolder = Lands.getPlugin().getDataFolder();
            Path source = new File(dataFolder, "Data").toPath();

            if (!Files.isDirectory(source)) {
                return;
            }

            File backups = new File(dataFolder, "Backups");
            // same date text as the other backups: colons and spaces do not suit a file name
            Path target = new File(backups, PREFIX + new Date().toString().replaceAll(":", ".").replaceAll(" ", "_")).toPath();
            copy(source, target);
            LandsLogger.info("Created scheduled backup: " + target.getFileName());

            File[] scheduled = backups.listFiles(file -> file.isDirectory() && file.getName().startsWith(PREFIX));

            if (scheduled != null && scheduled.length > KEEP) {
                Arrays.sort(scheduled, Comparator.comparingLong(File::lastModified));

                for (int i = 0; i < scheduled.length - KEEP; i++) {
                    delete(scheduled[i].toPath());
                }
            }
        } catch (Throwable throwable) {
            handleError(throwable, "Failed to create scheduled backup.");
        }
    }

    private static void copy(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = target.resolve(source.relativize(path).toString());

                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            // deepest first, so each folder is empty when it is deleted
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
