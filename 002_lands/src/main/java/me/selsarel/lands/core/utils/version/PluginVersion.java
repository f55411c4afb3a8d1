package me.selsarel.lands.core.utils.version;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * The game version of the server the plug-in runs on.
 */
public class PluginVersion {

    private final MinecraftVersion version;
    private final Info info;

    public PluginVersion(@NotNull MinecraftVersion version, @NotNull Info info) {
        this.version = version;
        this.info = info;
    }

    @NotNull
    public MinecraftVersion getVersion() {
        return version;
    }

    /**
     * The exact version numbers, e.g. 1, 19 and 4 for "1.19.4".
     */
    @NotNull
    public Info getInfo() {
        return info;
    }

    /**
     * The game versions the plug-in tells apart.
     */
    public enum MinecraftVersion {
        v1_13(13),
        v1_14(14),
        v1_15(15),
        v1_16(16),
        v1_17(17),
        v1_18(18),
        v1_19(19),
        v1_20(20),
        v1_21(21);

        private final int minor;

        MinecraftVersion(int minor) {
            this.minor = minor;
        }

        public int getMinor() {
            return minor;
        }

        /**
         * The version of the plug-in's server; a server newer or older than the known ones, or one
         * whose version can't be read, gives the fallback.
         */
        @NotNull
        public static MinecraftVersion detect(@NotNull Plugin plugin, @NotNull MinecraftVersion fallback) {
            Info info = Info.of(plugin);

            for (MinecraftVersion version : values()) {
                if (version.minor == info.getMinor()) {
                    return version;
                }
            }

            return fallback;
        }
    }

    /**
     * Version numbers "major.minor.patch".
     */
    public static class Info {

        private final int major;
        private final int minor;
        private final int patch;

        public Info(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * The version of the plug-in's server, read from e.g. "1.19.4-R0.1-SNAPSHOT"; parts that
         * can't be read are 0.
         */
        @NotNull
        public static Info of(@NotNull Plugin plugin) {
            return parse(plugin.getServer().getBukkitVersion());
        }

        @NotNull
        public static Info parse(@NotNull String text) {
            String[] parts = text.split("-")[0].split("\\.");
            return new Info(part(parts, 0), part(parts, 1), part(parts, 2));
        }

        private static int part(String[] parts, int index) {
            try {
                return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getPatch() {
            return patch;
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }
    }
}
