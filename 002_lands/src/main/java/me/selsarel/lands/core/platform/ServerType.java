package me.selsarel.lands.core.platform;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of server software the plug-in runs on, found by the classes it has.
 */
public enum ServerType {
    /** Regions ticked on several threads; entity and location tasks run on their region. */
    FOLIA("io.papermc.paper.threadedregions.RegionizedServer"),
    /** Several servers sharing one world; chunks may belong to another server. */
    MULTIPAPER("com.github.puregero.multilib.MultiLib"),
    PAPER("com.destroystokyo.paper.PaperConfig"),
    SPIGOT("org.spigotmc.SpigotConfig"),
    BUKKIT(null);

    private final String marker;

    ServerType(String marker) {
        this.marker = marker;
    }

    /**
     * The type of this server: the first whose marker class exists.
     */
    @NotNull
    public static ServerType detect() {
        for (ServerType type : values()) {
            if (type.marker == null) {
                return type;
            }

            try {
                Class.forName(type.marker, false, ServerType.class.getClassLoader());
                return type;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }

        return BUKKIT;
    }
}
