/*
 * Supplies LuckPerms with per-player contexts built from Lands data, so permissions can depend on
 * where a player stands and which lands they belong to. The constructor finds LuckPerms through
 * Bukkit's services manager and registers this object as a calculator. LuckPerms then calls
 * calculate, which hands off to calculateContexts. That method runs addLandContexts twice, once
 * for the "here" area and once for the other lookup. It then adds a combat-tag flag and one
 * lands_trusted_in value per land in the player's land set.
 */
package me.selsarel.lands.integration.luckperms;

import me.selsarel.lands.Lands;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.integration.placeholder.core.LandsPlaceholders;
import me.selsarel.lands.common.LandsLogger;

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
     * Context keys; those ending in "_bool" always receive the strings "true" or "false".
     */
    private static final String landTrustedKey = "lands_land_trusted_bool";
    private static final String landKey = "lands_land_bool";
    private static final String combatTagKey = "lands_combat_tag_bool";
    private static final String landNameKey = "lands_land_name";
    private static final String landLevelKey = "lands_land_level";
    private static final String areaNameKey = "lands_land_area_name";
    private static final String nationLevelKey = "lands_nation_level";
    private static final String areaRoleNameKey = "lands_land_area_role_name";
    /**
     * Reported as both land and area name when the player has no area.
     */
    private static final String wildernessName = "wilderness";
    private final LandsDataManager database;
    private final LandsPlaceholders placeholders;

    /**
     * Any Throwable from the lookup or registration, such as missing LuckPerms API classes, is
     * caught and logged, so Lands keeps loading. If no LuckPerms provider is registered, nothing
     * is registered and nothing is logged. The two fields are assigned after the try block in
     * every case.
     */
    public LuckPermsContextCalculator() {
        try {
            final RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);

            if (provider != null) {
                LuckPerms luckPerms = provider.getProvider();

                luckPerms.getContextManager().registerCalculator(this);
                LandsLogger.info("[Integrations] Successfully loaded LuckPerms contexts. More information: https://docs.example/Luckperms-Context");
            }
        } catch (Throwable e) {
            LandsLogger.warning("[Integrations] Failed to load LuckPerms contexts. Please install the latest version of Luckperms.");
            e.printStackTrace();
        }

        this.database = Lands.getPlugin().getDatabase();
        this.placeholders = Lands.getPlugin().getPlaceholders();
    }

    /**
     * The here flag chooses which area placeholders.getArea resolves and appends "_here" to every
     * key. The two calls in calculateContexts therefore fill separate keys, for example
     * lands_land_name_here and lands_land_name.
     */
    private void addLandContexts(@NotNull Player player, @NotNull ContextConsumer consumer, boolean here) {
        AbstractArea area = placeholders.getArea(player, here);
        String appender = here ? "_here" : "";

        // No area means wilderness: fixed defaults, with level values of "0" and the role taken
        // from the configured visitor role.
        if (area == null) {
            consumer.accept(landNameKey + appender, wildernessName);
            consumer.accept(areaNameKey + appender, wildernessName);
            consumer.accept(landKey + appender, "false");
            consumer.accept(landTrustedKey + appender, "false");
            consumer.accept(landLevelKey + appender, "0");
            consumer.accept(nationLevelKey + appender, "0");
            consumer.accept(areaRoleNameKey + appender, Lands.getPlugin().getRolesConfig().getVisitorRole().getName());
        } else {
            ClaimedLand land = area.getParent();
            // The nation may be null, which later yields a nation level of "0".
            NationImpl nation = land.namedAreas();

            consumer.accept(landNameKey + appender, land.getCMDName());
            consumer.accept(areaNameKey + appender, area.getName());
            consumer.accept(landKey + appender, "true");
            // Trust and role are checked against the area itself, not its parent land.
            consumer.accept(landTrustedKey + appender, String.valueOf(area.isTrusted(player.getUniqueId())));
            consumer.accept(landLevelKey + appender, String.valueOf(land.levelAreas().getPosition()));
            consumer.accept(nationLevelKey + appender, nation == null ? "0" : String.valueOf(nation.getLevelInfo().getPosition()));
            consumer.accept(areaRoleNameKey + appender, area.getPlayerRole(player.getUniqueId()).getName());
        }
    }

    public void calculateContexts(@NotNull Player player, @NotNull ContextConsumer consumer) {
        addLandContexts(player, consumer, true);
        addLandContexts(player, consumer, false);

        // The returned player record is used without a null check, so one is expected to exist for
        // the player.
        LandPlayerBase landPlayer = database.getLandPlayer(player);
        consumer.accept(combatTagKey, String.valueOf(landPlayer.getCombatTagRef() != null));

        // Collects several values under the same key; a player in two lands gets two
        // lands_trusted_in entries.
        ImmutableContextSet.Builder builder = ImmutableContextSet.builder();
        for (ClaimedLand trustedLand : landPlayer.getLandSet()) {
            builder.add("lands_trusted_in", trustedLand.getCMDName());
        }

        consumer.accept(builder.build());
    }

    /**
     * Entry point LuckPerms invokes when it needs this player's contexts.
     */
    @Override
    public void calculate(@NotNull Player target, @NotNull ContextConsumer consumer) {
        calculateContexts(target, consumer);
    }
}
