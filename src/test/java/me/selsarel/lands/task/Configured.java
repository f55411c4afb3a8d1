package me.selsarel.lands.task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.Lands;
import me.selsarel.lands.ServerTest;
import me.selsarel.lands.common.LandsLogger;

import standin.StandInServer;
import standin.plugins.StandInPlugins;

/**
 * A start with settings of the test's own: the files are written into the plug-in's folder before
 * it loads (a file's missing keys keep their defaults), as an admin edits them before a start.
 */
public abstract class Configured extends ServerTest {

    /** Writes each file (e.g. "config.yml" to its YAML text) and starts as ServerTest.start does. */
    protected static void startWith(Map<String, String> files, String... plugins) throws Exception {
        startWith(files, () -> { }, plugins);
    }

    /**
     * The same, with work done once the plug-ins are loaded and before they are enabled, as
     * another plug-in does in its onLoad.
     */
    protected static void startWith(Map<String, String> files, Runnable onLoad, String... plugins) throws Exception {
        File folder = Files.createTempDirectory("lands-test").toFile();
        File data = new File(folder, "plugins/Lands");
        for (Map.Entry<String, String> file : files.entrySet()) {
            File target = new File(data, file.getKey());
            target.getParentFile().mkdirs();
            Files.writeString(target.toPath(), file.getValue(), StandardCharsets.UTF_8);
        }
        server = new StandInServer(folder);
        for (String name : plugins) {
            StandInPlugins.enable(name);
        }
        server.loadPlugins();
        onLoad.run();
        server.enablePlugins();
        server.tick(40);
        rest();
        plugin = Lands.getPlugin();
    }

    /** Runs a task of the plug-in once on the executor its timer runs it on, and waits for it. */
    protected static void runOnExecutor(Runnable task) throws Exception {
        LandsLogger.getInstance().getTaskManager().getExecutor().submit(task).get(30, TimeUnit.SECONDS);
        rest();
    }
}
