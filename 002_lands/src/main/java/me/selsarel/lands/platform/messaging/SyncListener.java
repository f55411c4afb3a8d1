/*
 * Connects to a Redis server over two sockets in connect, which first fills the handler and
 * persister maps from the subclass hooks, then subscribes one socket to the channel and starts a
 * daemon thread that reads from it. publish, store and get share the other socket, lock on it so
 * each command and its reply stay paired, and run on the async executor so callers get a future.
 * The reader thread parses each pushed message in receive, skips the ones this server sent, and
 * schedules the matching handler or persister call on the main thread, with the pending counter
 * bounding how many may wait. The running flag is cleared by shutdown or a lost connection, and
 * while it is false every sending method returns an already completed future.
 */
package me.selsarel.lands.platform.messaging;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.core.services.AsyncExecutors;
import me.selsarel.lands.framework.cache.distributed.handler.SyncHandler;
import me.selsarel.lands.framework.cache.distributed.persist.Persister;
import me.selsarel.lands.framework.cache.distributed.settings.ProcessorSettings;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;
import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.shared.sync.redis.RedisHandler;
import me.selsarel.lands.sync.event.EventKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the servers of a network in step through a Redis server: changes are published on a
 * channel as JSON ({"key": event, "server": sender, "data": {...}}), and the events other servers
 * publish are handed to the handler of their key, on the main thread. Objects are also kept in the
 * Redis cache for the time their persister says, and sent on the channel, where the other servers
 * hand them to the persister of their kind ({"cache": kind, "server": sender, "data": {...}}).
 * <p>
 * It talks to Redis over its plain text protocol, with one connection to publish and store and
 * one that listens on the channel.
 */
public abstract class SyncListener implements RedisHandler {

    /**
     * Used only for values that none of the specific cases in toJson recognise.
     */
    private static final Gson GSON = new Gson();

    private final ConnectionSettings connection;
    private final ProcessorSettings processor;
    /**
     * Keyed by each handler's event key, so a later handler with the same key replaces an earlier
     * one; read from the subscriber thread, hence the concurrent map.
     */
    private final Map<EventKey, SyncHandler<?, ?>> handlers = new ConcurrentHashMap<>();
    /**
     * Keyed by the persister's key, which is also the "cache" field of a stored message and the
     * middle part of its Redis key.
     */
    private final Map<String, Persister<?>> persisters = new ConcurrentHashMap<>();
    /**
     * Events accepted by receive but not yet run on the main thread: incremented before
     * scheduling, decremented in the task's finally, capped by processor.queueSize.
     */
    private final AtomicInteger pending = new AtomicInteger();
    @Nullable
    private RespConnection publisher;
    @Nullable
    private RespConnection listener;
    @Nullable
    private Thread subscriber;
    /**
     * Volatile because the subscriber thread checks it in its loop while connect, shutdown and the
     * sending methods on other threads set or read it.
     */
    private volatile boolean running;

    protected SyncListener(@NotNull ConnectionSettings connection, @NotNull ProcessorSettings processor) {
        this.connection = connection;
        this.processor = processor;
    }

    /**
     * The persisters of the objects kept in the Redis cache.
     */
    public abstract Collection<Persister<?>> createHandlers();

    /**
     * The handlers of the events from other servers; subclasses add theirs to this collection.
     */
    public Collection<SyncHandler<?, ?>> registerHandlers() {
        // A fresh mutable list, so an override can call super and add its own handlers to it.
        return new ArrayList<>();
    }

    /**
     * Reports an event that could not be applied, e.g. because its land is not loaded here.
     */
    protected void reportError(@NotNull String message, @NotNull Object data) {
        // Serialises the data the same way outgoing messages are, so the logged event has the form
        // that was sent.
        LandsLogger.warning("[Redis] " + message + ". Event: " + toJson(data));
    }

    // ---- connection --------------------------------------------------------------------------

