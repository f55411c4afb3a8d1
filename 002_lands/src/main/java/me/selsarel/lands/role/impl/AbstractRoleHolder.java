/*
 * Keeps a holder's roles and its trusted players, and reads and writes both as JSON. Roles are
 * stored by ULID. Roles whose type is not canMultiple are also indexed by type, so visitor and
 * entry lookups take one map read. Trusted players map from UUID to a role, and any player missing
 * from that map resolves to the visitor role. Subclasses build role instances, check flags and
 * seed the initial roles. Every mutating method marks the holder with setSaveChange.
 */
package me.selsarel.lands.role.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.ItemSerializer;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.flags.registry.FlagRegistryImpl;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.exceptions.ManagedByDifferentHolderException;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.exceptions.NoAccessException;
import me.selsarel.lands.api.framework.exceptions.OwnerUntrustException;
import me.selsarel.lands.api.framework.exceptions.PlayerUntrustedException;
import me.selsarel.lands.api.framework.exceptions.RolePriorityException;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.memberholder.CMDTarget;
import me.selsarel.lands.api.role.enums.EditPlayerResponse;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.role.RoleHolder;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRoleHolder implements ChangeSaveable, RoleHolder {
   /**
    * Only UUIDs present here count as trusted, and the owner is found by scanning for the entry
    * whose role is the owner role. This map is concurrent, but the two role maps below are plain
    * HashMaps.
    */
   protected ConcurrentHashMap<UUID, AbstractRole> playerRoles = new ConcurrentHashMap();
   /**
    * Primary role store. getRoles3 exposes its live value view, so every role scan reflects later
    * additions and removals.
    */
   private final HashMap<UlidValue, AbstractRole> rolesByUlid = new HashMap();
   /**
    * Index by type for roles whose type is not canMultiple; a later role of the same type
    * overwrites the earlier one. deleteRole removes only from rolesByUlid, so an entry here stays
    * until it is overwritten.
    */
   private final HashMap<RoleType, AbstractRole> uniqueRoles = new HashMap();

   /**
    * The argument may come from another holder; its ULID is looked up in this holder, giving null
    * when no role here shares it.
    */
   @Nullable
   public AbstractRole getRoleOf(@NotNull AbstractRole role) {
      return this.getRoleByUlid(role.getUlidKey());
   }

   public abstract String getHolderTitle(@Nullable LandPlayerBase player);

   /**
    * Replaces any existing role with the same ULID; see putRole.
    */
   public void addRole(AbstractRole role, boolean save) {
      this.putRole(role, save, false);
   }

   private void indexUniqueRole(AbstractRole role) {
      RoleType roleType = role.getType();
      if (!roleType.canMultiple()) {
         this.uniqueRoles.put(roleType, role);
      }

   }

   /**
    * With ifAbsent, an existing role under the same ULID is kept and the call returns without
    * indexing or saving. Otherwise the new role replaces the old one, and it returns early only
    * when the old role equals the new one. A null old value never equals, so a fresh role is
    * indexed. The save flag only matters when a change actually happened.
    */
   public void putRole(AbstractRole role, boolean save, boolean ifAbsent) {
      if (ifAbsent) {
         if (this.rolesByUlid.putIfAbsent(role.getUlidKey(), role) != null) {
            return;
         }

         this.indexUniqueRole(role);
      } else {
         AbstractRole old = this.rolesByUlid.put(role.getUlidKey(), role);
         if (role.equals(old)) {
            return;
         }

         this.indexUniqueRole(role);
      }

      if (save) {
         this.setSaveChange();
      }

   }

   public abstract String getColorName();

   /**
    * The trimmed name is checked with isRoleNameTaken, which ignores spaces, colors and case. The
    * new role is always of type NORMAL and is built by the subclass's newRole.
    */
   public AbstractRole createRole(String name, boolean allowSameName) {
      name = name.trim();
      if (!allowSameName) {
         if (this.isRoleNameTaken(name)) {
            throw new IllegalStateException("A role with the name " + name + " already exists.");
         }
      }

      return this.newRole(RoleType.NORMAL, name);
   }

   public EditPlayerResponse checkEditPlayer(LandPlayerBase player, UUID uuid, boolean ignoreOwner) {
      return this.checkEditRole(player, this.getRoleOfPlayer(uuid), ignoreOwner);
   }

   /**
    * The && binds tighter than ||. So the result is a failure when the target priority is equal to
    * or above the editor's and the editor lacks the bypass permission. It is also a failure when
    * ignoreOwner is false and the target is the owner role, and that case fails even with the
    * bypass. Example: editor at 50 and target at 50 fails, since an equal priority is not lower.
    * Untrusted editors are measured with the visitor role.
    */
   public EditPlayerResponse checkEditRole(LandPlayerBase player, AbstractRole role2, boolean ignoreOwner) {
      AbstractRole role1 = this.getRoleOfPlayer(player.getUID());
      return role2.getPriority() >= role1.getPriority() && !player.hasPermission("lands.bypass.priority") || !ignoreOwner && role2.isOwnerRole() ? EditPlayerResponse.FAILURE_ROLE_PRIORITY : EditPlayerResponse.SUCCESS;
   }

   public abstract boolean hasRoleFlag2(LandPlayerBase player, RoleFlag flag, boolean notifyPlayer);

   /**
    * initRoles runs first, then a visitor and an entry role are created only if the unique index
    * lacks them. This is how loadFromJson guarantees both exist before trusted entries fall back
    * to the entry role.
    */
   public void createDefaultRoles(boolean reset) {
      this.initRoles(reset);
      if (this.getUniqueRole(RoleType.VISITOR) == null) {
         this.newRole(RoleType.VISITOR, "Visitor").changeType(RoleType.VISITOR);
      }

      if (this.getUniqueRole(RoleType.ENTRY) == null) {
         this.newRole(RoleType.ENTRY, "Member").changeType(RoleType.ENTRY);
      }

   }

   /**
    * Returns normally when the edit is allowed and throws otherwise. The checks run in order:
    * nation-managed roles first, then the edit-roles flag, then priority.
    */
   public void checkEditPermission(LandPlayerBase player, boolean checkLedge, AbstractRole editedRole, boolean canEditOwner, boolean ignorePriority) {
      if (checkLedge && editedRole.getType() == RoleType.NATION) {
         // Nation roles may only be edited through the nation's capital.
         ClaimedLand areaType = ((AbstractArea)this).getParent();
         NationImpl nation = areaType.getNation();
         if (nation != null && !nation.isCapital(areaType)) {
            throw new ManagedByDifferentHolderException("This role is managed by a different role holder.");
         }
      }

      if (!this.hasRoleFlag2(player, this.getEditRolesFlag(), false)) {
         throw new NoAccessException("Player is not allowed to edit any roles: " + player.getName() + " RoleHolder: " + this.toString());
      } else {
         AbstractRole yourRole = this.getRoleOfPlayer(player.getUID());
         // With ignoreOwner false, any owner-role target is reported as a priority failure. The
         // case below then allows it only when canEditOwner is true and the editor's own role is
         // the owner role.
         switch (this.checkEditRole(player, editedRole, false)) {
            case FAILURE_ROLE_PRIORITY:
               if (!ignorePriority) {
                  if (!canEditOwner || !editedRole.isOwnerRole() || !yourRole.isOwnerRole()) {
                     throw new RolePriorityException("Players " + player.getName() + " role " + yourRole.getName() + " has a lower priority than " + editedRole.getName() + ".");
                  }
               }
               break;
            // ignorePriority lifts both the priority failure and the tenant failure.
            case FAILURE_TENANT:
               if (!ignorePriority) {
                  throw new NoAccessException("Can't edit tenant role.");
               }
               break;
            case SUCCESS:
               break;
            default:
               // Any response value other than the three handled above throws.
               throw new UnhandledItemResponseException();
         }
      }
   }

   public AbstractRole getEntryRole2() {
      return this.getUniqueRole(RoleType.ENTRY);
   }

   /**
    * Picks the highest priority among roles that are not the owner role and whose type canBeSet,
    * and throws when there is none. The test is a strict >, so among tied priorities the first one
    * in HashMap iteration order wins.
    */
   @NotNull
   public AbstractRole getHighestRole() {
      AbstractRole highest = null;
      Iterator iterator = this.getRoles3().iterator();

      while(iterator.hasNext()) {
         AbstractRole role = (AbstractRole)iterator.next();
         if (!role.isOwnerRole() && role.getType().canBeSet() && (highest == null || role.getPriority() > highest.getPriority())) {
            highest = role;
         }
      }

      if (highest == null) {
         throw new IllegalArgumentException("Couldn't get highest role of holder: " + this.toString());
      } else {
         return highest;
      }
   }

   /**
    * Starts from the lowest priority among non-system roles, or from 89999 if every such role sits
    * higher. It then walks down to the first priority no role uses. Example: non-system roles at
    * 100, 60 and 50, with 49 free, give 49. If the walk drops below 0, it searches again downward
    * from 89999 and throws if that also runs out. Each step is a full role scan through
    * getRoleByPriority.
    */
   public synchronized int nextLowerFreePriority() {
      int lowest = 89999;
      Iterator iterator = this.getRoles3().iterator();

      int i;
      while(iterator.hasNext()) {
         AbstractRole role = (AbstractRole)iterator.next();
         i = role.getPriority();
         if (i < lowest && !role.getType().isSystem()) {
            lowest = i;
         }
      }

      // The empty loop body is intentional: i stops at the first unoccupied priority at or below
      // lowest.
      for(i = lowest; this.getRoleByPriority(i) != null; --i) {
      }

      // Nothing free below the lowest role: search again from the top.
      if (i < 0) {
         for(i = 89999; this.getRoleByPriority(i) != null; --i) {
         }

         if (i < 0) {
            throw new IllegalArgumentException("Could not find next role priority: " + this.toString() + " Reached: " + i);
         }
      }

      return i;
   }

   /**
    * Returns the smallest priority of 1 or more that no role uses; for example, roles at 1, 2 and
    * 4 give 3.
    */
   public synchronized int nextHigherFreePriority() {
      int m;
      for(m = 1; this.getRoleByPriority(m) != null; ++m) {
      }

      return m;
   }

   /**
    * Among roles strictly above the given role's priority (nextHigher) or strictly below it, picks
    * the one at the smallest distance. Example: a role at 50 with others at 40, 45 and 60,
    * searching downward, gives distances 10 and 5, so 45 is chosen. The best distance starts at
    * PRIORITY_LIMIT, so a role 90000 or more away is never chosen. When no candidate is found it
    * throws.
    */
   public AbstractRole findNextRole(AbstractRole role, boolean nextHigher, boolean ignoreTenantAndVisitor, boolean forHuman) {
      int lowest = DefaultRole.PRIORITY_LIMIT;
      int nextPrio = -1;
      Iterator iterator = this.getRoles3().iterator();

      while(iterator.hasNext()) {
         AbstractRole other = (AbstractRole)iterator.next();
         RoleType type = other.getType();
         // Skips non-settable types when forHuman is set, the visitor role unless
         // ignoreTenantAndVisitor is set, the role itself, and roles on the wrong side of its
         // priority.
         if (forHuman && !type.canBeSet() || !ignoreTenantAndVisitor && type == RoleType.VISITOR || other.equals(role) || (nextHigher ? other.getPriority() <= role.getPriority() : other.getPriority() >= role.getPriority()) || !ignoreTenantAndVisitor && other.getType() == RoleType.VISITOR) {
            continue;
         }

         // Distance in priority to the given role; the closest one wins.
         int priority;
         if (nextHigher) {
            priority = other.getPriority() - role.getPriority();
         } else {
            priority = role.getPriority() - other.getPriority();
         }

         if (priority < lowest) {
            lowest = priority;
            nextPrio = other.getPriority();
         }
      }

      if (nextPrio == -1) {
         throw new IllegalArgumentException("Could not find next role. Up: " + nextHigher + " Role: " + role.toString());
      }

      // The result is looked up again by priority, so if two roles share it, whichever
      // getRoleByPriority meets first is returned.
      return this.getRoleByPriority(nextPrio);
   }

   /**
    * Returns the first role in iteration order whose isOwnerRole is true; throws if none exists.
    */
   @NotNull
   public AbstractRole getOwnerRole() {
      Iterator iterator = this.getRoles3().iterator();

      AbstractRole role;
      do {
         if (!iterator.hasNext()) {
            throw new IllegalArgumentException("The owner role is null in holder: " + this.toString());
         }

         role = (AbstractRole)iterator.next();
      } while(!role.isOwnerRole());

      return role;
   }

   /**
    * Returns CONSOLE_UUID when no trusted player holds the owner role, and setOwner treats that
    * value as having no real owner.
    */
   @NotNull
   public UUID getOwnerUID() {
      Iterator iterator = this.playerRoles.entrySet().iterator();

      Map.Entry entry;
      do {
         if (!iterator.hasNext()) {
            return LandsDataManager.CONSOLE_UUID;
         }

         entry = (Map.Entry)iterator.next();
      } while(!((AbstractRole)entry.getValue()).isOwnerRole());

      return (UUID)entry.getKey();
   }

   /**
    * Untrusted UUIDs get the visitor role, so this only returns non-null after a visitor role has
    * been indexed, for example by createDefaultRoles.
    */
   @NotNull
   public AbstractRole getRoleOfPlayer(UUID player) {
      return this.playerRoles.getOrDefault(player, this.getVisitorRole2());
   }

   /**
    * The input is normalized by CMDTarget.parseCMDName and compared with each role's CMD name,
    * ignoring case. The search stops at the first match, and a match on the owner role yields
    * null.
    */
   @Nullable
   public AbstractRole getRoleByCmdName(String name) {
      name = CMDTarget.parseCMDName(name);
      Iterator iterator = this.rolesByUlid.values().iterator();

      AbstractRole role;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         role = (AbstractRole)iterator.next();
      } while(!role.getCMDName().equalsIgnoreCase(name));

      if (role.isOwnerRole()) {
         return null;
      } else {
         return role;
      }
   }

   /**
    * A missing role is logged with a fresh NullPointerException for its stack trace, and null is
    * still returned to the caller.
    */
   @Nullable
   public AbstractRole getRequiredRole(@NotNull RoleType type) {
      AbstractRole role = this.getUniqueRole(type);
      if (role == null) {
         LandsLogger.logError("Expected role of type: " + type, new NullPointerException());
      }

      return role;
   }

   /**
    * Only valid for types where canMultiple is false; any other type throws rather than returning
    * null.
    */
   @Nullable
   public AbstractRole getUniqueRole(@NotNull RoleType roleType) {
      if (roleType.canMultiple()) {
         throw new IllegalArgumentException("Can't get role by type if role isn't unique");
      } else {
         return this.uniqueRoles.get(roleType);
      }
   }

   /**
    * A linear scan for a numeric legacy id that returns the first match. loadFromJson uses it to
    * resolve trusted entries in the legacy format.
    */
   @Deprecated
   @Nullable
   public AbstractRole getRoleById(int id) {
      Iterator iterator = this.rolesByUlid.values().iterator();

      AbstractRole role;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         role = (AbstractRole)iterator.next();
      } while(role.getRoleId() != id);

      return role;
   }

   @Nullable
   public AbstractRole getRoleByUlid(UlidValue ulid) {
      return this.rolesByUlid.get(ulid);
   }

   /**
    * A linear scan that returns null when the priority is free; the priority searches above use it
    * as an occupancy test.
    */
   public AbstractRole getRoleByPriority(int priority) {
      Iterator iterator = this.getRoles3().iterator();

      AbstractRole role;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         role = (AbstractRole)iterator.next();
      } while(role.getPriority() != priority);

      return role;
   }

   public abstract RoleFlag getEditRolesFlag();

   /**
    * Builds a new list rather than a view, so deleteRole can change trust for each returned UUID
    * while it iterates.
    */
   @NotNull
   public Collection<UUID> getPlayersWithRole(UlidValue ulid) {
      ArrayList<UUID> players = new ArrayList();
      Iterator iterator = this.playerRoles.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<UUID, AbstractRole> entry = (Map.Entry)iterator.next();
         if (entry.getValue().getUlidKey().equals(ulid)) {
            players.add(entry.getKey());
         }
      }

      return players;
   }

   /**
    * Unlike getRoleOfPlayer, returns null for untrusted players instead of the visitor role.
    */
   @Nullable
   public AbstractRole findPlayerRole(UUID uuid) {
      return this.playerRoles.get(uuid);
   }

   public Collection<? extends AbstractRole> getRoles3() {
      return this.rolesByUlid.values();
   }

   public int getTrustedCount() {
      return this.playerRoles.size();
   }

   /**
    * Returns the live map, so writes through it skip every check and setSaveChange.
    */
   public Map<UUID, AbstractRole> getTrustedMap() {
      return this.playerRoles;
   }

   @NotNull
   public Set<UUID> getTrustedUIDs() {
      return this.playerRoles.keySet();
   }

   /**
    * UUID.fromString throws IllegalArgumentException on a malformed string instead of returning
    * null.
    */
   @Nullable
   public UUID parseUUID(@NotNull String s) {
      return UUID.fromString(s);
   }

   public AbstractRole getVisitorRole2() {
      return this.getUniqueRole(RoleType.VISITOR);
   }

   /**
    * Spaces are removed and color codes stripped before the comparison, which ignores case. So "Co
    * Owner" counts as taken if a role's CMD name is "coowner".
    */
   public boolean isRoleNameTaken(@NotNull String name) {
      name = ChatColor.stripColor(name.replace(" ", ""));
      Iterator iterator = this.rolesByUlid.values().iterator();

      AbstractRole role;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         role = (AbstractRole)iterator.next();
      } while(!role.getCMDName().equalsIgnoreCase(name));

      return true;
   }

   /**
    * The shape is {"roles": [role objects], "trusted": ["uuid:ulid", ...]}, which is the
    * non-legacy format loadFromJson reads.
    */
   public JsonObject toJsonObject() {
      JsonObject object = new JsonObject();
      object.add("roles", this.rolesToJson());
      object.add("trusted", this.trustedToJson());
      return object;
   }

   /**
    * A null object seeds default roles with reset set to true. Otherwise roles are loaded first,
    * then default roles are filled in without reset, and then trusted entries are resolved against
    * the loaded roles. A trusted entry whose role is unknown falls back to the entry role.
    */
   public void loadFromJson(JsonObject o) {
      if (o == null) {
         this.createDefaultRoles(true);
      } else {
         JsonElement rolesObj = o.get("roles");
         boolean legacy;
         if (rolesObj.isJsonArray()) {
            legacy = false;
            // Array format: each role object carries its own "ulid" and numeric "id".
            rolesObj.getAsJsonArray().forEach((el) -> {
               JsonObject roleObj = el.getAsJsonObject();
               this.loadRole(roleObj, UlidValue.parse(roleObj.get("ulid").getAsString()), roleObj.get("id").getAsInt());
            });
         } else {
            // Legacy format: roles keyed by numeric id, trusted entries refer to that id.
            legacy = true;
            Iterator iterator = rolesObj.getAsJsonObject().entrySet().iterator();

            while(iterator.hasNext()) {
               Map.Entry<String, JsonElement> entry = (Map.Entry)iterator.next();
               // Each legacy role gets a newly generated ULID, and its numeric key is kept as the
               // legacy id; a non-numeric key makes parseInt throw.
               this.loadRole(entry.getValue().getAsJsonObject(), UlidValue.newUlid(), Integer.parseInt(entry.getKey()));
            }
         }

         this.createDefaultRoles(false);
         Iterator iterator = o.getAsJsonArray("trusted").iterator();

         while(iterator.hasNext()) {
            JsonElement trustObj = (JsonElement)iterator.next();
            // data[0] is the UUID and data[1] is either a legacy numeric id or a ULID string,
            // depending on the roles format found above.
            String[] data = trustObj.getAsString().split(":");
            UUID uuid = this.parseUUID(data[0]);
            if (uuid == null) {
               // This return ends the whole loop, so every remaining trusted entry is skipped, not
               // just this one; the same applies at the missing-entry-role return below.
               return;
            }

            AbstractRole role;
            if (legacy) {
               role = this.getRoleById(Integer.parseInt(data[1]));
            } else {
               role = this.getRoleByUlid(UlidValue.parse(data[1]));
            }

            if (role == null) {
               role = this.getEntryRole2();
               if (role == null) {
                  return;
               }
            }

            // Written directly, bypassing the checks in trustPlayerWithRole and without
            // setSaveChange, which lets owner-role entries be restored.
            this.playerRoles.put(uuid, role);
         }

      }
   }

   /**
    * An owner role always gets OWNER_PRIORITY whatever is stored, and a missing "action" or
    * "manage" array grants every registered role flag of that category. Other types read
    * "priority" and treat missing arrays as empty. loadRole itself adds nothing to the role maps
    * and hands everything, including the raw JSON, to createRoleInstance.
    */
   private void loadRole(JsonObject object, UlidValue ulid, int legacyId) {
      String name = object.get("name").getAsString();
      RoleType type = RoleType.getById(object.get("type").getAsInt());
      ItemStack is = ItemSerializer.deserialize(object.has("icon") ? object.get("icon").getAsString() : null);
      int priority;
      Set action;
      Set management;
      if (type == RoleType.OWNER) {
         priority = DefaultRole.OWNER_PRIORITY;
         // The registry collection is copied into a new HashSet, so the role owns its own set.
         action = !object.has("action") ? new HashSet(Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION)) : this.parseFlags(object.getAsJsonArray("action"), RoleFlagCategory.ACTION);
         management = !object.has("manage") ? new HashSet(Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT)) : this.parseFlags(object.getAsJsonArray("manage"), RoleFlagCategory.MANAGEMENT);
      } else {
         action = this.parseFlags(object.getAsJsonArray("action"), RoleFlagCategory.ACTION);
         management = this.parseFlags(object.getAsJsonArray("manage"), RoleFlagCategory.MANAGEMENT);
         priority = object.get("priority").getAsInt();
      }

      UlidValue parent;
      if (object.has("parent_ulid")) {
         parent = UlidValue.parse(object.get("parent_ulid").getAsString());
      } else {
         parent = null;
      }

      this.createRoleInstance(type, this, ulid, legacyId, parent, priority, name, is, action, management, object);
   }

   public boolean isTrusted(@NotNull UUID uuid) {
      return this.playerRoles.containsKey(uuid);
   }

   /**
    * Trusted status or the lands.admin.land_edit permission is enough.
    */
   public boolean isTrustedOrAdmin(Player player) {
      return this.playerRoles.containsKey(player.getUniqueId()) || player.hasPermission("lands.admin.land_edit");
   }

   public abstract AbstractRole createRoleInstance(RoleType type, AbstractRoleHolder holder, UlidValue ulid, int legacyId, @Nullable UlidValue parentUlid, int priority, String name, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> managementFlags, JsonObject data);

   /**
    * Unless force is set, only deleteable roles may go. Holders of the role move to
    * findLowerRoleOrSelf(false, true). If that gives null or the role itself, they are untrusted
    * instead, which throws for owner or tenant roles. Save is marked only if the ULID was actually
    * removed.
    */
   public void deleteRole(@NotNull AbstractRole role, boolean force) {
      Checks.requireNonNull(role, "role");
      if (!force && !role.isDeleteable()) {
         throw new IllegalStateException("Role can't be deleted");
      } else {
         AbstractRole fallback = role.findLowerRoleOrSelf(false, true);
         if (fallback != null && !role.equals(fallback)) {
            this.getPlayersWithRole(role.getUlidKey()).forEach((uuid) -> {
               this.setRole2(uuid, fallback, false);
            });
         } else {
            this.getPlayersWithRole(role.getUlidKey()).forEach(this::untrustPlayer);
         }

         if (this.rolesByUlid.remove(role.getUlidKey()) != null) {
            this.setSaveChange();
         }

      }
   }

   public abstract void initRoles(boolean reset);

   /**
    * Nothing happens when the owner is unchanged unless force is set; a forced same-owner call
    * re-puts the owner role and marks save. A previous real owner is demoted to the entry role. A
    * CONSOLE_UUID owner is only removed from the map.
    */
   public void setOwner(@NotNull UUID newOwner, boolean force) {
      UUID currentOwner = this.getOwnerUID();
      if (force || !currentOwner.equals(newOwner)) {
         this.playerRoles.put(newOwner, this.getOwnerRole());
         if (!currentOwner.equals(LandsDataManager.CONSOLE_UUID) && !currentOwner.equals(newOwner)) {
            this.playerRoles.put(currentOwner, this.getEntryRole2());
         } else if (!currentOwner.equals(newOwner)) {
            this.playerRoles.remove(currentOwner);
         }

         this.setSaveChange();
      }
   }

   /**
    * The checks run in order. An unchanged role returns false before anything else. An unknown
    * target throws, and the visitor role is refused even with force. force only skips the trusted
    * check and the owner-protection check.
    */
   public boolean setRole2(@NotNull UUID uuid, @NotNull AbstractRole target, boolean force) {
      if (this.getRoleOfPlayer(uuid).equals(target)) {
         return false;
      } else if (!this.getRoles3().contains(target)) {
         throw new IllegalArgumentException("This role does not exist in this area. Area: " + this.toString() + " Role: " + target.toString());
      } else if (!force && !this.isTrusted(uuid)) {
         throw new PlayerUntrustedException("The object " + uuid.toString() + " is not trusted. Holder: " + this.toString());
      } else if (target.getType() == RoleType.VISITOR) {
         throw new IllegalArgumentException("Can't set visitor role for player.");
      } else if (!force && this.getRoleOfPlayer(uuid).isOwnerRole()) {
         throw new IllegalArgumentException("You can't change the role of a land owner. Area: " + this.toString());
      } else {
         this.playerRoles.put(uuid, target);
         this.setSaveChange();
         return true;
      }
   }

   /**
    * Trusts with the entry role; see trustPlayerWithRole.
    */
   public boolean trustPlayer(UUID uuid) {
      return this.trustPlayerWithRole(uuid, this.getEntryRole2());
   }

   /**
    * The role must belong to this holder, must not be the visitor or owner role, and the player
    * must not currently be the owner. An already trusted player still has their role replaced, but
    * the call returns false and does not mark save.
    */
   public boolean trustPlayerWithRole(UUID uuid, AbstractRole role) {
      if (!role.getStats().equals(this)) {
         throw new IllegalArgumentException("The role holder does not match.");
      } else if (role.getType() == RoleType.VISITOR) {
         throw new IllegalArgumentException("Cant set visitor role to player. Untrust him instead.");
      } else if (!role.isOwnerRole() && !this.getRoleOfPlayer(uuid).isOwnerRole()) {
         if (this.playerRoles.put(uuid, role) == null) {
            this.setSaveChange();
            return true;
         } else {
            return false;
         }
      } else {
         throw new IllegalArgumentException("Can't manipultate the owner role or owner object.");
      }
   }

   /**
    * Each entry is "uuid:ulid", which the non-legacy branch of loadFromJson splits on ':'.
    */
   public JsonArray trustedToJson() {
      JsonArray array = new JsonArray();
      this.playerRoles.forEach((uuid, role) -> {
         array.add(uuid.toString() + ":" + role.getUlidKey());
      });
      return array;
   }

   /**
    * An untrusted target resolves to the visitor role, passes both checks and returns false
    * because nothing is removed. Owner and tenant roles throw rather than being removed.
    */
   public boolean untrustPlayer(UUID target) {
      AbstractRole role = this.getRoleOfPlayer(target);
      if (role.isOwnerRole()) {
         throw new OwnerUntrustException("Can't untrust the owner of a holder: " + this.toString());
      } else if (role.getType() == RoleType.TENANT) {
         throw new IllegalStateException("Can't untrust tenant");
      } else if (this.playerRoles.remove(target) != null) {
         this.setSaveChange();
         return true;
      } else {
         return false;
      }
   }

   protected abstract AbstractRole newRole(RoleType type, String name);

   /**
    * Returns the smallest id of 1 or more that no role uses, rescanning all roles after each
    * increment. Example: ids 1, 2 and 3 give 4. It throws once the result reaches MAX_ROLE_ID.
    */
   protected synchronized int nextFreeRoleId() {
      int nextId = 1;

      boolean changed;
      do {
         changed = false;
         Iterator iterator = this.getRoles3().iterator();

         while(iterator.hasNext()) {
            AbstractRole role = (AbstractRole)iterator.next();
            if (role.getRoleId() == nextId) {
               changed = true;
               break;
            }
         }

         if (changed) {
            changed = true;
            ++nextId;
         }
      } while(changed);

      if (nextId >= DefaultRole.MAX_ROLE_ID) {
         throw new IllegalArgumentException("Could not find next role id: " + this.toString() + " Reached: " + nextId);
      } else {
         return nextId;
      }
   }

   /**
    * Roles whose getStats is another holder are left out, even though they sit in rolesByUlid.
    */
   protected JsonArray rolesToJson() {
      JsonArray array = new JsonArray();
      this.getRoles3().forEach((role) -> {
         if (role.getStats().equals(this)) {
            array.add(role.toJson());
         }
      });
      return array;
   }

   /**
    * Keys are ULID strings; only roles owned by this holder are written.
    */
   protected JsonObject rolesToLegacyJson() {
      JsonObject obj = new JsonObject();
      this.getRoles3().forEach((role) -> {
         if (role.getStats().equals(this)) {
            obj.add(role.getUlidKey().toString(), role.toJson());
         }
      });
      return obj;
   }

   /**
    * A null array gives an empty set, and names the registry does not know or flags from another
    * category are dropped silently.
    */
   private Set<RoleFlag> parseFlags(@Nullable JsonArray array, RoleFlagCategory roleFlagCategory) {
      Set<RoleFlag> flags = new HashSet();
      if (array == null) {
         return flags;
      } else {
         FlagRegistryImpl flagRegistry = Lands.getPlugin().getFlagRegistry();
         array.forEach((el) -> {
            RoleFlag flag2 = flagRegistry.getRole(el.getAsString());
            if (flag2 != null) {
               if (flag2.getCategory() == roleFlagCategory) {
                  flags.add(flag2);
               }

            }
         });
         return flags;
      }
   }
}
