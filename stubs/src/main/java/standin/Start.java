// Stand-in server (for the Bukkit server API): the start. Makes the server with one world, loads and
// enables the plug-in of the plugin.yml on the class path, then acts out the lines read from standard
// input (see StandInServer.perform) and prints what players and the console are sent. Each start
// argument names a stand-in of another plug-in to enable first (e.g. Vault PlaceholderAPI).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")));
        try {
            for (String name : args) {
                standin.plugins.StandInPlugins.enable(name);
            }
            server.loadPlugins();
            server.enablePlugins();
        } catch (Throwable error) {
            // Without the plug-in the server still runs, so its part can be tried alone.
            System.out.println("[stand-in] could not load the plug-in: " + error);
            error.printStackTrace(System.out);
        }
        server.tick(40);
        server.settle();
        server.printReceived(System.out);
        System.out.println("[stand-in] ready");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.perform(line, System.out);
            server.settle();
            server.printReceived(System.out);
        }
        server.stop();
        server.printReceived(System.out);
        // A server ends its process when it stops, whatever threads the plug-ins left running.
        System.out.flush();
        System.exit(0);
    }
}