    @Override
    public void connect(@NotNull ClassLoader classLoader) {
        // Both maps are filled before any socket opens, so the subscriber thread never sees them
        // partly built.
        for (SyncHandler<?, ?> handler : registerHandlers()) {
            handlers.put(handler.getKey(), handler);
        }

        for (Persister<?> persister : createHandlers()) {
            persisters.put(persister.getKey(), persister);
        }

        try {
            publisher = new RespConnection(connection);
            // A subscribed Redis connection can only receive pushed messages, which is why
            // publishing and the cache commands use the separate publisher connection.
            RespConnection listening = new RespConnection(connection);
            listener = listening;
            listening.send("SUBSCRIBE", connection.channel);
            // Consumes the subscribe confirmation, so the subscriber loop starts at the first real
            // message; an error reply throws here and lands in the catch.
            listening.read();
            // Set only after both connections are open and the subscription is confirmed; sending
            // methods called before this return empty futures.
            running = true;

            subscriber = new Thread(() -> listen(listening), "lands-redis-subscriber");
            // A daemon thread, so a read blocked on the socket does not keep the JVM running.
            subscriber.setDaemon(true);
            subscriber.setContextClassLoader(classLoader);
            subscriber.start();
            LandsLogger.info("[Redis] Connected to " + connection.host + ":" + connection.port + ", channel " + connection.channel + ".");
        } catch (IOException e) {
            LandsLogger.error("[Redis] Could not connect to " + connection.host + ":" + connection.port + ". Changes are not shared with other servers.", e);
            // Closes whichever connection was already opened and leaves running false, so the
            // sending methods keep returning empty futures.
            shutdown();
        }
    }

    @Override
    public boolean isConnected() {
        return running;
    }

    @Override
    public void shutdown() {
        // Cleared first so that the subscriber loop, whose read throws once its socket closes,
        // ends without logging a lost connection.
        running = false;

        if (publisher != null) {
            publisher.close();
            publisher = null;
        }

        if (listener != null) {
            listener.close();
            listener = null;
        }

        if (subscriber != null) {
            // An interrupt does not unblock a blocking socket read; closing the listener above is
            // what makes the thread's read throw.
            subscriber.interrupt();
            subscriber = null;
        }
    }

    // ---- sending -----------------------------------------------------------------------------

