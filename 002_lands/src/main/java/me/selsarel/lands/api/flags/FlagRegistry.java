package me.selsarel.lands.api.flags;

import java.util.Collection;
import java.util.List;

import me.selsarel.lands.api.flags.enums.FlagModule;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.PlayerFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All flags, the built-in ones and those of other plug-ins, by name.
 */
public interface FlagRegistry {

    /**
     * Registers the flag and returns it.
     *
     * @throws me.selsarel.lands.api.exceptions.FlagConflictException if a flag of that name exists
     */
    @NotNull Flag<?> register(@NotNull Flag<?> flag);

    /**
     * Whether the name can be given to a new flag.
     */
    boolean isValidName(@NotNull String name);

    @Nullable Flag<?> get(@NotNull String name);

    @Nullable RoleFlag getRole(@NotNull String name);

    @Nullable NaturalFlag getNatural(@NotNull String name);

    @Nullable PlayerFlag getPlayer(@NotNull String name);

    @NotNull Collection<RoleFlag> getRoleFlags();

    @NotNull List<RoleFlag> getRoleFlags(@NotNull RoleFlagCategory category);

    @NotNull List<RoleFlag> getRoleFlags(@NotNull RoleFlagCategory category, @NotNull FlagModule module);

    @NotNull Collection<NaturalFlag> getNaturalFlags();

    @NotNull Collection<PlayerFlag> getPlayerFlags();

    /**
     * The flag a player needs to use the block with the item in hand (null: empty hand), or null
     * if that needs none.
     */
    @Nullable RoleFlag getInteract(@NotNull Block block, @Nullable ItemStack item);
}
