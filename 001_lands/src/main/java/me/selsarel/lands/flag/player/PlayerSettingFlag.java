/*
 * Defines a player-targeted flag in the player module that builds its toggle permission from its
 * name and hands itself to the base class as the flag it manages.
 */
package me.selsarel.lands.flag.player;

import me.selsarel.lands.api.flags.enums.FlagModule;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.type.PlayerFlag;
import me.selsarel.lands.flag.impl.DefaultStateFlagBase;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class PlayerSettingFlag extends DefaultStateFlagBase<PlayerFlag> implements PlayerFlag {

	public PlayerSettingFlag(@NotNull Plugin plugin, @NotNull String name) {
		super(plugin, FlagTarget.PLAYER, name, true, false);
	}

	@Override
	public @NotNull FlagModule getModule() {
		return FlagModule.PLAYER;
	}

	protected PlayerFlag asPlayerFlag() {
		return this;
	}

	@Override
	public @NotNull String getTogglePermission() {
		// For a flag named fly this yields lands.player.setting.fly.
		return "lands.player.setting." + name;
	}

	@Override
	protected PlayerFlag getFlag() {
		return asPlayerFlag();
	}
}