    @Override
    public @NotNull CompletableFuture<Long> publish(@NotNull EventKey key, @NotNull Object data) {
        // Read once into a local, so a concurrent shutdown that nulls the field cannot change
        // which connection this call locks and uses.
        RespConnection connection = this.publisher;

        if (!running || connection == null) {
            return CompletableFuture.completedFuture(0L);
        }

        JsonObject message = new JsonObject();
        message.addProperty("key", key.name());
        message.addProperty("server", LandsLogger.getServer().getServerName());
        message.add("data", toJson(data));

        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                try {
                    connection.send("PUBLISH", this.connection.channel, message.toString());
                    Object reply = connection.read();
                    // PUBLISH answers with an integer, the number of subscribers that got the
                    // message, which counts this server's own listener too.
                    return reply instanceof Long count ? count : 0L;
                } catch (IOException e) {
                    // Completes the future exceptionally; callers see it wrapped in a
                    // CompletionException.
                    throw new IllegalStateException("Failed to publish " + key + " to Redis", e);
                }
            }
        }, AsyncExecutors.getExecutor());
    }

    @Override
    public <T> @NotNull CompletableFuture<Void> store(@NotNull Persister<T> persister, @NotNull T value) {
        RespConnection connection = this.publisher;

        if (!running || connection == null) {
            return CompletableFuture.completedFuture(null);
        }

        // The cache id is the land's ULID, the player's UID, or for any other value its hash code;
        // get must be given the same string to find the entry.
        String id = value instanceof AbstractMemberHolder holder ? holder.getUlid().toString()
                : value instanceof LandPlayerBase player ? player.getUID().toString() : String.valueOf(value.hashCode());
        JsonElement json = toJson(value);
        // For example channel "lands", persister key "player" and id "abc" give the Redis key
        // "lands:player:abc".
        String key = this.connection.channel + ":" + persister.getKey() + ":" + id;
        JsonObject message = new JsonObject();
        message.addProperty("cache", persister.getKey());
        message.addProperty("server", LandsLogger.getServer().getServerName());
        message.add("data", json);

        return CompletableFuture.runAsync(() -> {
            synchronized (connection) {
                try {
                    // EX takes seconds; an expiry of 0 or below becomes 1, since Redis rejects a
                    // non-positive EX.
                    connection.send("SET", key, json.toString(), "EX", String.valueOf(Math.max(1L, persister.getExpiry())));
                    connection.read();
                    // SET and PUBLISH run under one lock, so no other call on this connection can
                    // read the SET reply in place of its own.
                    connection.send("PUBLISH", this.connection.channel, message.toString());
                    connection.read();
                } catch (IOException e) {
                    throw new IllegalStateException("Failed to store " + key + " in Redis", e);
                }
            }
        }, AsyncExecutors.getExecutor());
    }

    @Override
    public <T> @NotNull CompletableFuture<T> get(@NotNull Persister<T> persister, @NotNull String id) {
        RespConnection connection = this.publisher;

        if (!running || connection == null) {
            // Null here means the same as a missing key: nothing cached.
            return CompletableFuture.completedFuture(null);
        }

        String key = this.connection.channel + ":" + persister.getKey() + ":" + id;

        return CompletableFuture.supplyAsync(() -> {
            Object reply;

            synchronized (connection) {
                try {
                    connection.send("GET", key);
                    reply = connection.read();
                } catch (IOException e) {
                    throw new IllegalStateException("Failed to read " + key + " from Redis", e);
                }
            }

            // A missing or expired key comes back as a null bulk string, which read returns as
            // null.
            if (!(reply instanceof String json)) {
                return null;
            }

            return persister.load(new ResultRow(JsonParser.parseString(json).getAsJsonObject(), LoadSource.REDIS));
        }, AsyncExecutors.getExecutor());
    }

    private static JsonElement toJson(Object data) {
        // Event data, lands and players are turned into their own JSON forms; only other values
        // fall through to Gson.
        if (data instanceof EventData<?> event) {
            return event.toJson();
        }

        if (data instanceof AbstractMemberHolder holder) {
            return holder.toJsonExtended();
        }

        if (data instanceof LandPlayerBase player) {
            return player.toJson();
        }

        return GSON.toJsonTree(data);
    }

    // ---- receiving ---------------------------------------------------------------------------

    private void listen(RespConnection listening) {
        // Runs only on the subscriber thread; each read blocks until Redis pushes something.
        try {
            while (running) {
                Object reply = listening.read();

                // Pushed messages read ["message", channel, payload].
                if (reply instanceof List<?> parts && parts.size() == 3 && "message".equals(parts.get(0))) {
                    // The third part is the payload exactly as publish or store sent it.
                    receive(String.valueOf(parts.get(2)));
                }
            }
        } catch (IOException e) {
            // A read that fails after shutdown cleared running is the expected end of the loop and
            // is not logged.
            if (running) {
                LandsLogger.error("[Redis] Lost the connection to the Redis server. Changes of other servers are not received any longer.", e);
                running = false;
            }
        } finally {
            listening.close();
        }
    }

    private void receive(String payload) {
        JsonObject message;
        EventKey key;

        try {
            message = JsonParser.parseString(payload).getAsJsonObject();
            // A message with a "cache" field is a stored object and has no event key; an unknown
            // key name makes valueOf throw, and the message is skipped like unreadable JSON.
            key = message.has("cache") ? null : EventKey.valueOf(message.get("key").getAsString());
        } catch (RuntimeException e) {
            LandsLogger.warning("[Redis] Ignoring a message that can't be read: " + payload);
            return;
        }

        String sender = message.has("server") ? message.get("server").getAsString() : "";

        // The events of this server are applied already.
        if (ServerFilter.isCurrentServer(sender)) {
            return;
        }

        // kind names the message in log lines: the cache kind for stored objects, the event key
        // otherwise.
        String kind = key == null ? message.get("cache").getAsString() : key.toString();
        // At most one of handler and persister is set, chosen by whether the message had an event
        // key.
        SyncHandler<?, ?> handler = key == null ? null : handlers.get(key);
        Persister<?> persister = key == null ? persisters.get(kind) : null;

        // Messages with no registered handler or persister on this server are ignored without
        // logging.
        if (handler == null && persister == null) {
            return;
        }

        // Counts first and undoes it when over the cap: with queueSize 100 and 100 waiting, the
        // next event counts 101, is dropped, and the count goes back to 100.
        if (pending.incrementAndGet() > processor.queueSize) {
            pending.decrementAndGet();
            LandsLogger.warning("[Redis] Too many events waiting; dropped a " + kind + " event of server " + sender + ".");
            return;
        }

        // Taken out on the subscriber thread, so the scheduled task only applies it.
        JsonObject data = message.getAsJsonObject("data");
        // Handlers and persisters run on the main thread through the scheduler, never on the
        // subscriber thread.
        LandsLogger.getScheduler().runTask(() -> {
            try {
                if (handler != null) {
                    apply(handler, sender, data);
                } else {
                    take(persister, data);
                }
            } catch (Throwable throwable) {
                LandsLogger.error("[Redis] Failed to apply a " + kind + " event of server " + sender + ".", throwable);
            } finally {
                // Frees the slot whether the apply succeeded or threw.
                pending.decrementAndGet();
            }
        });
    }

    /**
     * The type parameter ties the decoded data to the handler that decoded it, which the wildcard
     * type in the map cannot express.
     */
    private static <D> void apply(SyncHandler<D, ?> handler, String sender, JsonObject data) {
        handler.handle(sender, handler.fromJson(data, data));
    }

    /**
     * Hands an object another server stored to its persister, which takes it in place of the one
     * loaded here.
     */
    private static <T> void take(Persister<T> persister, JsonObject data) {
        // When load returns null, save is skipped and the object loaded here stays as it is.
        T value = persister.load(new ResultRow(data, LoadSource.REDIS));

        if (value != null) {
            persister.save(value);
        }
    }

    // ---- the Redis protocol ------------------------------------------------------------------

    /**
     * One connection to the Redis server, speaking its protocol (RESP).
     */
    private static final class RespConnection {

        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;

        private RespConnection(ConnectionSettings settings) throws IOException {
            this.socket = new Socket(settings.host, settings.port);
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();

            // A null password, which ConnectionSettings also makes of an empty one, sends no AUTH.
            if (settings.password != null) {
                try {
                    send("AUTH", settings.password);
                    read();
                } catch (IOException e) {
                    // Closes the socket before rethrowing, since the constructor fails and no
                    // caller gets an object to close.
                    close();
                    throw e;
                }
            }
        }

        private void send(String... arguments) throws IOException {
            // Built in memory and written with one write and flush, so the command leaves as a
            // whole.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Commands go out as RESP arrays of bulk strings: SET k v becomes *3, then $3 and SET,
            // $1 and k, $1 and v, each line ending in CRLF.
            buffer.write(("*" + arguments.length + "\r\n").getBytes(StandardCharsets.UTF_8));

            for (String argument : arguments) {
                byte[] bytes = argument.getBytes(StandardCharsets.UTF_8);
                // The length counts UTF-8 bytes, not chars, because Redis reads exactly that many
                // bytes.
                buffer.write(("$" + bytes.length + "\r\n").getBytes(StandardCharsets.UTF_8));
                buffer.write(bytes);
                buffer.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }

            out.write(buffer.toByteArray());
            out.flush();
        }

        /**
         * Reads one reply: a String, a Long, a List of replies or null.
         *
         * @throws IOException on an error reply or a closed connection
         */
        @Nullable
        private Object read() throws IOException {
            // The first byte of a reply gives its type; -1 means the server closed the socket.
            int type = in.read();

            if (type == -1) {
                throw new IOException("Connection closed");
            }

            String line = readLine();

            switch (type) {
                case '+':
                    return line;
                case '-':
                    throw new IOException("Redis: " + line);
                case ':':
                    return Long.parseLong(line);
                case '$': {
                    int length = Integer.parseInt(line);
                    // A length of -1 is the null bulk string, the reply of GET on a missing key.
                    if (length < 0) {
                        return null;
                    }

                    // Bulk contents are read by length rather than by line, so payloads holding
                    // CRLF come through whole; the readLine after drops the trailing CRLF.
                    byte[] bytes = in.readNBytes(length);
                    readLine();
                    return new String(bytes, StandardCharsets.UTF_8);
                }
                case '*': {
                    int count = Integer.parseInt(line);
                    if (count < 0) {
                        return null;
                    }

                    List<Object> items = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Each element is a full reply read recursively, so arrays inside arrays
                        // are handled too.
                        items.add(read());
                    }

                    return items;
                }
                default:
                    throw new IOException("Unexpected reply from Redis: " + (char) type + line);
            }
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;

            while ((c = in.read()) != -1) {
                if (c == '\r') {
                    // A line ends at the first carriage return; this read drops the line feed
                    // after it.
                    in.read();
                    break;
                }

                line.write(c);
            }

            return line.toString(StandardCharsets.UTF_8);
        }

        private void close() {
            try {
                // Closing the socket also closes its streams and makes a read blocked on another
                // thread throw.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
