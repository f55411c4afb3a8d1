package me.selsarel.lands.implementation.api.flags.types;

import me.selsarel.lands.api.flags.enums.FlagModule;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.flag.impl.DefaultStateFlagBase;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * A natural flag, built in or made by another plug-in through the API: spawning, spreading and
 * griefing in a land, on or off for the whole land.
 */
public class NaturalFlagImpl extends DefaultStateFlagBase<NaturalFlag> implements NaturalFlag {

    public NaturalFlagImpl(@NotNull Plugin plugin, @NotNull String name) {
        this(plugin, FlagTarget.PLAYER, name, true, false);
    }

    public NaturalFlagImpl(@NotNull Plugin plugin, @NotNull FlagTarget target, @NotNull String name, boolean displayInWilderness, boolean alwaysAllowInWilderness) {
        super(plugin, target, name, displayInWilderness, alwaysAllowInWilderness);
    }

    @Override
    protected NaturalFlag getFlag() {
        return this;
    }

    @Override
    @NotNull
    public FlagModule getModule() {
        return FlagModule.LAND;
    }

    @Override
    @NotNull
    public String getTogglePermission() {
        return "lands.land.setting." + name;
    }
}
