package me.selsarel.lands.storage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;

/**
 * The MariaDB and Redis servers the storage tests use, as .ci/run starts them: host and port from
 * the system properties or environment LANDS_MYSQL_HOST/PORT/DATABASE/USER/PASSWORD and
 * LANDS_REDIS_HOST/PORT. A test whose server is not reachable is skipped.
 */
final class Servers {

    private Servers() {
    }

    static String setting(String name, String fallback) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isEmpty() ? fallback : value;
    }

    static void assumeReachable(String what, String host, String port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 1_000);
        } catch (IOException | RuntimeException e) {
            String message = "Skipped: " + what + " is not reachable at " + host + ":" + port
                    + " (started by .ci/run; set LANDS_" + what.toUpperCase() + "_HOST/PORT): " + e.getMessage();
            System.out.println(message);
            Assumptions.abort(message);
        }
    }

    static final String MYSQL_HOST = setting("LANDS_MYSQL_HOST", "127.0.0.1");
    static final String MYSQL_PORT = setting("LANDS_MYSQL_PORT", "3306");
    static final String MYSQL_DATABASE = setting("LANDS_MYSQL_DATABASE", "lands");
    static final String MYSQL_USER = setting("LANDS_MYSQL_USER", "lands");
    static final String MYSQL_PASSWORD = setting("LANDS_MYSQL_PASSWORD", "lands");
    static final String REDIS_HOST = setting("LANDS_REDIS_HOST", "127.0.0.1");
    static final String REDIS_PORT = setting("LANDS_REDIS_PORT", "6379");

    /** config.yml with MySQL (tables of their own, by the prefix) and, when a channel is given, Redis. */
    static String config(String prefix, String server, String password, String redisChannel) {
        String config = "land:\n  invite:\n    enabled: false\n"
                + "database:\n  mysql-v2:\n    enabled: true\n    address: " + MYSQL_HOST + "\n    port: '" + MYSQL_PORT + "'\n"
                + "    database: " + MYSQL_DATABASE + "\n    username: " + MYSQL_USER + "\n    password: '" + password + "'\n"
                + "    table-prefix: " + prefix + "\n";
        if (redisChannel != null) {
            config += "  redis:\n    enabled: true\n    server-name: " + server + "\n    primary: " + server.endsWith("a")
                    + "\n    host: " + REDIS_HOST + "\n    port: " + REDIS_PORT + "\n    channel: " + redisChannel + "\n";
        }
        return config;
    }

    /** A table prefix or channel of this run only, so runs do not see each other's data. */
    static String unique(String kind) {
        return kind + UUID.randomUUID().toString().substring(0, 8) + "_";
    }
}
