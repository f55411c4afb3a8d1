/*
 * Player record that also counts as recently active whenever hasProgress() is true, whatever the
 * parent's own check returns.
 */
package me.selsarel.lands.command.map.user;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.player.PlayerInfo;

public class PermissionHolder extends PlayerInfo {

    public PermissionHolder(UUID uuid, String name) {
        super(uuid, name);
    }

    public PermissionHolder(JsonObject json) {
        super(json);
    }

    @Override
    public boolean isRecentlyActive() {
        return hasProgress() || super.isRecentlyActive();
    }

}
