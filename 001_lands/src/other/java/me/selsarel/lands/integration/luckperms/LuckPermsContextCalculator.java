/*
 * Turns Lands state into LuckPerms permission contexts so permissions can depend on a player's
 * land. The constructor registers this calculator with the LuckPerms service if Bukkit has one
 * registered, and LuckPerms then calls calculate, which forwards to addPlayerContexts. That method
 * emits the seven area keys twice, once with the "_here" suffix and once without. It then adds a
 * combat-tag flag and one "lands_trusted_in" value per land the player owns. Area lookups go
 * through Placeholders, and player data comes from the storage, both taken from the plugin at
 * construction.
 */
package me.selsarel.lands.integration.luckperms;

import me.selsarel.lands.Lands;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.integration.placeholder.Placeholders;
import me.selsarel.lands.util.LandsLog;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.context.ContextConsumer;
import net.luckperms.api.context.ImmutableContextSet;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.NotNull;

public class LuckPermsContextCalculator implements ContextCalculator<Player> {
    /**
     * Context key names that LuckPerms permission nodes match against, so renaming any of them
     * changes what existing permission setups see.
     */
    private static final String trustedBoolKey = "lands_land_trusted_bool";
    private static final String landBoolKey = "lands_land_bool";
    private static final String combatTagKey = "lands_combat_tag_bool";
    private static final String landNameKey = "lands_land_name";
    private static final String landLevelKey = "lands_land_level";
    private static final String landAreaNameKey = "lands_land_area_name";
    private static final String nationLevelKey = "lands_nation_level";
    private static final String landAreaRoleNameKey = "lands_land_area_role_name";
    private static final String wildernessName = "wilderness";
    private final AbstractLandsStorage database;
    private final Placeholders placeholders;

    @SuppressWarnings("unchecked")
    public LuckPermsContextCalculator() {
        try {
            final RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
            // With no LuckPerms service registered, nothing is registered and nothing is logged.
            if (provider != null) {
                provider.getProvider().getContextManager().registerCalculator(this);
                LandsLog.info("[Integrations] Successfully loaded LuckPerms contexts. More information: https://wiki.example/luckperms-context");
            }
        } catch (final Throwable t) {
            LandsLog.error("[Integrations] Failed to load LuckPerms contexts. Please install the latest version of Luckperms.");
            t.printStackTrace();
        }

        this.database = Lands.getPlugin().getDatabase();
        this.placeholders = Lands.getPlugin().getPlaceholders();
    }

    // Contexts resolved with here = true get the "_here" suffix on their keys.
    private void addAreaContexts(final @NotNull Player player, final @NotNull ContextConsumer contextConsumer, final boolean here) {
        final AbstractArea area = placeholders.getArea(player, here);
        final String suffix = here ? "_here" : "";
        
        // A null area is treated as wilderness: both names become "wilderness", the flags become
        // "false", both levels become "0" and the role is the configured wilderness role. Both
        // branches emit the same seven keys.
        if (area == null) {
            contextConsumer.accept(landNameKey + suffix, wildernessName);
            contextConsumer.accept(landAreaNameKey + suffix, wildernessName);
            contextConsumer.accept(landBoolKey + suffix, "false");
            contextConsumer.accept(trustedBoolKey + suffix, "false");
            contextConsumer.accept(landLevelKey + suffix, "0");
            contextConsumer.accept(nationLevelKey + suffix, "0");
            contextConsumer.accept(landAreaRoleNameKey + suffix, Lands.getPlugin().getRolesConfig().getWildernessRole().getRoleName());
        } else {
            final ClaimedLand land = area.getLand();
            contextConsumer.accept(landNameKey + suffix, land.getCMDName());
            contextConsumer.accept(landAreaNameKey + suffix, area.getName());
            contextConsumer.accept(landBoolKey + suffix, "true");
            // Trust and role are looked up for this player's UUID in the resolved area, so they
            // can differ between the suffixed and plain sets.
            contextConsumer.accept(trustedBoolKey + suffix, String.valueOf(area.isTrusted(player.getUniqueId())));
            // The level is reported as its position number.
            contextConsumer.accept(landLevelKey + suffix, String.valueOf(land.getLevelRaw().getPosition()));
            // A land with no nation reports nation level "0", the same as wilderness.
            contextConsumer.accept(nationLevelKey + suffix, land.nation == null ? "0" : String.valueOf(land.nation.getLevel()));
            contextConsumer.accept(landAreaRoleNameKey + suffix, area.getRole(player.getUniqueId()).getName());
        }
    }

    public void addPlayerContexts(final @NotNull Player player, final @NotNull ContextConsumer contextConsumer) {
        // The two calls differ only in the here flag, so the suffixed and plain keys never
        // collide.
        addAreaContexts(player, contextConsumer, true);
        addAreaContexts(player, contextConsumer, false);

        final PlayerLandData playerData = database.getPlayerOrDefault(player);
        // Emits "true" whenever getCombatTag2 returns non-null, and "false" otherwise.
        contextConsumer.accept(combatTagKey, String.valueOf(playerData.getCombatTag2() != null));

        // Names go into one set, so a player owning three lands gets three values under the same
        // key, and owning none passes an empty set.
        final ImmutableContextSet.Builder builder = ImmutableContextSet.builder();
        for (final ClaimedLand claimedLand : playerData.getOwnedLands()) {
            builder.add("lands_trusted_in", claimedLand.getCMDName());
        }
        contextConsumer.accept(builder.build());
    }

    @Override
    public void calculate(final @NotNull Player subject, final @NotNull ContextConsumer contextConsumer) {
        // The subject is always a Player.
        addPlayerContexts(subject, contextConsumer);
    }
}
