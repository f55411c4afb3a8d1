package me.selsarel.lands.database;

import me.selsarel.lands.util.EventUtils.DatabaseType;

import org.jetbrains.annotations.NotNull;

/**
 * Insert-or-update statements of a Lands SQL table layout without ulid columns, in one SQL
 * dialect; the legacy SQL storages take the relation, server and player statements, which fit
 * their tables. Each statement has "{0}" where the table name goes. The subclasses pass them in
 * this order: worlds, relations, server, lands, land containers, nations, players.
 */
public abstract class UpsertQueries {

    /**
     * Version of the table layout the statements are written for.
     */
    private final int schemaVersion;
    private final String world;
    private final String relation;
    private final String server;
    private final String land;
    private final String container;
    private final String nation;
    private final String player;

    protected UpsertQueries(int schemaVersion, @NotNull String world, @NotNull String relation, @NotNull String server,
                            @NotNull String land, @NotNull String container, @NotNull String nation, @NotNull String player) {
        this.schemaVersion = schemaVersion;
        this.world = world;
        this.relation = relation;
        this.server = server;
        this.land = land;
        this.container = container;
        this.nation = nation;
        this.player = player;
    }

    @NotNull
    public abstract DatabaseType.Dialect getDialect();

    @NotNull
    public String getWorldQuery() {
        return world;
    }

    @NotNull
    public String getRelationQuery() {
        return relation;
    }

    @NotNull
    public String getServerQuery() {
        return server;
    }

    @NotNull
    public String getLandQuery() {
        return land;
    }

    @NotNull
    public String getContainerQuery() {
        return container;
    }

    @NotNull
    public String getNationQuery() {
        return nation;
    }

    @NotNull
    public String getPlayerQuery() {
        return player;
    }

}
