/*
 * Enforces land protection flags on entity activity: spawning, damage, explosions, projectiles,
 * potions, vehicles, hanging entities, taming, gliding and raids. Where they can, handlers find a
 * responsible player, either directly or through a projectile shooter, a tamed animal's owner, a
 * vehicle passenger or a placer UUID kept in persistent data, and check that player's role flag at
 * the target. Without such a player they fall back to natural flags such as ENTITY_GRIEFING or
 * TNT_GRIEFING. reload must run before any spawn event. Two fields carry state between events:
 * explosionSource, which a task delayed by 50 ms clears, and hangingSnapshot, the last PHYSICS
 * break decision for a hanging entity.
 */
package me.selsarel.lands.listeners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.war.CaptureFlagBlock;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.BlockMaterialSets;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.raid.RaidTriggerEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.BlockProjectileSource;
import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityProtectionListener extends AbstractSignListener implements Listener {
    /**
     * Consumed by onVehicleCreate, which stamps the next created vehicle with this UUID as its
     * placer and then resets the field to null, so one value applies to one vehicle only.
     */
    public static UUID pendingPlacerId = null;
    /**
     * Stays null until reload runs. isSpawnReasonAllowed reads it without a null check,
     * so loading must happen before any spawn event.
     */
    private static Set<SpawnReason> checkedSpawnReasons;
    /**
     * Entity from the latest ExplosionPrimeEvent. onEntityDamage uses it to pick the griefing flag
     * for explosion damage, and onVehicleDamage treats a non-null value as a recent explosion.
     * Only one source is held at a time, so a later prime replaces the earlier one.
     */
    @Nullable
    private Entity explosionSource;
    /**
     * Last PHYSICS-break decision for a hanging entity, tied to its UUID and block position.
     * Repeated physics events for the same entity at the same block reuse it instead of scanning
     * nearby players again.
     */
    @Nullable
    private HangingState hangingSnapshot;

    /**
     * True only when entity is Tameable and has a non-null owner whose UUID equals player's UUID.
     * Any other entity, or an untamed one, gives false.
     */
    public static boolean isTamedBy(Entity entity, Entity player) {
        if (!(entity instanceof Tameable tameable)) {
            return false;
        }
        AnimalTamer owner = tameable.getOwner();
        return owner != null && owner.getUniqueId().equals(player.getUniqueId());
    }

    /**
     * Maps an entity to the role flag a player needs to attack it. Players need ATTACK_PLAYER,
     * armor stands BLOCK_BREAK, animal-set types ATTACK_ANIMAL and monster-set types
     * ATTACK_MONSTER. The animal set is tested before the monster set, so a type in both gets
     * ATTACK_ANIMAL. Anything unmatched yields null, and each caller decides what null means.
     */
    @Nullable
    public static RoleFlag getAttackFlag(Entity entity) {
        EntityType type = entity.getType();
        if (type == EntityType.PLAYER) {
            return Flags.ATTACK_PLAYER;
        } else if (type == EntityType.ARMOR_STAND) {
            return Flags.BLOCK_BREAK;
        } else if (BlockMaterialSets.animalTypes.contains(type)) {
            return Flags.ATTACK_ANIMAL;
        } else if (BlockMaterialSets.monsterTypes.contains(type)) {
            return Flags.ATTACK_MONSTER;
        } else if (entity.getType() == EntityType.VILLAGER) {
            return Flags.ATTACK_ANIMAL;
        }
        return null;
    }

    /**
     * Reads the placer UUID stored as a string under the configured "placer" key, and returns null
     * when nothing is stored there. UUID.fromString throws IllegalArgumentException if the stored
     * text is not a valid UUID.
     */
    @Nullable
    public static UUID getPlacer(PersistentDataHolder holder) {
        PersistentDataContainer container = holder.getPersistentDataContainer();
        NamespacedKey key = LandsConfig.getInstance().getKey("placer");
        return container.has(key, PersistentDataType.STRING) ? UUID.fromString(container.get(key, PersistentDataType.STRING)) : null;
    }

    /**
     * Falls back to LandsDataManager.CONSOLE_UUID when no placer is stored, so the result is never
     * null.
     */
    @NotNull
    public static UUID getPlacerOrServer(PersistentDataHolder holder) {
        UUID uuid = getPlacer(holder);
        return uuid == null ? LandsDataManager.CONSOLE_UUID : uuid;
    }

    /**
     * Writes uuid as a string under the same "placer" key that getPlacer reads, replacing any
     * earlier value. uuid must be non-null because toString is called on it.
     */
    public static void setPlacer(PersistentDataHolder holder, UUID uuid) {
        holder.getPersistentDataContainer().set(LandsConfig.getInstance().getKey("placer"), PersistentDataType.STRING, uuid.toString());
    }

    /**
     * Worlds without land data allow every spawn. Phantoms are matched against PHANTOM_SPAWN
     * before either set is consulted, so a phantom listed in the monster set still uses its own
     * flag. Types in neither set are always allowed. Example: a type in the monster set spawns
     * only where MONSTER_SPAWN is set at location.
     */
    public static boolean isNaturalSpawnAllowed(EntityType type, Location location) {
        LandWorldImpl landWorld = Lands.getPlugin().getDatabase().getWorld(location.getWorld());
        if (landWorld == null) {
            return true;
        } else {
            NaturalFlag flag;
            if (type == EntityType.PHANTOM) {
                flag = Flags.PHANTOM_SPAWN;
            } else if (BlockMaterialSets.animalTypes.contains(type)) {
                flag = Flags.ANIMAL_SPAWN;
            } else {
                if (!BlockMaterialSets.monsterTypes.contains(type)) {
                    return true;
                }

                flag = Flags.MONSTER_SPAWN;
            }

            return landWorld.hasNaturalFlag(location, flag);
        }
    }

    @Override
    public void reload() {
        // The set is replaced rather than cleared, and it is rebuilt from scratch on every reload.
        checkedSpawnReasons = new HashSet<>();
        for (String name : new String[]{"NATURAL", "DEFAULT", "LIGHTNING", "NETHER_PORTAL", "REINFORCEMENTS", "SILVERFISH_BLOCK",
                "TRAP", "VILLAGE_INVASION", "PATROL", "RAID"}) {
            SpawnReason reason;
            // valueOf throws for names the running server's SpawnReason lacks, and such names are
            // skipped. This lets the same list load on servers whose enum is missing some of these
            // constants.
            try {
                reason = CreatureSpawnEvent.SpawnReason.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            checkedSpawnReasons.add(reason);
        }
        // SPAWNER is checked only when monster spawners are flagged in config. canSpawnAt also
        // reads this setting for spawner spawns.
        if (LandsConfig.getInstance().isMonsterSpawnersFlagged()) {
            checkedSpawnReasons.add(SpawnReason.SPAWNER);
        }
    }

    // Explosion, TNT_GRIEFING
    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onBlockExplode(BlockExplodeEvent event) {
        // Exploding blocks are judged by TNT_GRIEFING at the block's location. In handleExplosion,
        // a denial therefore cancels the whole event, not just the block damage.
        this.handleExplosion(event, event.getBlock().getLocation(), event.blockList(), Flags.TNT_GRIEFING);
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onBlockForm(BlockFormEvent event) {
        // The new block's material picks the flag: snow-melt materials use SNOW_MELT, plant-growth
        // materials use PLANT_GROWTH, and any other material is left alone. The snow-melt set is
        // tested first, so a material in both sets uses SNOW_MELT.
        Material type = event.getNewState().getType();
        NaturalFlag flag;
        if (BlockMaterialSets.snowMeltMaterials.contains(type)) {
            flag = Flags.SNOW_MELT;
        } else {
            if (!BlockMaterialSets.plantGrowthMaterials.contains(type)) {
                return;
            }

            flag = Flags.PLANT_GROWTH;
        }

        if (!instance.isNaturalFlagSet(event.getBlock().getLocation(), flag)) {
            event.setCancelled(true);
        }
    }

    /**
     * Only changes caused by a player are checked. Taking liquid out (bucket or bottle fill)
     * counts as breaking the cauldron, and putting liquid in counts as placing. Other reasons,
     * non-player entities and a null entity all pass. The handler lacks ignoreCancelled, so it
     * also runs on events that earlier listeners cancelled.
     */
    @EventHandler
    public void onCauldronChange(CauldronLevelChangeEvent event) {
        @Nullable Entity entity = event.getEntity();
        if (entity != null && entity.getType() == EntityType.PLAYER) {
            switch (event.getReason()) {
                case BUCKET_FILL:
                case BOTTLE_FILL:
                    if (!instance.checkRoleFlag(instance.getLandPlayer((Player) entity), event.getBlock().getLocation(), Material.CAULDRON,
                            Flags.BLOCK_BREAK, true)) {
                        event.setCancelled(true);
                    }
                    break;
                case BUCKET_EMPTY:
                case BOTTLE_EMPTY:
                    if (!instance.checkRoleFlag(instance.getLandPlayer((Player) entity), event.getBlock().getLocation(), Material.CAULDRON,
                            Flags.BLOCK_PLACE, true)) {
                        event.setCancelled(true);
                    }
            }
        }
    }

    /**
     * Reasons outside checkedSpawnReasons are always allowed, while listed reasons defer to
     * isNaturalSpawnAllowed. Example: a BREEDING spawn passes without any flag lookup, but a
     * NATURAL spawn of a monster-set type needs MONSTER_SPAWN at its location.
     */
    public static boolean isSpawnReasonAllowed(SpawnReason reason, EntityType type, Location location) {
        return !checkedSpawnReasons.contains(reason) || isNaturalSpawnAllowed(type, location);
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!isSpawnReasonAllowed(event.getSpawnReason(), event.getEntityType(), event.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onEntityBlockForm(EntityBlockFormEvent event) {
        Entity entity = event.getEntity();
        EntityType type = entity.getType();
        // Players forming blocks, such as frost-walker ice, need BLOCK_PLACE for the resulting
        // block type at that spot.
        if (type == EntityType.PLAYER) {
            Player player = (Player) entity;
            Block block = event.getBlock();
            if (!instance.checkRoleFlag(instance.getLandPlayer(player), block.getLocation(), block.getType(), Flags.BLOCK_PLACE, true)) {
                event.setCancelled(true);
            }
        } else if (BlockMaterialSets.monsterTypes.contains(type)) {
            AbstractArea area = instance.getAreaAt(event.getBlock().getLocation());
            if (area != null) {
                if (type == EntityType.SNOWMAN) {
                    if (!area.hasNaturalFlag(Flags.SNOW_MELT)) {
                        event.setCancelled(true);
                    }
                } else {
                    event.setCancelled(true);
                }
            }
        }
    }

    @EventHandler(
            priority = EventPriority.LOWEST,
            ignoreCancelled = true
    )
    // Entity, ENTITY_GRIEFING
    public void onEntityBreakDoor(EntityBreakDoorEvent event) {
        if (!instance.isNaturalFlagSet(event.getBlock().getLocation(), Flags.ENTITY_GRIEFING)) {
            event.setCancelled(true);
        }
    }

    // By an Entity (Flags.ENTITY_GRIEFING), By Falling Block prevent by piston
    @EventHandler(
            priority = EventPriority.NORMAL,
            ignoreCancelled = true
    )
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Villager block changes are never checked.
        if (event.getEntityType() == EntityType.VILLAGER) {
            return;
        }
        LandWorldImpl landWorld = instance.getWorld(event.getBlock().getWorld());
        if (landWorld == null) {
            return;
        }
        Block block = event.getBlock();
        Location location = block.getLocation();
        LandContainer container = instance.getChunk(location);
        // A change at a block that holds a land block is refused whatever the entity is, before
        // any flag is consulted.
        if (container != null && container.hasLandBlockAt(block)) {
            event.setCancelled(true);
            return;
        }
        // Only falling sand or gravel is examined here, and only when a MOVING_PISTON sits two
        // blocks below it and primed TNT lies within 3 blocks horizontally and 1 vertically. In
        // that case the change is cancelled and the block is set to air. Every other falling block
        // passes.
        if (event.getEntityType() == EntityType.FALLING_BLOCK) {
            if ((block.getType() == Material.SAND || block.getType() == Material.GRAVEL) && block.getRelative(BlockFace.DOWN).getRelative(BlockFace.DOWN).getType() == Material.MOVING_PISTON) {
                if (!block.getWorld().getNearbyEntities(block.getLocation(), 3.0D, 1.0D, 3.0D, (nearby) -> nearby.getType() == EntityType.PRIMED_TNT).isEmpty()) {
                    event.setCancelled(true);
                    block.setType(Material.AIR);
                }
            }

        } else {
            // Vehicles are judged by the first player among their passengers, who needs
            // BLOCK_BREAK from the area or, outside any area, from the wilderness rules. A vehicle
            // without a player passenger passes.
            if (event.getEntity() instanceof Vehicle) {
                Vehicle vehicle = (Vehicle) event.getEntity();
                Player player = null;

                for (Entity passenger : vehicle.getPassengers()) {
                    if (passenger.getType() == EntityType.PLAYER) {
                        player = (Player) passenger;
                        break;
                    }
                }

                if (player == null) {
                    return;
                }

                // A null container means no land chunk here, so the block counts as wilderness.
                AbstractArea area = container == null ? null : container.getAreaAt(location);
                if (area == null) {
                    if (!landWorld.hasWildernessRoleFlag(instance.getLandPlayer(player), location, Flags.BLOCK_BREAK, false)) {
                        event.setCancelled(true);
                    }
                } else if (!area.checkRoleFlag(instance.getLandPlayer(player), Flags.BLOCK_BREAK, block.getType(), false)) {
                    event.setCancelled(true);
                }
            } else if (Lands.getPlugin().getVersion().isGriefable(event.getEntity())) {
                AbstractArea area = container == null ? null : container.getAreaAt(location);
                if (area == null) {
                    if (!landWorld.isNaturalFlagSet(Flags.ENTITY_GRIEFING)) {
                        event.setCancelled(true);
                    }
                } else if (!area.hasNaturalFlag(Flags.ENTITY_GRIEFING)) {
                    event.setCancelled(true);
                }
            }

        }
    }

    /**
     * TNT minecarts and primed TNT map to TNT_GRIEFING, and every other source maps to
     * ENTITY_GRIEFING.
     */
    private NaturalFlag getGriefingFlag(Entity entity) {
        EntityType type = entity.getType();
        return type != EntityType.MINECART_TNT && type != EntityType.PRIMED_TNT ? Flags.ENTITY_GRIEFING : Flags.TNT_GRIEFING;
    }

    // No damage role, explosion and dragon breath damage
    @EventHandler(
            priority = EventPriority.HIGH,
            ignoreCancelled = true
    )
    public void onEntityDamage(EntityDamageEvent event) {
        // CUSTOM damage is never checked here.
        if (event.getCause() == DamageCause.CUSTOM) {
            return;
        }
        Entity entity = event.getEntity();
        LandWorldImpl landWorld = instance.getWorld(entity.getWorld());
        if (landWorld == null) {
            return;
        }
        DamageCause cause = event.getCause();
        // Dragon breath hurts players only where ENTITY_GRIEFING is set. Any cause other than a
        // direct entity attack is cancelled when the player holds NO_DAMAGE at their location.
        // Direct attacks are left to onEntityDamageByEntity.
        if (entity.getType() == EntityType.PLAYER) {
            if (cause == EntityDamageEvent.DamageCause.DRAGON_BREATH) {
                if (!landWorld.hasNaturalFlag(entity.getLocation(), Flags.ENTITY_GRIEFING)) {
                    event.setCancelled(true);
                }
            } else if (cause != DamageCause.ENTITY_ATTACK && instance.hasRoleFlag(entity.getUniqueId(), entity.getLocation(), Flags.NO_DAMAGE)) {
                event.setCancelled(true);
            }
        } else {
            // Non-players are checked only for explosions and dragon breath. Explosion damage uses
            // the flag of the last primed source: a WITHER_SKULL source is never blocked, and
            // damage passes when no source is recorded. Example: a creeper blast on a cow needs
            // ENTITY_GRIEFING, and a primed TNT blast needs TNT_GRIEFING.
            NaturalFlag flag;
            switch (cause) {
                case BLOCK_EXPLOSION:
                case ENTITY_EXPLOSION:
                    if (explosionSource != null) {
                        if (explosionSource.getType() == EntityType.WITHER_SKULL) {
                            return;
                        }
                        flag = this.getGriefingFlag(explosionSource);
                        break;
                    }
                    return;
                case DRAGON_BREATH: // Entity Griefing
                    flag = Flags.ENTITY_GRIEFING;
                    break;
                default:
                    return;
            }

            if (!instance.isNaturalFlagSet(entity.getLocation(), flag)) {
                event.setCancelled(true);
            }

        }
    }

    @EventHandler(
            priority = EventPriority.NORMAL,
            ignoreCancelled = true
    )
    // Pvp, monsters/animals
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        LandWorldImpl landWorld = instance.getWorld(entity.getWorld());
        if (landWorld == null) {
            return;
        }
        Entity damager = event.getDamager();
        Player player = null;
        // Set to 1 when a projectile damager is burning. A denied non-player hit then also clears
        // the fire ticks on the target.
        int burning = 0;
        if (damager instanceof Player) {
            player = (Player) damager;
        } else if (damager instanceof Projectile) {
            Projectile projectile = (Projectile) damager;
            ProjectileSource shooter = projectile.getShooter();
            if (damager.getFireTicks() != 0) {
                burning = 1;
            }
            if (shooter instanceof Entity) {
                if (shooter instanceof Player) {
                    player = (Player) shooter;
                } else {
                    damager = (Entity) shooter;
                }
            } else if (shooter instanceof Block) {
                Block block = (Block) shooter;
                AbstractArea area = landWorld.getRegionAt(entity.getLocation());
                if (area != null && !area.equals(landWorld.getRegionAt(block.getLocation()))) {
                    event.setCancelled(true);
                }
                return;
            }
        } else if (damager instanceof Tameable) {
            Tameable tameable = (Tameable) damager;
            AnimalTamer owner = tameable.getOwner();
            if (owner != null) {
                player = Bukkit.getPlayer(owner.getUniqueId());
            }
        }
        // with player attacking
        if (player != null) {
            RoleFlag flag = getAttackFlag(entity);
            if (flag != null) {
                if (flag == Flags.ATTACK_PLAYER) {
                    if (!instance.canDamage(player, (Player) entity, entity.getLocation(), true, true)) {
                        event.setCancelled(true);
                        entity.setFireTicks(0);
                    }
                } else if (!instance.checkRoleFlag(instance.getLandPlayer(player), entity.getLocation(), null, flag, true)) {
                    event.setCancelled(true);
                    if (burning != 0) {
                        entity.setFireTicks(0);
                    }
                }
            } else if (!instance.checkRoleFlag(instance.getLandPlayer(player), entity.getLocation(), null, Flags.BLOCK_BREAK, true)) {
                event.setCancelled(true);
            }
        } else {
            // Without a player attacker, only targets inside a region are checked. Fireworks never
            // hurt anything there, and players holding NO_DAMAGE are spared.
            AbstractArea area = landWorld.getRegionAt(entity.getLocation());
            if (area != null) {
                if (damager.getType() == EntityType.FIREWORK) {
                    event.setCancelled(true);
                } else if (entity.getType() == EntityType.PLAYER && area.hasRoleFlagWithRoles(entity.getUniqueId(), Flags.NO_DAMAGE)) {
                    event.setCancelled(true);
                } else {
                    // For monster damagers, monster-on-monster fights pass and armor stands or
                    // non-living targets need ENTITY_GRIEFING. Players need ATTACK_MONSTER, and
                    // withers hitting animal-set types need WITHER_ATTACK_ANIMAL. Every other case
                    // passes.
                    if (BlockMaterialSets.monsterTypes.contains(damager.getType())) {
                        if (BlockMaterialSets.monsterTypes.contains(entity.getType())) {
                            return;
                        }
                        if (entity.getType() == EntityType.ARMOR_STAND || !(entity instanceof LivingEntity)) {
                            if (!area.hasNaturalFlag(Flags.ENTITY_GRIEFING)) {
                                event.setCancelled(true);
                            }
                        } else if (entity.getType() == EntityType.PLAYER) {
                            if (!area.checkRoleFlag(instance.getLandPlayer((Player) entity), Flags.ATTACK_MONSTER, null, false)) {
                                event.setCancelled(true);
                            }
                        } else if (damager.getType() == EntityType.WITHER && BlockMaterialSets.animalTypes.contains(entity.getType())) {
                            if (!area.hasNaturalFlag(Flags.WITHER_ATTACK_ANIMAL)) {
                                event.setCancelled(true);
                            }
                        }
                    } else if (!area.equals(landWorld.getRegionAt(damager.getLocation()))) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onEntityExplode(EntityExplodeEvent event) {
        NaturalFlag flag;
        try {
            // Primed TNT uses TNT_GRIEFING and any other exploding entity uses ENTITY_GRIEFING. If
            // getEntityType throws NullPointerException, TNT_GRIEFING is used.
            flag = event.getEntityType() == EntityType.PRIMED_TNT ? Flags.TNT_GRIEFING : Flags.ENTITY_GRIEFING;
        } catch (NullPointerException e) {
            flag = Flags.TNT_GRIEFING;
        }
        handleExplosion(event, event.getLocation(), event.blockList(), flag);
    }

    // Flags.getInteract()
    @EventHandler(
            priority = EventPriority.LOWEST,
            ignoreCancelled = true
    )
    public void onEntityInteract(EntityInteractEvent event) {
        Block block = event.getBlock();
        // Ender chests are never checked.
        if (block.getType() == Material.ENDER_CHEST) {
            return;
        }
        LandWorldImpl land = instance.getWorld(block.getWorld());
        if (land == null) {
            return;
        }
        // Blocks with no interact flag need no check, and neither do blocks outside every region.
        RoleFlag flag = Flags.getInteract(event.getBlock());
        if (flag == null) {
            return;
        }
        AbstractArea area = land.getRegionAt(event.getBlock().getLocation());
        if (area == null) {
            return;
        }
        // A player shooter needs INTERACT_GENERAL rather than the block's own flag, and a block
        // shooter must lie in the same area as the target. A projectile with no shooter is always
        // refused, while other shooters such as mobs pass.
        if (event.getEntity() instanceof Projectile) {
            Projectile projectile = (Projectile) event.getEntity();
            ProjectileSource source = projectile.getShooter();
            if (source != null) {
                if (source instanceof Player) {
                    Player player = (Player) source;
                    if (!area.checkRoleFlag(instance.getLandPlayer(player), Flags.INTERACT_GENERAL, null, true)) {
                        event.setCancelled(true);
                    }
                } else if (source instanceof Block && !area.equals(instance.getAreaAt(((Block) source).getLocation()))) {
                    event.setCancelled(true);
                }
            } else {
                event.setCancelled(true);
            }
        } else {
            // Non-projectile entities are judged by their player passengers, and the first
            // passenger lacking the block's interact flag cancels the event. An entity with no
            // player passenger, such as a mob on a pressure plate, passes.
            for (Entity e : event.getEntity().getPassengers()) {
                if (e instanceof Player && !area.checkRoleFlag(instance.getLandPlayer((Player) e), flag, null, false)) {
                    event.setCancelled(true);
                    break;
                }
            }

        }
    }

    // VEHICLE_USE
    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onEntityPlace(EntityPlaceEvent event) {
        // Only vehicles placed by a known player in a land world are checked, against VEHICLE_USE
        // at the vehicle's spot.
        if (!(event.getEntity() instanceof Vehicle)) {
            return;
        }
        Entity entity = event.getEntity();
        LandWorldImpl landWorld = instance.getWorld(entity.getWorld());
        if (landWorld == null) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }
        if (!landWorld.hasRoleFlagAt(instance.getLandPlayer(player), entity.getLocation(), null, Flags.VEHICLE_USE, true)) {
            event.setCancelled(true);
        } else if (entity.getType() == EntityType.MINECART_HOPPER) {
            setPlacer(entity, player.getUniqueId());
        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    // Shear
    public void onPlayerShear(PlayerShearEntityEvent event) {
        // Shearing needs SHEAR at the sheared entity's location.
        if (!instance.checkRoleFlag(instance.getLandPlayer(event.getPlayer()), event.getEntity().getLocation(), null, Flags.SHEAR, true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    // Flags.ATTACK_MONSTER, Flags.ATTACK_ANIMAL
    public void onEntityTame(EntityTameEvent event) {
        // Taming by a player uses the same flags as attacking: animal-set types need ATTACK_ANIMAL
        // and monster-set types need ATTACK_MONSTER, with the animal set tested first. Other types
        // and non-player owners pass.
        AnimalTamer owner = event.getOwner();
        if (!(owner instanceof Player)) {
            return;
        }
        Entity entity = event.getEntity();
        EntityType type = entity.getType();
        RoleFlag flag;
        if (BlockMaterialSets.animalTypes.contains(type)) {
            flag = Flags.ATTACK_ANIMAL;
        } else {
            if (!BlockMaterialSets.monsterTypes.contains(type)) {
                return;
            }
            flag = Flags.ATTACK_MONSTER;
        }

        if (!instance.checkRoleFlag(instance.getLandPlayer((Player) owner), entity.getLocation(), null, flag, true)) {
            event.setCancelled(true);
        }

    }

    // MONSTER_SPAWN
    @EventHandler(
            priority = EventPriority.LOW
    )
    public void onEntityTeleport(EntityTeleportEvent event) {
        // This handler has no ignoreCancelled, so it also sees cancelled events. Entities that
        // isGriefable accepts may not teleport into an area lacking MONSTER_SPAWN. A null
        // destination or a destination outside every area passes.
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        if (!Lands.getPlugin().getVersion().isGriefable(event.getEntity())) {
            return;
        }
        AbstractArea area = instance.getAreaAt(to);
        if (area == null) {
            return;
        }
        if (!area.hasNaturalFlag(Flags.MONSTER_SPAWN)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    // ELYTRA
    public void onToggleGlide(EntityToggleGlideEvent event) {
        // Only starting a glide is checked, against ELYTRA at the player's location. Stopping a
        // glide is never cancelled here.
        if (event.isGliding() && event.getEntityType() == EntityType.PLAYER) {
            Player player = (Player) event.getEntity();
            if (!instance.checkRoleFlag(instance.getLandPlayer(player), player.getLocation(), null, Flags.ELYTRA, true)) {
                event.setCancelled(true);
            }

        }
    }

    // Keep Track
    @EventHandler(
            priority = EventPriority.MONITOR,
            ignoreCancelled = true
    )
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        // Runs at MONITOR with ignoreCancelled, so only primes that actually go ahead are
        // recorded, after every other listener has had its say.
        explosionSource = event.getEntity();
        LandsLogger.getScheduler().runTaskAtEntityLater(explosionSource, () -> explosionSource = null, null, 50L, TimeUnit.MILLISECONDS);
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onHangingBreak(HangingBreakEvent event) {
        // PHYSICS breaks, such as a supporting block being removed, carry no breaker. Players
        // within one block are therefore treated as possible causes, and the break is cancelled if
        // any of them lacks BLOCK_BREAK at the entity. The outcome is cached for this entity at
        // this block position, and a repeat event for the same entity there reuses it.
        RemoveCause cause = event.getCause();
        Entity entity;
        switch (cause) {
            case PHYSICS:
                entity = event.getEntity();
                if (hangingSnapshot == null || !hangingSnapshot.matches(entity)) {
                    Location location = entity.getLocation();
                    for (Entity nearby : entity.getNearbyEntities(1.0D, 1.0D, 1.0D)) {
                        if (nearby.getType() == EntityType.PLAYER) {
                            if (!instance.checkRoleFlag(instance.getLandPlayer((Player) nearby), location, null, Flags.BLOCK_BREAK, true)) {
                                event.setCancelled(true);
                                hangingSnapshot = new HangingState(entity, location.getBlockX(), location.getBlockY(), location.getBlockZ(), false);
                                return;
                            }
                        }
                    }

                    hangingSnapshot = new HangingState(entity, location.getBlockX(), location.getBlockY(), location.getBlockZ(), true);
                    return;
                }
                if (!hangingSnapshot.allowed) {
                    event.setCancelled(true);
                }
                break;
            // Explosion breaks need TNT_GRIEFING whatever blew up, and other causes pass in this
            // handler.
            case EXPLOSION:
                if (!instance.isNaturalFlagSet(event.getEntity().getLocation(), Flags.TNT_GRIEFING)) {
                    event.setCancelled(true);
                }
                break;
            default:
                break;
        }
    }

    @EventHandler(
            priority = EventPriority.LOWEST,
            ignoreCancelled = true
    )
    public void onHangingBreakByEntity(HangingBreakByEntityEvent event) {
        // A non-player remover needs ENTITY_GRIEFING at the entity, a player removing it by
        // explosion needs TNT_GRIEFING, and any other player removal needs BLOCK_BREAK.
        // HangingBreakByEntityEvent is a subclass of HangingBreakEvent, so these events also reach
        // onHangingBreak.
        if (!(event.getRemover() instanceof Player)) {
            if (!instance.isNaturalFlagSet(event.getEntity().getLocation(), Flags.ENTITY_GRIEFING)) {
                event.setCancelled(true);
            }
        } else if (event.getCause() == RemoveCause.EXPLOSION) {
            if (!instance.isNaturalFlagSet(event.getEntity().getLocation(), Flags.TNT_GRIEFING)) {
                event.setCancelled(true);
            }

        } else if (!instance.checkRoleFlag(instance.getLandPlayer((Player) event.getRemover()), event.getEntity().getLocation(), null, Flags.BLOCK_BREAK, true)) {
            event.setCancelled(true);
        }
    }

    /**
     * Collects the living entities inside the cloud's bounding box and passes them to
     * filterPotionTargets in cloud mode, where any non-null result means denial. A box with
     * nothing in it passes unchecked. Example: a harmful player cloud over only dropped items
     * yields an empty list when the player lacks ATTACK_PLAYER at location, and that counts as
     * denied.
     */
    private boolean isCloudDenied(Location location, AreaEffectCloud cloud) {
        Collection<Entity> nearby = cloud.getWorld().getNearbyEntities(cloud.getBoundingBox());
        if (nearby.isEmpty()) {
            return false;
        } else {
            List<LivingEntity> livingEntities = new ArrayList<>();

            for (Entity entity : nearby) {
                if (entity instanceof LivingEntity) {
                    livingEntities.add((LivingEntity) entity);
                }
            }

            Collection<LivingEntity> denied = this.filterPotionTargets(location, cloud.getCustomEffects(), cloud.getSource(), livingEntities, true);
            return denied != null;
        }
    }

    @EventHandler(
            priority = EventPriority.HIGHEST,
            ignoreCancelled = true
    )
    public void onLingeringSplash(LingeringPotionSplashEvent event) {
        // Judges the cloud the lingering potion would create at the potion's location. Denial
        // cancels the splash, so no cloud forms.
        AreaEffectCloud cloud = event.getAreaEffectCloud();
        if (this.isCloudDenied(event.getEntity().getLocation(), cloud)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(
            priority = EventPriority.LOWEST,
            ignoreCancelled = true
    )
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        Player player = event.getPlayer();
        LandPlayerBase landPlayer = instance.getLandPlayer(player);
        if (!instance.checkRoleFlag(landPlayer, event.getRightClicked().getLocation(), null, Flags.INTERACT_CONTAINER, true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(
            priority = EventPriority.NORMAL,
            ignoreCancelled = true
    )
    public void onEggThrow(PlayerEggThrowEvent event) {
        // Eggs landing in an area hatch nothing when the area's isTrusted returns false for the
        // thrower. Outside areas, hatching is untouched.
        AbstractArea area = instance.getAreaAt(event.getEgg().getLocation());
        if (area == null) {
            return;
        }
        if (!area.isTrusted(event.getPlayer().getUniqueId())) {
            event.setHatching(false);
        }
    }

    @EventHandler(
            priority = EventPriority.HIGHEST,
            ignoreCancelled = true
    )
    public void onCloudApply(AreaEffectCloudApplyEvent event) {
        // Runs on each application of the cloud's effects, using the cloud's current location and
        // contents. Denial cancels only that one application.
        AreaEffectCloud cloud = event.getEntity();
        if (this.isCloudDenied(cloud.getLocation(), cloud)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(
            priority = EventPriority.HIGHEST,
            ignoreCancelled = true
    )
    public void onPotionSplash(PotionSplashEvent event) {
        // A splash is never cancelled. Each denied target gets intensity 0 instead, so allowed
        // targets in the same splash are still affected.
        ThrownPotion potion = event.getPotion();
        Collection<LivingEntity> denied = this.filterPotionTargets(potion.getLocation(), potion.getEffects(), potion.getShooter(),
                event.getAffectedEntities(), false);
        if (denied != null) {
            for (LivingEntity target : denied) {
                event.setIntensity(target, 0.0D);
            }
        }

    }

    /**
     * When monster spawners are flagged, any spawn at a location without MONSTER_SPAWN is refused
     * regardless of entity type. Otherwise a non-null entity is handed to the version adapter's
     * onEntitySpawn and true is returned. With spawners flagged, reload also adds SPAWNER to
     * checkedSpawnReasons, so onCreatureSpawn applies its type-based rules to spawner spawns as
     * well.
     */
    public static boolean canSpawnAt(@Nullable Entity entity, Location location) {
        if (LandsConfig.getInstance().isMonsterSpawnersFlagged() && !Lands.getPlugin().getDatabase().isNaturalFlagSet(location, Flags.MONSTER_SPAWN)) {
            return false;
        } else {
            if (entity != null) {
                Lands.getPlugin().getVersion().onEntitySpawn(entity);
            }

            return true;
        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        if (!canSpawnAt(event.getEntity(), event.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();

        // attacker logic
        Entity attackEntity = null;
        UUID attacker = null;

        // Resolves who answers for the projectile. An entity shooter is kept as attackEntity, and
        // if it is a player its UUID becomes attacker. For a block shooter, the stored placer
        // becomes attacker, and a block with no placer ends the check with the hit allowed. The
        // block's state is cast to PersistentDataHolder, so the shooter block must have a tile
        // state.
        ProjectileSource shooter = projectile.getShooter();
        if (shooter instanceof Entity) {
            attackEntity = (Entity) shooter;
            if (shooter instanceof Player) {
                attacker = ((Player) projectile.getShooter()).getUniqueId();
            }
        } else if (shooter instanceof BlockProjectileSource) {
            PersistentDataHolder source = (PersistentDataHolder) ((BlockProjectileSource) shooter).getBlock().getState();

            attacker = getPlacer(source);
            if (attacker == null) {
                return;
            }
        }

        // GRIEFING
        Block b = event.getHitBlock();
        // Block hits with no responsible UUID are decided by ENTITY_GRIEFING. With a responsible
        // UUID, the block's interact flag applies, and blocks without one pass except TNT hit by a
        // burning projectile, which needs BLOCK_IGNITE. Example: a player's flaming arrow into TNT
        // is cancelled unless that player holds BLOCK_IGNITE there.
        if (b != null) {
            RoleFlag flag;
            if (attacker == null) {
                if (!instance.isNaturalFlagSet(b.getLocation(), Flags.ENTITY_GRIEFING)) {
                    event.setCancelled(true);
                }
            } else {
                flag = Flags.getInteract(b);
                if (flag == null) {
                    if (b.getType() == Material.TNT) {
                        if (projectile.getFireTicks() < 1) {
                            return;
                        }
                        flag = Flags.BLOCK_IGNITE;
                    } else {
                        return;
                    }
                }

                if (!instance.hasRoleFlag(attacker, b.getLocation(), flag)) {
                    event.setCancelled(true);
                }

            }
            // END GRIEFING
        } else {
            // PVE, PVP
            Entity hitEntity = event.getHitEntity();
            if (hitEntity != null) {
                // Hanging entities need BLOCK_BREAK from the responsible UUID, or ENTITY_GRIEFING
                // when there is none.
                if (hitEntity instanceof Hanging) {
                    if (attacker != null) {
                        if (instance.hasRoleFlag(attacker, hitEntity.getLocation(), Flags.BLOCK_BREAK)) {
                            return;
                        }

                        event.setCancelled(true);
                    } else if (instance.isNaturalFlagSet(hitEntity.getLocation(), Flags.ENTITY_GRIEFING)) {
                        return;
                    }

                    event.setCancelled(true);
                } else {
                    RoleFlag flag;
                    // For a player hit by a responsible UUID, an online attacker goes through
                    // canDamage, and an offline one, such as a dispenser's placer, needs
                    // ATTACK_PLAYER looked up by UUID. With no responsible UUID, the victim's own
                    // ATTACK_MONSTER right decides.
                    if (hitEntity.getType() == EntityType.PLAYER) {
                        if (attacker != null) {
                            Player attackPlayer = Bukkit.getPlayer(attacker);
                            if (attackPlayer == null) {
                                if (instance.hasRoleFlag(attacker, hitEntity.getLocation(), Flags.ATTACK_PLAYER)) {
                                    return;
                                }
                            } else if (instance.canDamage(attackPlayer, (Player) hitEntity, hitEntity.getLocation(), true, false)) {
                                return;
                            }

                            event.setCancelled(true);
                        } else if (instance.checkRoleFlag(instance.getLandPlayer((Player) hitEntity), hitEntity.getLocation(), null, Flags.ATTACK_MONSTER, false)) {
                            return;
                        }

                        event.setCancelled(true);
                    } else {
                        // For other entities, monster-set targets need ATTACK_MONSTER and all
                        // others need ATTACK_ANIMAL from the responsible UUID. Without one,
                        // monster-on-monster hits pass and anything else needs ENTITY_GRIEFING.
                        if (attacker != null) {
                            flag = BlockMaterialSets.monsterTypes.contains(hitEntity.getType()) ? Flags.ATTACK_MONSTER : Flags.ATTACK_ANIMAL;
                            Player player = Bukkit.getPlayer(attacker);
                            if (player == null) {
                                if (instance.hasRoleFlag(attacker, hitEntity.getLocation(), flag)) {
                                    return;
                                }
                            } else if (instance.checkRoleFlag(instance.getLandPlayer(player), hitEntity.getLocation(), null, flag, false)) {
                                return;
                            }

                            event.setCancelled(true);
                        } else {
                            if (attackEntity != null && BlockMaterialSets.monsterTypes.contains(hitEntity.getType()) && BlockMaterialSets.monsterTypes.contains(attackEntity.getType())) {
                                return;
                            }

                            if (instance.isNaturalFlagSet(hitEntity.getLocation(), Flags.ENTITY_GRIEFING)) {
                                return;
                            }

                            event.setCancelled(true);
                        }
                    }
                }

                // This point is reached only after a denial, since every allowed path returns
                // earlier, and a denied arrow is then removed.
                if (projectile instanceof Arrow) {
                    projectile.remove();
                }
            }
        }

    }

    @EventHandler(
            priority = EventPriority.NORMAL,
            ignoreCancelled = true
    )
    public void onRaidTrigger(RaidTriggerEvent event) {
        // Active only when land.combat.block-raids is true. A player starting a raid inside an
        // area needs ATTACK_PLAYER there, and raids outside every area are never blocked.
        if (!LandsConfig.getInstance().getBoolean("land.combat.block-raids")) {
            return;
        }
        AbstractArea area = instance.getAreaAt(event.getRaid().getLocation());
        if (area == null) {
            return;
        }
        if (!area.checkRoleFlag(instance.getLandPlayer(event.getPlayer()), Flags.ATTACK_PLAYER, null, true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onVehicleCreate(VehicleCreateEvent event) {
        // Does nothing unless pendingPlacerId is set, and the value is consumed after a single
        // use.
        if (pendingPlacerId == null) {
            return;
        }
        setPlacer(event.getVehicle(), pendingPlacerId);
        pendingPlacerId = null;
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onVehicleDamage(VehicleDamageEvent event) {
        // Damage with no attacker is cancelled inside a land while an explosion source is
        // recorded. Player attackers pass if isTamedBy matches them to the vehicle and otherwise
        // need VEHICLE_USE. Primed TNT needs TNT_GRIEFING, and other attackers pass.
        Entity attacker = event.getAttacker();
        if (attacker == null) {
            if (this.explosionSource != null && instance.getLandAt(event.getVehicle().getLocation()) != null) {
                event.setCancelled(true);
            }
        } else {
            if (attacker.getType() == EntityType.PLAYER) {
                if (isTamedBy(event.getVehicle(), attacker)) {
                    return;
                }

                if (!instance.checkRoleFlag(instance.getLandPlayer((Player) attacker), event.getVehicle().getLocation(), null, Flags.VEHICLE_USE, true)) {
                    event.setCancelled(true);
                }
            } else if (attacker.getType() == EntityType.PRIMED_TNT && !instance.isNaturalFlagSet(event.getVehicle().getLocation(), Flags.TNT_GRIEFING)) {
                event.setCancelled(true);
            }

        }
    }

    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onVehicleEnter(VehicleEnterEvent event) {
        // Only players are checked, and only those whose online data getPlayerData returns. A null
        // result lets the entry through. Entry otherwise needs VEHICLE_USE at the vehicle.
        Entity entered = event.getEntered();
        if (entered.getType() != EntityType.PLAYER) {
            return;
        }
        OnlineLandPlayer landPlayer = instance.getPlayerData(entered.getUniqueId());
        if (landPlayer == null) {
            return;
        }
        if (!instance.checkRoleFlag(landPlayer, event.getVehicle().getLocation(), null, Flags.VEHICLE_USE, true)) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns the targets a player's harmful potion may not affect. The result is null when
     * nothing is denied or no check applies, and an empty list when a cloud with no living targets
     * is denied. Potions with no effect in relevantEffects, non-player sources and worlds without
     * land data all give null. A splash with no targets gives null, while a cloud is checked even
     * then.
     */
    @Nullable
    private Collection<LivingEntity> filterPotionTargets(Location location, Collection<PotionEffect> effects, ProjectileSource source,
            Collection<? extends LivingEntity> targets, boolean fromCloud) {
        if (fromCloud || !targets.isEmpty()) {
            LandWorldImpl landWorld = instance.getWorld(location.getWorld());
            if (landWorld == null) {
                return null;
            }
            boolean harmful = false;

            for (PotionEffect effect : effects) {
                if (BlockMaterialSets.relevantEffects.contains(effect.getType())) {
                    harmful = true;
                    break;
                }
            }

            if (!harmful) {
                return null;
            }


            if (!(source instanceof Player)) {
                return null;
            }
            Player player = (Player) source;
            LandPlayerBase landPlayer = instance.getLandPlayer(player);
            boolean pvpDenied = false;
            boolean deniedSent = false;
            Collection<LivingEntity> denied = null;
            // With no living targets, a cloud needs ATTACK_PLAYER at its own location. An empty
            // list signals the denial because null would mean allowed.
            if (targets.isEmpty()) {
                if (fromCloud && !landWorld.hasRoleFlag(landPlayer, location, Flags.ATTACK_PLAYER, null, true)) {
                    return Collections.emptyList();
                }
            } else {
                // Each target is judged by its attack flag, and targets whose flag is null are
                // skipped. Denied targets show a spawner-flame effect one block above their feet.
                for (LivingEntity target : targets) {
                    RoleFlag flag = getAttackFlag(target);
                    if (flag != null) {
                        Location targetLocation = target.getLocation();
                        if (flag == Flags.ATTACK_PLAYER) {
                            // pvpDenied becomes true at the first denied player, and from then on
                            // canDamage receives false as its last argument.
                            if (!instance.canDamage(player, (Player) target, targetLocation, true, !pvpDenied)) {
                                pvpDenied = true;
                                if (denied == null) {
                                    denied = new ArrayList<>();
                                }
                                denied.add(target);
                                target.getWorld().playEffect(targetLocation.add(0.0D, 1.0D, 0.0D), Effect.MOBSPAWNER_FLAMES, 1);
                            } else if (!instance.canDamage(player, (Player) target, targetLocation, true, !pvpDenied)) {
                                pvpDenied = true;
                                if (denied == null) {
                                    denied = new ArrayList<>();
                                }

                                denied.add(target);
                                target.getWorld().playEffect(targetLocation.add(0.5D, 1.0D, 0.5D), Effect.MOBSPAWNER_FLAMES, 1);
                            }
                        } else {
                            // Non-player targets use the area's role flag or, outside any area,
                            // the wilderness role flag. The first denial in a call also sends the
                            // flag's denial message, once per call. subtract(0, -1, 0) moves the
                            // effect one block up.
                            AbstractArea area = landWorld.getRegionAt(targetLocation);
                            if (area == null) {
                                if (!landWorld.hasWildernessRoleFlag(landPlayer, targetLocation, flag, false)) {
                                    if (denied == null) {
                                        denied = new ArrayList<>();
                                    }

                                    denied.add(target);
                                    target.getWorld().playEffect(targetLocation.subtract(0.0D, -1.0D, 0.0D), Effect.MOBSPAWNER_FLAMES, 1);
                                    if (!deniedSent) {
                                        flag.sendDenied(landPlayer, area);
                                        deniedSent = true;
                                    }
                                }
                            } else if (!area.checkRoleFlag(landPlayer, flag, null, false)) {
                                if (denied == null) {
                                    denied = new ArrayList<>();
                                }

                                denied.add(target);
                                target.getWorld().playEffect(targetLocation.subtract(0.0D, -1.0D, 0.0D), Effect.MOBSPAWNER_FLAMES, 1);
                                if (!deniedSent) {
                                    flag.sendDenied(landPlayer, area);
                                    deniedSent = true;
                                }
                            }
                        }
                    }
                }
            }

            return denied;
        } else {
            return null;
        }
    }

    /**
     * If griefingFlag is unset at the explosion centre, no blocks break, and a TNT_GRIEFING
     * explosion is also cancelled. Otherwise each block is judged on its own and the blocks list
     * is filtered in place, which is how Bukkit decides what the explosion destroys.
     */
    private void handleExplosion(Cancellable cancellable, Location location, List<Block> blocks, NaturalFlag griefingFlag) {
        LandWorldImpl land = instance.getWorld(location.getWorld());
        if (land == null) {
            return;
        }
        if (!land.hasNaturalFlag(location, griefingFlag)) {
            blocks.clear();
            if (griefingFlag == Flags.TNT_GRIEFING) {
                cancellable.setCancelled(true);
            }
        } else {
            Set<CaptureFlagBlock> captureFlags = new HashSet<>();
            // A true return removes the block from the list, which keeps it standing in the world.
            blocks.removeIf(block -> {
                        // Check area
                        AbstractArea area = land.getRegionAt(block.getLocation());
                        // Blocks outside every region use the world-wide flag, while blocks inside
                        // one use that area's flag.
                        if (area == null) return !land.isNaturalFlagSet(griefingFlag);
                        if (!area.hasNaturalFlag(griefingFlag)) return true;

                        // keep the block below the land spawn
                        Location spawn = area.getParent().getSpawn();
                        // Example: with a land spawn at (10, 64, -5), the block at (10, 63, -5)
                        // survives, so the spawn keeps the block it stands on.
                        if (spawn != null) {
                            if ((spawn.getBlockY() - 1) == block.getY() && spawn.getBlockZ() == block.getZ() && spawn.getBlockX() == block.getX()) {
                                return true;
                            }
                        }

                        // don't destroy land blocks
                        AbstractLandBlock landBlock = area.getAreaAt(block);
                        // Land blocks are never destroyed by explosions. Capture flags among them
                        // are gathered and handled once filtering is done.
                        if (landBlock != null) {
                            if (landBlock.getType() == LandBlockType.CAPTURE_FLAG) {
                                captureFlags.add((CaptureFlagBlock) landBlock);
                            }

                            return true;
                        }

                        return false;
                    }
            );

            // A TNT explosion that touches a capture flag is cancelled as a whole, but the capture
            // flags it touched are still broken below with reason EXPLOSION.
            if (griefingFlag == Flags.TNT_GRIEFING && !captureFlags.isEmpty()) {
                cancellable.setCancelled(true);
            }

            captureFlags.forEach(flag -> {
                // The first defender, if any, is credited with the break, and saveConditionally
                // runs once the future returned by breakCaptureFlag completes.
                Collection<Player> defenders = flag.getDefenders();
                flag.breakCaptureFlag(defenders.isEmpty() ? null : instance.getLandPlayer(defenders.iterator().next()), true, false, true, CaptureFlagBreakEvent.BreakReason.EXPLOSION)
                        .thenCompose(flag::saveConditionally);
            });
        }
    }

    /**
     * Immutable record of one PHYSICS-break decision. matches compares the UUID and the block
     * coordinates, so the same entity at a different block counts as a new case and is evaluated
     * again.
     */
    private static class HangingState {
        public final Entity entity;
        public final int blockX;
        public final int blockY;
        public final int blockZ;
        public final boolean allowed;

        private HangingState(Entity entity, int blockX, int blockY, int blockZ, boolean allowed) {
            this.entity = entity;
            this.blockX = blockX;
            this.blockY = blockY;
            this.blockZ = blockZ;
            this.allowed = allowed;
        }

        public boolean matches(Entity other) {
            Location location = other.getLocation();
            return this.entity.getUniqueId().equals(other.getUniqueId()) && this.blockX == location.getBlockX() && this.blockY == location.getBlockY() && this.blockZ == location.getBlockZ();
        }
    }
}
