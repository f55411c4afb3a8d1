/*
 * Keeps one holder's roles by id and the role of each trusted player by UUID, and answers lookups
 * by player, name, type and priority on top of those two maps. Subclasses supply role
 * construction, flag checks and initial loading; loadFromJson builds roles through
 * createRoleInstance, then calls initDefaultRoles, then reads trusted players, and toJson writes
 * the same "roles"/"trusted" layout back. The visitor and member roles are cached by
 * initDefaultRoles, which must run before getRole, trustPlayer or setOwner, since they read those
 * cached fields. Changes that alter either map call setSaveChange so the holder is marked for
 * saving.
 */
package me.selsarel.lands.role.holder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.openmbean.KeyAlreadyExistsException;

import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.EventUtils.ItemStackSerializer;
import me.selsarel.lands.api.exceptions.ManagedByDifferentHolderException;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.exceptions.NoAccessException;
import me.selsarel.lands.api.framework.exceptions.OwnerUntrustException;
import me.selsarel.lands.api.framework.exceptions.PlayerUntrustedException;
import me.selsarel.lands.api.framework.exceptions.RolePriorityException;
import me.selsarel.lands.api.framework.exceptions.menu.UnhandledItemResponseException;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.role.enums.EditPlayerResponse;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.impl.core.flags.FlagRegistryImpl;
import me.selsarel.lands.data.AbstractLandsStorage;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RoleHolder implements ChangeSaveable {
   /**
    * Only trusted players have entries; anyone missing is treated as holding visitorRole by
    * getRole.
    */
   protected final ConcurrentHashMap<UUID, RoleImpl> playerRoles = new ConcurrentHashMap();
   /**
    * Role id to role; getRoles returns a live view of these values, so every priority and type
    * search scans this map.
    */
   protected final HashMap<Integer, RoleImpl> rolesById = new HashMap();
   /**
    * Both fields stay null until initDefaultRoles runs.
    */
   protected RoleImpl visitorRole;
   protected RoleImpl memberRole;

   protected abstract RoleImpl newRole(RoleType type, String name);

   public abstract boolean hasFlag(PlayerLandData player, RoleFlag flag, boolean notify);

   public abstract String getColorName();

   public abstract String getHolderName(@Nullable PlayerLandData player);

   public abstract void loadRoles(boolean forceReset);

   public abstract RoleFlag getManageFlag();

   public abstract RoleImpl createRoleInstance(RoleType type, RoleHolder holder, int id, int priority, String name, ItemStack icon, Set<RoleFlag> actionFlags, Set<RoleFlag> managementFlags, JsonObject json);

   /**
    * The name is trimmed before the check; isRoleNameTaken also drops spaces and color codes, so
    * "Co Owner" collides with an existing "CoOwner" unless despiteExists is true.
    */
   public RoleImpl createRole(String name, boolean despiteExists) {
      name = name.trim();
      if (!despiteExists && this.isRoleNameTaken(name)) {
         throw new KeyAlreadyExistsException("A role with the name " + name + " already exists.");
      } else {
         return this.newRole(RoleType.NORMAL, name);
      }
   }

   public EditPlayerResponse canEditPlayer(PlayerLandData player, UUID target, boolean isOwner) {
      return this.canEditRole(player, this.getRole(target), isOwner);
   }

   public EditPlayerResponse canEditRole(PlayerLandData player, RoleImpl role, boolean isOwner) {
      RoleImpl playerRole = this.getRole(player.getUID());
      // && binds before ||, so this fails when the target's priority is not below the caller's and
      // the caller lacks the bypass permission, or when a non-owner targets the owner role.
      // Example: caller 89995, target 89995 fails because equal priorities count as not lower.
      if (role.getPriority() >= playerRole.getPriority() && !player.hasPermission("lands.bypass.priority") || !isOwner && role.isOwner()) {
         return EditPlayerResponse.FAILURE_ROLE_PRIORITY;
      } else {
         return EditPlayerResponse.SUCCESS;
      }
   }

   /**
    * loadRoles runs first so that existing VISITOR and ENTRY roles are reused; only a missing type
    * is created, named "Visitor" or "Member", and the result is cached for getRole and
    * trustPlayer.
    */
   public void initDefaultRoles(boolean forceReset) {
      this.loadRoles(forceReset);
      RoleImpl role = this.getRoleByType(RoleType.VISITOR);
      if (role == null) {
         role = this.newRole(RoleType.VISITOR, "Visitor");
         role.setType(RoleType.VISITOR);
      }

      this.visitorRole = role;
      role = this.getRoleByType(RoleType.ENTRY);
      if (role == null) {
         role = this.newRole(RoleType.ENTRY, "Member");
         role.setType(RoleType.ENTRY);
      }

      this.memberRole = role;
   }

   public void validateRoleEdit(PlayerLandData player, boolean checkInheritance, RoleImpl role, boolean isOwner, boolean isAdmin) {
      // On this path the holder is cast to AbstractArea; a nation role may only be edited from the
      // nation's capital land or from a land without a nation.
      if (checkInheritance && role.getType() == RoleType.NATION) {
         ClaimedLand land = ((AbstractArea)this).getLand();
         if (land.nation != null && !land.nation.isCapital(land)) {
            throw new ManagedByDifferentHolderException("This role is managed by a different role holder.");
         }
      }

      if (!this.hasFlag(player, this.getManageFlag(), false)) {
         throw new NoAccessException("Player is not allowed to edit any roles: " + player.getDisplayName() + " RoleHolder: " + this.toString());
      } else {
         RoleImpl playerRole = this.getRole(player.getUID());
         // canEditRole is called with isOwner false, so an owner-role target always lands in
         // FAILURE_ROLE_PRIORITY; it passes there only for admins or an owner editing the owner
         // role.
         switch (this.canEditRole(player, role, false)) {
            case FAILURE_ROLE_PRIORITY:
               if (isAdmin || isOwner && role.isOwner() && playerRole.isOwner()) {
                  return;
               }

               throw new RolePriorityException("Players " + player.getDisplayName() + " role " + playerRole.getName() + " has a lower priority than " + role.getName() + ".");
            case FAILURE_TENANT:
               if (isAdmin) {
                  return;
               }

               throw new NoAccessException("Can't edit tenant role.");
            case SUCCESS:
               return;
            default:
               throw new UnhandledItemResponseException();
         }
      }
   }

   public RoleImpl getMemberRole() {
      return this.memberRole;
   }

   @NotNull
   public RoleImpl getHighestRole() {
      RoleImpl highest = null;
      Iterator iterator = this.getRoles().iterator();

      while(iterator.hasNext()) {
         RoleImpl role = (RoleImpl)iterator.next();
         if (!role.isOwner() && role.getType().canApply() && (highest == null || role.getPriority() > highest.getPriority())) {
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
    * Starts at 89999, drops to the lowest priority of any non-system role, then steps down past
    * taken values. Example: roles at 89999 and 89998 give next 89998, which is taken, so 89997 is
    * returned.
    */
   public synchronized int getLowestFreePriority() {
      int next = 89999;
      RoleImpl role;
      Iterator iterator = this.getRoles().iterator();

      while(iterator.hasNext()) {
         role = (RoleImpl)iterator.next();
         if (role.getPriority() < next && !role.getType().isSystem()) {
            next = role.getPriority();
         }
      }

      while(this.getRoleByPriority(next) != null) {
         --next;
      }

      if (next < 0) {
         // start again from the top of the priority range
         for(next = 89999; this.getRoleByPriority(next) != null; --next) {
         }

         // Reached only when every value from 0 to 89999 is taken, since the rescan then runs to
         // -1.
         if (next < 0) {
            throw new IllegalArgumentException("Could not find next role priority: " + this.toString() + " Reached: " + next);
         }
      }

      return next;
   }

   /**
    * Smallest priority from 1 upward that no role uses; roles at 1, 2 and 4 give 3. Each candidate
    * rescans all roles.
    */
   public synchronized int getFreePriority() {
      int next;
      for(next = 1; this.getRoleByPriority(next) != null; ++next) {
      }

      return next;
   }

   /**
    * Finds the role whose priority is nearest to the given role's, strictly above when up is true
    * and strictly below otherwise. It skips the role itself, system types (except the visitor when
    * includeVisitor is set) and tenants unless includeTenant is set. Because smallest starts at
    * 90000, a gap of 90000 or more is never chosen. Example: role at 89990, up, candidates at
    * 89995 and 89993 give gaps 5 and 3, so 89993's role is returned; with no candidate it throws.
    */
   public RoleImpl findNextRole(RoleImpl role, boolean up, boolean includeVisitor, boolean includeTenant) {
      int smallest = 90000;
      int next = -1;
      Iterator iterator = this.getRoles().iterator();

      while(true) {
         while(true) {
            RoleImpl currentRole;
            do {
               RoleType currType;
               do {
                  do {
                     do {
                        do {
                           if (!iterator.hasNext()) {
                              if (next == -1) {
                                 throw new IllegalArgumentException("Could not find next role. Up: " + up + " Role: " + role.toString());
                              }

                              return this.getRoleByPriority(next);
                           }

                           currentRole = (RoleImpl)iterator.next();
                           currType = currentRole.getType();
                        } while(currType.isSystem() && (!includeVisitor || currentRole.getType() != RoleType.VISITOR));
                     } while(currentRole.equals(role));
                  } while(currType == RoleType.TENANT && !includeTenant);
               } while(up ? currentRole.getPriority() <= role.getPriority() : currentRole.getPriority() >= role.getPriority());
            } while(!includeVisitor && currentRole.getType() == RoleType.VISITOR);

            int difference;
            if (up) {
               difference = currentRole.getPriority() - role.getPriority();
            } else {
               difference = role.getPriority() - currentRole.getPriority();
            }

            if (difference < smallest) {
               smallest = difference;
               next = currentRole.getPriority();
            }
         }
      }
   }

   @NotNull
   public RoleImpl getOwnerRole() {
      Iterator iterator = this.getRoles().iterator();

      RoleImpl role;
      do {
         if (!iterator.hasNext()) {
            throw new IllegalArgumentException("The owner role is null in holder: " + this.toString());
         }

         role = (RoleImpl)iterator.next();
      } while(!role.isOwner());

      return role;
   }

   @NotNull
   public UUID getOwnerUID() {
      Iterator iterator = this.playerRoles.entrySet().iterator();

      Entry entry;
      do {
         if (!iterator.hasNext()) {
            return AbstractLandsStorage.DEFAULT_UUID;
         }

         entry = (Entry)iterator.next();
      } while(!((RoleImpl)entry.getValue()).isOwner());

      return (UUID)entry.getKey();
   }

   @NotNull
   public RoleImpl getRole(UUID uuid) {
      return this.playerRoles.getOrDefault(uuid, this.getVisitorRole());
   }

   @Nullable
   public RoleImpl getRoleByName(String roleName) {
      Iterator iterator = this.rolesById.values().iterator();

      while(iterator.hasNext()) {
         RoleImpl role = (RoleImpl)iterator.next();
         if (role.getCMDName().equalsIgnoreCase(roleName)) {
            if (!role.isOwner()) {
               return role;
            }

            break;
         }
      }

      return null;
   }

   @Nullable
   public RoleImpl getRoleByType(RoleType type) {
      Iterator iterator = this.getRoles().iterator();

      RoleImpl role;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         role = (RoleImpl)iterator.next();
      } while(role.getType() != type);

      return role;
   }

   @Nullable
   public RoleImpl getRoleById(int id) {
      return this.rolesById.get(id);
   }

   /**
    * Linear scan returning null when the priority is unused; the free-priority and next-role
    * searches rely on that null.
    */
   public RoleImpl getRoleByPriority(int priority) {
      Iterator iterator = this.getRoles().iterator();

      RoleImpl role;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         role = (RoleImpl)iterator.next();
      } while(role.getPriority() != priority);

      return role;
   }

   @NotNull
   public Collection<UUID> getPlayersWithRole(int id) {
      Collection<UUID> found = new ArrayList();
      Iterator iterator = this.playerRoles.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<UUID, RoleImpl> entry = (Entry)iterator.next();
         if (entry.getValue().getRoleId() == id) {
            found.add(entry.getKey());
         }
      }

      return found;
   }

   @Nullable
   public RoleImpl getPlayerRole(UUID uuid) {
      return this.playerRoles.get(uuid);
   }

   /**
    * Live views of the internal maps; changes made through them do not call setSaveChange.
    */
   public Collection<? extends RoleImpl> getRoles() {
      return this.rolesById.values();
   }

   public int getTrustedCount() {
      return this.playerRoles.size();
   }

   public Map<UUID, RoleImpl> getPlayerRoles() {
      return this.playerRoles;
   }

   @NotNull
   public Set<UUID> getTrustedUUIDs() {
      return this.playerRoles.keySet();
   }

   @Nullable
   public UUID parseUUID(@NotNull String uuid) {
      return UUID.fromString(uuid);
   }

   public RoleImpl getVisitorRole() {
      return this.visitorRole;
   }

   /**
    * Spaces are removed and color codes stripped before comparing with each role's command name
    * ignoring case, so "&aCo Owner" matches a role whose command name is "coowner".
    */
   public boolean isRoleNameTaken(@NotNull String name) {
      name = ChatColor.stripColor(name.replace(" ", ""));
      Iterator iterator = this.rolesById.values().iterator();

      RoleImpl role;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         role = (RoleImpl)iterator.next();
      } while(!role.getCMDName().equalsIgnoreCase(name));

      return true;
   }

   public void addRole(RoleImpl role, boolean save) {
      this.putRole(role, save, false);
   }

   /**
    * With ifAbsent, an existing role under the same id is kept and nothing is saved; otherwise the
    * role replaces the old one, and saving is skipped when an equal role was already stored.
    */
   public void putRole(RoleImpl role, boolean save, boolean ifAbsent) {
      if (ifAbsent) {
         if (this.rolesById.putIfAbsent(role.getRoleId(), role) != null) {
            return;
         }
      } else if (role.equals(this.rolesById.put(role.getRoleId(), role))) {
         return;
      }

      if (save) {
         this.setSaveChange();
      }

   }

   /**
    * Layout read back by loadFromJson: "roles" maps id strings to role objects, and "trusted"
    * lists "uuid:roleId" strings.
    */
   public JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.add("roles", this.buildRolesJson());
      object.add("trusted", this.trustedToJson());
      return object;
   }

   /**
    * A null json resets to the default roles. Data without a "roles" key is treated as the legacy
    * layout and rewritten in place into the current keys before the common parsing below.
    */
   public void loadFromJson(JsonObject json) {
      if (json == null) {
         this.initDefaultRoles(true);
      } else {
         boolean legacy = false;
         JsonObject legacyRoles;
         if (!json.has("roles")) {
            // legacy format: roles stored under "rl", trusted players under "tr"
            legacy = true;
            legacyRoles = json.getAsJsonObject("rl");
            Iterator legacyIterator = legacyRoles.entrySet().iterator();

            while(legacyIterator.hasNext()) {
               Entry<String, JsonElement> entry = (Entry)legacyIterator.next();
               JsonObject roleJson = entry.getValue().getAsJsonObject();
               // Legacy flag arrays "s" and "ms" are copied to "action" and "manage", and the type
               // is derived from the id: 3 visitor, 2 entry, 0 owner, anything else normal.
               roleJson.add("action", roleJson.get("s"));
               roleJson.add("manage", roleJson.get("ms"));
               int id = Integer.parseInt(entry.getKey());
               RoleType type;
               if (id == 3) {
                  type = RoleType.VISITOR;
               } else if (id == 2) {
                  type = RoleType.ENTRY;
               } else if (id == 0) {
                  type = RoleType.OWNER;
               } else {
                  type = RoleType.NORMAL;
               }

               roleJson.addProperty("type", type.getId());
            }

            // After this both layouts share one parse path; json itself is modified.
            json.add("roles", legacyRoles);
            json.add("trusted", json.get("tr"));
         }

         // Created lazily; it records old id to new id only for roles that had no stored priority.
         Map<Integer, Integer> convertOldIds = null;
         Iterator iterator = json.getAsJsonObject("roles").entrySet().iterator();

         while(iterator.hasNext()) {
            Entry<String, JsonElement> entry = (Entry)iterator.next();
            JsonObject roleJson = entry.getValue().getAsJsonObject();
            String name = roleJson.get("name").getAsString();
            RoleType type = RoleType.getById(roleJson.get("type").getAsInt());
            ItemStack icon = ItemStackSerializer.deserialize(roleJson.has("icon") ? roleJson.get("icon").getAsString() : null);
            int id = Integer.parseInt(entry.getKey());
            if (legacy) {
               id = DefaultRoleIds.normalizeRoleId(id);
            }

            Set<RoleFlag> actionFlags;
            Set managementFlags;
            int priority;
            // Id 0 or an OWNER type always becomes an OWNER role with priority 100001, above the
            // 99990 maximum for other roles; missing flag arrays give it every registered flag of
            // that category.
            if (id != 0 && type != RoleType.OWNER) {
               actionFlags = this.parseFlags(roleJson.getAsJsonArray("action"), RoleFlagCategory.ACTION);
               managementFlags = this.parseFlags(roleJson.getAsJsonArray("manage"), RoleFlagCategory.MANAGEMENT);
               JsonElement element = roleJson.get("priority");
               if (element != null) {
                  priority = element.getAsInt();
               } else {
                  // no stored priority: derive it from the old id and assign a new id
                  priority = 90000 - id;
                  if (convertOldIds == null) {
                     convertOldIds = new HashMap();
                  }

                  // Example: a role stored under id 5 without a priority gets priority 89995 and
                  // the lowest id that no role in rolesById uses yet.
                  int newId = this.nextRoleId();
                  convertOldIds.put(id, newId);
                  id = newId;
               }
            } else {
               priority = 100001;
               type = RoleType.OWNER;
               actionFlags = !roleJson.has("action") ? new HashSet(Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION)) : this.parseFlags(roleJson.getAsJsonArray("action"), RoleFlagCategory.ACTION);
               managementFlags = !roleJson.has("manage") ? new HashSet(Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT)) : this.parseFlags(roleJson.getAsJsonArray("manage"), RoleFlagCategory.MANAGEMENT);
            }

            this.createRoleInstance(type, this, id, priority, name, icon, actionFlags, managementFlags, roleJson);
         }

         // Runs after all stored roles are built so stored visitor and member roles are reused;
         // legacy data passes forceReset true.
         this.initDefaultRoles(legacy);
         iterator = json.getAsJsonArray("trusted").iterator();

         while(iterator.hasNext()) {
            JsonElement element = (JsonElement)iterator.next();
            // Each entry has the form "uuid:roleId". A converted id is looked up by its new id
            // first; an unknown id falls back to the member role. A null uuid or a null member role stops the loop
            // and skips all remaining entries.
            String[] sub = element.getAsString().split(":");
            UUID uuid = this.parseUUID(sub[0]);
            if (uuid == null) {
               return;
            }

            // An entry without ":" makes sub[1] throw ArrayIndexOutOfBoundsException, and
            // non-numeric text makes parseInt throw.
            int i = Integer.parseInt(sub[1]);
            if (legacy) {
               i = DefaultRoleIds.normalizeRoleId(i);
            }

            RoleImpl role = convertOldIds != null && convertOldIds.containsKey(i) ? this.getRoleById(convertOldIds.get(i)) : this.getRoleById(i);
            if (role == null) {
               if (convertOldIds != null && convertOldIds.containsKey(i)) {
                  role = this.getRoleById(convertOldIds.get(i));
               }

               if (role == null) {
                  role = this.getMemberRole();
               }

               if (role == null) {
                  return;
               }
            }

            // A repeated UUID keeps the last entry; loading does not call setSaveChange.
            this.playerRoles.put(uuid, role);
         }
      }
   }

   /**
    * True for every player with an entry, the owner included.
    */
   public boolean isTrusted(@NotNull UUID uuid) {
      return this.playerRoles.containsKey(uuid);
   }

   /**
    * Any trusted player, whatever the role, or any player with the admin permission may edit.
    */
   public boolean hasEditPermission(Player player) {
      return this.playerRoles.containsKey(player.getUniqueId()) || player.hasPermission("lands.admin.land_edit");
   }

   /**
    * Returns false for null or a non-deletable role unless forceRemove is set. Holders of the role
    * move to the next lower role when one exists and differs; otherwise they are untrusted, and
    * untrustPlayer throws for an owner or tenant holder before the role is removed. The save mark
    * is set only when the id was actually present.
    */
   public boolean deleteRole(RoleImpl role, boolean forceRemove) {
      if (role == null || !forceRemove && !role.canBeDeleted()) {
         return false;
      } else {
         RoleImpl next = role.getNextRole(false);
         if (next != null && !role.equals(next)) {
            this.getPlayersWithRole(role.getRoleId()).forEach((target) -> {
               this.setRole(target, next, false);
            });
         } else {
            this.getPlayersWithRole(role.getRoleId()).forEach(this::untrustPlayer);
         }

         if (this.rolesById.remove(role.getRoleId()) != null) {
            this.setSaveChange();
         }

         return true;
      }
   }

   /**
    * The new owner gets the owner role; a real former owner is demoted to the member role, while
    * the DEFAULT_UUID placeholder is simply removed. With force and the same UUID, the owner role
    * is written again and a save is still marked.
    */
   public void setOwner(@NotNull UUID uuid, boolean force) {
      UUID old = this.getOwnerUID();
      if (force || !old.equals(uuid)) {
         this.playerRoles.put(uuid, this.getOwnerRole());
         if (!old.equals(AbstractLandsStorage.DEFAULT_UUID) && !old.equals(uuid)) {
            this.playerRoles.put(old, this.getMemberRole());
         } else if (!old.equals(uuid)) {
            this.playerRoles.remove(old);
         }

         this.setSaveChange();
      }
   }

   /**
    * The role must belong to this holder and cannot be the visitor role; without force, the player
    * must already be trusted and must not be the owner. Every successful call marks a save.
    */
   public void setRole(@NotNull UUID uuid, @NotNull RoleImpl role, boolean force) {
      if (!this.getRoles().contains(role)) {
         throw new IllegalArgumentException("This role does not exist in this area. Area: " + this.toString() + " Role: " + role.toString());
      } else if (force || this.isTrusted(uuid)) {
         if (role.getType() == RoleType.VISITOR) {
            throw new IllegalArgumentException("Can't set visitor role for player.");
         } else if (force || !this.getRole(uuid).isOwner()) {
            this.playerRoles.put(uuid, role);
            this.setSaveChange();
         } else {
            throw new IllegalArgumentException("You can't change the role of a land owner. Area: " + this.toString());
         }
      } else {
         throw new PlayerUntrustedException("The object " + uuid.toString() + " is not trusted. Holder: " + this.toString());
      }
   }

   public boolean trustPlayer(UUID uuid) {
      return this.trustPlayerWithRole(uuid, this.getMemberRole());
   }

   /**
    * Returns true only when the player had no entry; an already-trusted player still gets the new
    * role but returns false and marks no save. The owner role cannot be granted, and the owner's
    * role cannot be replaced here.
    */
   public boolean trustPlayerWithRole(UUID uuid, RoleImpl role) {
      if (!role.getHolder().equals(this)) {
         throw new IllegalArgumentException("The role holder does not match.");
      } else if (role.getType() == RoleType.VISITOR) {
         throw new IllegalArgumentException("Cant set visitor role to player. Untrust him instead.");
      } else if (!role.isOwner() && !this.getRole(uuid).isOwner()) {
         if (this.playerRoles.put(uuid, role) == null) {
            this.setSaveChange();
            return true;
         }

         return false;
      } else {
         throw new IllegalArgumentException("Can't manipultate the owner role or owner object.");
      }
   }

   /**
    * Entries are written in ConcurrentHashMap iteration order, which has no fixed ordering.
    */
   public JsonArray trustedToJson() {
      JsonArray array = new JsonArray();
      this.playerRoles.forEach((uuid, role) -> {
         array.add(uuid.toString() + ":" + role.getRoleId());
      });
      return array;
   }

   /**
    * An untrusted player resolves to the visitor role, so remove finds nothing and false is
    * returned; owners and tenants throw instead.
    */
   public boolean untrustPlayer(UUID uuid) {
      RoleImpl role = this.getRole(uuid);
      if (role.isOwner()) {
         throw new OwnerUntrustException("Can't untrust the owner of a holder: " + this.toString());
      } else if (role.getType() == RoleType.TENANT) {
         throw new IllegalStateException("Can't untrust tenant");
      } else if (this.playerRoles.remove(uuid) != null) {
         this.setSaveChange();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts at 1, so id 0 is never handed out; with ids 0, 1, 2 and 3 taken the result is 4. Each
    * candidate rescans all roles, and reaching 10000 throws.
    */
   protected synchronized int nextRoleId() {
      int i;
      boolean found;
      // lowest id, starting at 1, that no role uses yet
      for(i = 1; true; ++i) {
         found = false;
         Iterator iterator = this.getRoles().iterator();

         while(iterator.hasNext()) {
            RoleImpl role = (RoleImpl)iterator.next();
            if (role.getRoleId() == i) {
               found = true;
               break;
            }
         }

         if (!found) {
            break;
         }
      }

      if (i >= 10000) {
         throw new IllegalArgumentException("Could not find next role id: " + this.toString() + " Reached: " + i);
      } else {
         return i;
      }
   }

   /**
    * Roles whose holder is some other object are left out, so only roles owned by this holder are
    * written.
    */
   protected JsonObject buildRolesJson() {
      JsonObject object = new JsonObject();
      this.getRoles().forEach((r) -> {
         if (r.getHolder().equals(this)) {
            object.add(String.valueOf(r.getRoleId()), r.toJson());
         }
      });
      return object;
   }

   /**
    * A null array yields an empty set; names the registry does not know and flags from the other
    * category are dropped.
    */
   private Set<RoleFlag> parseFlags(@Nullable JsonArray array, RoleFlagCategory category) {
      Set<RoleFlag> set = new HashSet();
      if (array != null) {
         FlagRegistryImpl registry = Lands.getPlugin().getFlagRegistry();
         array.forEach((e) -> {
            RoleFlag f = registry.getRole(e.getAsString());
            if (f != null) {
               if (f.getCategory() == category) {
                  set.add(f);
               }

            }
         });
      }

      return set;
   }
}
