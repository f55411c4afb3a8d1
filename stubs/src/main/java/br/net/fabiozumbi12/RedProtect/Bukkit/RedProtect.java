// Stand-in for RedProtect's API (br.net.fabiozumbi12.RedProtect.Bukkit.RedProtect): the plug-in's
// single instance, through which its API is reached.
package br.net.fabiozumbi12.RedProtect.Bukkit;

import br.net.fabiozumbi12.RedProtect.Bukkit.API.RedProtectAPI;

import org.jetbrains.annotations.NotNull;

public final class RedProtect {

    private static final RedProtect INSTANCE = new RedProtect();

    private final RedProtectAPI api = new RedProtectAPI();

    private RedProtect() {
    }

    @NotNull
    public static RedProtect get() {
        return INSTANCE;
    }

    @NotNull
    public RedProtectAPI getAPI() {
        return api;
    }
}
