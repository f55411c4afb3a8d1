/*
 * Loads the role definitions of roles.yml into RoleConfig templates, and each template turns
 * itself into a concrete role inside a holder. loadConfig rebuilds all state from a parsed file.
 * It resets the six fixed slots and the role list, then parses each section under land.roles.
 * After that it fills the mandatory slots the file lacks with built-in fallbacks and renames roles
 * whose names clash. updateDisplayFlags marks the flags named in land.display and resolves them
 * through the plug-in's flag registry, so reload runs it only once the plug-in holds this
 * instance. addDefaultFlags merges newly registered flags into the file, saves it and reloads it.
 */
package me.selsarel.lands.roles;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.common.gui.ItemFactory;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.flags.registry.FlagRegistryImpl;
import me.selsarel.lands.roles.ParentRole;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.role.impl.AbstractRoleHolder;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.nation.NationConfig;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class Roles extends ConfigFile {

   /**
    * Roles in file order, without the owner. The member and visitor fallbacks are appended when
    * the file lacks them, so after loading this list is never empty and its last entry carries
    * lastRole.
    */
   private final List<Roles.RoleConfig> roleList = new ArrayList<>();
   /**
    * Filled from the 'owner' section or a fallback. It is never part of roleList.
    */
   private Roles.RoleConfig ownerRole = null;
   private Roles.RoleConfig visitorRole = null;
   private Roles.RoleConfig memberRole = null;
   /**
    * Null when the file has no nation section or nations are disabled in the nation config.
    * RoleType.NATION is made deletable in exactly those cases.
    */
   @Nullable
   private Roles.RoleConfig nationRole = null;
   /**
    * Null when the file has no ally section or relations are disabled. RoleType.ALLY is made
    * deletable in exactly those cases.
    */
   @Nullable
   private Roles.RoleConfig allyRole = null;
   /**
    * Annotated nullable, but loadConfig always finishes with a value here, falling back to a
    * tenant role that holds every flag.
    */
   @Nullable
   private Roles.RoleConfig tenantRole = null;
   /**
    * Resolved flags from land.display, rebuilt by updateDisplayFlags. getDisplayFlags hands out
    * this list itself, so callers see each rebuild.
    */
   private final List<RoleFlag> displayFlags = new ArrayList<>();

   public Roles() {
      super(Lands.getPlugin(), "roles");
      this.reload();
   }

   /**
    * Reading the file again also sets the flags it displays and the flag defaults built from them,
    * once the plug-in holds this file (the first time, Lands calls updateDisplayFlags itself).
    */
   @Override
   public void reload() {
      super.reload();
      if (Lands.getPlugin().getRolesConfig() == this) {
         this.updateDisplayFlags();
      }
   }

   @Override
   public ConfigType getMode() {
      return ConfigType.NORMAL;
   }

   @Override
   public void addDefaults(ImmutableMap.Builder<String, Object> map) {
   }

   /**
    * Maps a key of land.roles to its type after ConfigUtil.normalize. 'member' is the ENTRY type,
    * and any key other than the six fixed names, such as a custom 'builder' role, becomes NORMAL.
    */
   private static RoleType parseRoleType(String roleName) {
      switch (ConfigUtil.normalize(roleName)) {
         case "visitor":
            return RoleType.VISITOR;
         case "member":
            return RoleType.ENTRY;
         case "nation":
            return RoleType.NATION;
         case "ally":
            return RoleType.ALLY;
         case "owner":
            return RoleType.OWNER;
         case "tenant":
            return RoleType.TENANT;
         default:
            return RoleType.NORMAL;
      }
   }

   /**
    * Merges new flags into the file. For each role whose type isn't a system type, each flag name
    * missing from its 'default' list is appended. Display-marked flags are appended to
    * land.display. An empty collection does nothing; otherwise the file is saved and reloaded
    * whenever 'land' exists, even if nothing was appended.
    */
   public void addDefaultFlags(Collection<RoleFlag> flags) {
      if (!flags.isEmpty()) {
         YamlConfiguration config = (YamlConfiguration) this.getConfiguration();
         if (config != null) {
            ConfigurationSection secLand = config.getConfigurationSection("land");
            if (secLand != null) {
               ConfigurationSection secRoles = secLand.getConfigurationSection("roles");
               if (secRoles != null) {
                  for (String key : secRoles.getKeys(false)) {
                     RoleType type = parseRoleType(key);
                     if (!type.isSystem()) {
                        // A failing role section is logged and skipped, so the remaining roles
                        // still receive the new flags.
                        try {
                           ConfigurationSection sec = secRoles.getConfigurationSection(key);
                           if (sec != null) {
                              Object dObj = sec.get("default");
                              // A role whose 'default' is the string 'all' rather than a list is
                              // left alone, since at load time it already resolves to the
                              // registry's player flags.
                              if (dObj instanceof List) {
                                 List<String> defaults = ConfigUtil.normalizeList((List<String>)dObj);

                                 for (RoleFlag flag : flags) {
                                    if (!defaults.contains(flag.getName())) {
                                       defaults.add(flag.getName());
                                    }
                                 }
                              }
                           }
                        } catch (Throwable e) {
                           this.logRoleWarning(key, "Failed to add new flag to roles.yml file.");
                        }
                     }
                  }
               }

               Object dObj = secLand.get("display");
               if (dObj instanceof List) {
                  List<String> display = ConfigUtil.normalizeList((List<String>)dObj);

                  for (RoleFlag flagx : flags) {
                     if (flagx.isDisplay() && !display.contains(flagx.getName())) {
                        display.add(flagx.getName());
                     }
                  }
               }

               // Re-reading the saved file lets the role templates and display flags reflect the
               // appended names.
               this.save();
               this.reload();
            }
         }
      }
   }

   @Nullable
   public Roles.RoleConfig getAllyRole() {
      return this.allyRole;
   }

   /**
    * Matches the color-stripped name, ignoring case, and returns the first hit in file order. The
    * owner is not in roleList, so it is never found here.
    */
   @Nullable
   public Roles.RoleConfig getRoleByName(String name) {
      for (Roles.RoleConfig config : this.roleList) {
         if (config.name.equalsIgnoreCase(name)) {
            return config;
         }
      }

      return null;
   }

   /**
    * Fixed types resolve through their slot, which may be null, for example the ally slot while
    * relations are disabled. Only types without a slot reach the display-name fallback.
    */
   @Nullable
   public Roles.RoleConfig getRoleFor(AbstractRole role) {
      try {
         return this.getRoleOfType(role.getType());
      } catch (IllegalArgumentException e) {
         // no fixed role for this type: use the only role with the same display name
         Roles.RoleConfig found = null;
         String roleColorName = role.getColorName();

         for (Roles.RoleConfig config : this.getRoles()) {
            // Compared against the colored display name and case-sensitive. Two templates that
            // share a display name make the match ambiguous, so null is returned. The
            // duplicate-name pass only rewrites name, so it doesn't separate them here.
            if (config.displayName.equals(roleColorName)) {
               if (found != null) {
                  return null;
               }

               found = config;
            }
         }

         return found;
      }
   }

   public Roles.RoleConfig getMemberRole() {
      return this.memberRole;
   }

   /**
    * Returns the template's own list, not a copy. NORMAL types and empty nation or ally slots give
    * an empty list. Any category other than ACTION selects the management flags.
    */
   public List<RoleFlag> getFlags(RoleType roleType, RoleFlagCategory category) {
      Roles.RoleConfig config;
      try {
         config = this.getRoleOfType(roleType);
      } catch (IllegalArgumentException e) {
         return Collections.emptyList();
      }

      if (config == null) {
         return Collections.emptyList();
      } else {
         return category == RoleFlagCategory.ACTION ? config.getActionFlags() : config.getManagementFlags();
      }
   }

   /**
    * Whether roles.yml configures the role type; a disabled ally or nation role is not. Types
    * without a fixed slot (the custom roles of the file) always are.
    */
   public boolean isEnabled(RoleType type) {
      try {
         return this.getRoleOfType(type) != null;
      } catch (IllegalArgumentException e) {
         return true;
      }
   }

   public List<RoleFlag> getDisplayFlags() {
      return this.displayFlags;
   }

   @Nullable
   public Roles.RoleConfig getNationRole() {
      return this.nationRole;
   }

   @Nullable
   public Roles.RoleConfig getTenantRole() {
      return this.tenantRole;
   }

   public Roles.RoleConfig getOwnerRole() {
      return this.ownerRole;
   }

   public List<Roles.RoleConfig> getRoles() {
      return this.roleList;
   }

   public Roles.RoleConfig getVisitorRole() {
      return this.visitorRole;
   }

   /**
    * Names are resolved through the flag registry, so it must already hold its flags. Names that
    * don't resolve are logged and skipped, and an empty or missing 'display' list only logs a
    * warning here.
    */
   public final void updateDisplayFlags() {
      this.displayFlags.clear();
      YamlConfiguration config = (YamlConfiguration) this.getConfiguration();
      if (config != null) {
         ConfigurationSection secLand = config.getConfigurationSection("land");
         if (secLand != null) {
            List<String> flagsDisplay = ConfigUtil.normalizeList(secLand.getStringList("display"));
            if (!flagsDisplay.isEmpty()) {
               FlagRegistryImpl flags = Lands.getPlugin().getFlagRegistry();

               for (String stringFlag : flagsDisplay) {
                  RoleFlag role = flags.getRole(stringFlag);
                  if (role != null) {
                     role.setDisplay(true);
                     this.displayFlags.add(role);
                  } else {
                     this.log(Level.WARNING, "Invalid role flags for display option: " + stringFlag);
                  }
               }
            } else {
               this.log(
                  Level.WARNING, "Flag display values are not defined. Add list 'display' to 'land' in your roles.yml config. Setting all flags to display."
               );
            }
         }

         // With flight control off in config.yml, the FLY flag loses its display mark even when
         // listed.
         if (!LandsConfig.getInstance().getBoolean("land.fly.enabled")) {
            RoleFlag flagRole = (RoleFlag) Flags.get("fly");
            if (flagRole != null && flagRole.isDisplay()) {
               this.log(
                  Level.WARNING,
                  "The FLY flag is in the 'display' list in roles.yml, but flight control is disabled in config.yml. This flag won't have any effect as long as it's disabled in config.yml."
               );
               flagRole.setDisplay(false);
            }
         }

         // Runs whenever the file is loaded, even when 'land' is missing, so the registry re-reads
         // its flag settings after the display marks change.
         Lands.getPlugin().getFlagRegistry().reloadFlagConfig();
      }
   }

   /**
    * Rebuilds every slot and the role list from scratch. Each section is parsed in its own try
    * block, so one broken section is logged and skipped while the rest still load. Afterwards the
    * missing mandatory slots get fallbacks, clashing names are renamed and the last list entry is
    * flagged.
    */
   @Override
   protected void loadConfig(FileConfiguration config) {
      this.ownerRole = null;
      this.visitorRole = null;
      this.memberRole = null;
      this.nationRole = null;
      this.allyRole = null;
      this.tenantRole = null;
      this.roleList.clear();
      FlagRegistry flags = Lands.getPlugin().getFlagRegistry();

      try {
         ConfigurationSection section = config.getConfigurationSection("land");
         if (section == null) {
            this.log(Level.WARNING, "'land' role section is missing. Roles won't load.");
         } else {
            ConfigurationSection secRoles = section.getConfigurationSection("roles");
            if (secRoles == null) {
               this.log(Level.WARNING, "'roles' section is missing for 'land'. Roles won't load.");
            } else {
               // Counts the roles built so far and is used only in placeholder names. A section
               // dropped because nations or relations are disabled, or one that throws, doesn't
               // advance it.
               int id = 0;

               for (String configName : secRoles.getKeys(false)) {
                  try {
                     ConfigurationSection secRole = secRoles.getConfigurationSection(configName);
                     if (secRole != null) {
                        String name = null;
                        if (secRole.contains("name")) {
                           name = secRole.getString("name", "name").trim();
                           // Blank or rejected names get a placeholder. With two roles already
                           // built, an invalid name becomes "invalid_2" and a missing one
                           // "undefined_2".
                           if (name.isEmpty()
                              || ConfigUtil.validateName(
                                    name,
                                    true,
                                    true,
                                    NameRules.ROLE,
                                    NameRules.ROLE,
                                    true,
                                    false
                                 )
                                 .failed((AreaFilter) null)) {
                              name = "invalid_" + id;
                              this.logRoleWarning(configName, "The name of this role is not valid. Please read the previous message.");
                           }
                        } else {
                           name = "undefined_" + id;
                           this.logRoleWarning(configName, "Name is undefined.");
                        }

                        ItemStack icon = null;
                        if (secRole.contains("icon")) {
                           String iconName = secRole.getString("icon", Material.STONE.toString());
                           // An icon written as 'skin:<name>' drops the five-character prefix and
                           // builds a player head with that skin. Any other value is parsed as an
                           // item, and a missing icon becomes a plain player head.
                           if (iconName.startsWith("skin:")) {
                              String skinName = iconName.substring(5);
                              icon = ItemFactory.createHead(ItemFactory.getSkin(skinName));
                           } else {
                              icon = ItemFactory.parseItem(iconName);
                           }
                        } else {
                           icon = new ItemStack(Material.PLAYER_HEAD);
                           this.logRoleWarning(configName, "Icon is undefined.");
                        }

                        List<RoleFlag> actionFlags = new ArrayList();
                        List<RoleFlag> managementFlags = new ArrayList();
                        Object flagsObj = secRole.get("default");
                        // A list is resolved name by name and split into action and management
                        // flags by category. An empty list warns, except for the 'owner' key.
                        if (flagsObj instanceof List) {
                           List<String> stringFlags = (List<String>)flagsObj;
                           if (!stringFlags.isEmpty()) {
                              for (String stringFlagx : stringFlags) {
                                 RoleFlag flag = flags.getRole(stringFlagx);
                                 if (flag == null) {
                                    this.logRoleWarning(configName, "Default role flag is invalid or does no longer exist: " + stringFlagx);
                                 } else if (flag.getCategory() == RoleFlagCategory.ACTION) {
                                    actionFlags.add(flag);
                                 } else {
                                    managementFlags.add(flag);
                                 }
                              }
                           } else if (!configName.equalsIgnoreCase("owner")) {
                              this.logRoleWarning(
                                 configName,
                                 "Flag values are not defined. Add list 'default' to this role in your roles.yml config."
                              );
                           }
                        } else if (flagsObj != null && flagsObj.toString().equalsIgnoreCase("all")) {
                           actionFlags = flags.getRoleFlags(RoleFlagCategory.ACTION)
                              .stream()
                              .filter(flag -> flag.getTarget() == FlagTarget.PLAYER)
                              .collect(Collectors.toList());
                           managementFlags = flags.getRoleFlags(RoleFlagCategory.MANAGEMENT)
                              .stream()
                              .filter(flag -> flag.getTarget() == FlagTarget.PLAYER)
                              .collect(Collectors.toList());
                        } else {
                           this.logRoleWarning(
                              configName,
                              "Flag values are not defined. Add list 'default' to this role in your roles.yml config."
                           );
                        }

                        boolean parent;
                        if (secRole.contains("parent")) {
                           parent = secRole.getBoolean("parent");
                        } else {
                           parent = false;
                        }

                        RoleType type = parseRoleType(configName);
                        Set<RoleFlag> toggleFlags = new HashSet<>();
                        // If 'all' appears anywhere in the list, the set becomes every role flag
                        // and later entries are ignored. Without the key, a tenant gets an
                        // immutable empty set and every other type can toggle every role flag.
                        if (secRole.contains("allow-toggle-flags")) {
                           List<String> stringFlagsx = secRole.getStringList("allow-toggle-flags");

                           for (String stringFlag : stringFlagsx) {
                              if (stringFlag.equalsIgnoreCase("all")) {
                                 toggleFlags = new HashSet<>(flags.getRoleFlags());
                                 break;
                              }

                              RoleFlag flag = flags.getRole(stringFlag);
                              if (flag == null) {
                                 this.logRoleWarning(configName, "Invalid flag for allow-toggle-flags option: " + stringFlag);
                              } else {
                                 toggleFlags.add(flag);
                              }
                           }
                        } else {
                           toggleFlags = type == RoleType.TENANT ? Collections.emptySet() : new HashSet<>(flags.getRoleFlags());
                        }

                        Roles.RoleConfig roleConfig = new Roles.RoleConfig(type, name, icon, actionFlags, managementFlags, parent, toggleFlags);
                        switch (type) {
                           case ENTRY:
                              this.memberRole = roleConfig;
                              break;
                           case VISITOR:
                              this.visitorRole = roleConfig;
                              break;
                           case NATION:
                              // With nations disabled the section is dropped entirely: continue
                              // skips the slot, the role list and the id counter.
                              if (!NationConfig.getInstance().isEnabled()) {
                                 continue;
                              }

                              this.nationRole = roleConfig;
                              // When a nation section lacks the key, a default
                              // toggleable-by-nation list is written into it and the file is saved
                              // at once.
                              if (!secRole.contains("toggleable-by-nation")) {
                                 secRole.set(
                                    "toggleable-by-nation",
                                    new ArrayList<>(
                                       Arrays.asList(
                                          "INTERACT_GENERAL",
                                          "INTERACT_DOOR",
                                          "INTERACT_TRAPDOOR",
                                          "INTERACT_MECHANISM",
                                          "INTERACT_VILLAGER",
                                          "ATTACK_PLAYER",
                                          "ATTACK_ANIMAL",
                                          "ATTACK_MONSTER",
                                          "FLY",
                                          "SPAWN_TELEPORT",
                                          "ENDER_PEARL",
                                          "LAND_ENTER",
                                          "VEHICLE_USE",
                                          "ITEM_PICKUP",
                                          "LAND_CLAIM_BORDER"
                                       )
                                    )
                                 );
                                 this.save();
                              }

                              // Marks each listed flag as toggleable by nation on the registry's
                              // flag object. Names that don't resolve are logged.
                              for (String stringFlagx : secRole.getStringList("toggleable-by-nation")) {
                                 RoleFlag flag = flags.getRole(stringFlagx);
                                 if (flag == null) {
                                    this.logRoleWarning(configName, "edit-blacklist role flag is invalid or does no longer exist: " + stringFlagx);
                                 } else {
                                    flag.setToggleableByNation(true);
                                 }
                              }
                              break;
                           case ALLY:
                              // With relations disabled the ally section is dropped the same way
                              // as a disabled nation section.
                              if (!LandsConfig.getInstance().areRelationsEnabled()) {
                                 continue;
                              }

                              this.allyRole = roleConfig;
                              break;
                           case OWNER:
                              this.ownerRole = roleConfig;
                              break;
                           case TENANT:
                              this.tenantRole = roleConfig;
                              break;
                           default:
                              break;
                        }

                        // The owner template stays only in ownerRole, so getRoles and the
                        // duplicate-name pass never see it.
                        if (type != RoleType.OWNER) {
                           this.roleList.add(roleConfig);
                        }

                        id++;
                     }
                  } catch (Throwable e) {
                     this.log(Level.WARNING, "Failed to load role configuration for role " + configName + ".");
                     e.printStackTrace();
                  }
               }
            }
         }
      } catch (Throwable e) {
         this.log(Level.WARNING, "Failed to load roles.yml configuration.");
         e.printStackTrace();
      }

      // Fallback member role with every action flag and no management flags. It is appended to the
      // list so it can be found by name and created.
      if (this.memberRole == null) {
         this.logRoleWarning(
            "missing: member",
            "The entry role 'member' is not configured, but is needed. Please configure a role named 'member' in your roles.yml config. Default roles.yml: https://config-docs.example/roles.yml"
         );
         this.memberRole = new Roles.RoleConfig(
            RoleType.ENTRY,
            "&e&lMember",
            new ItemStack(Material.PLAYER_HEAD),
            Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION),
            Collections.emptyList(),
            new HashSet<>(flags.getRoleFlags())
         );
         this.roleList.add(this.memberRole);
      }

      // Fallback visitor role with no default flags, also appended to the list.
      if (this.visitorRole == null) {
         this.logRoleWarning(
            "missing: visitor",
            "The visitor role 'visitor' is not configured, but is needed. Please configure a role named 'visitor' in your roles.yml config. Default roles.yml: https://config-docs.example/roles.yml"
         );
         this.visitorRole = new Roles.RoleConfig(
            RoleType.VISITOR,
            "&7&lVisitor",
            new ItemStack(Material.PLAYER_HEAD),
            Collections.emptyList(),
            Collections.emptyList(),
            new HashSet<>(flags.getRoleFlags())
         );
         this.roleList.add(this.visitorRole);
      }

      // Fallback owner role with every action and management flag. Like a configured owner, it
      // stays out of the list.
      if (this.ownerRole == null) {
         this.logRoleWarning(
            "missing: owner",
            "The owner role 'owner' is not configured, but is needed. Please configure a role named 'owner' in your roles.yml config. Default roles.yml: https://config-docs.example/roles.yml"
         );
         this.ownerRole = new Roles.RoleConfig(
            RoleType.OWNER,
            "&4&lOwner",
            new ItemStack(Material.PLAYER_HEAD),
            Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION),
            Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT),
            new HashSet<>(flags.getRoleFlags())
         );
      }

      // Fallback tenant role with every action and management flag. Unlike a configured tenant, it
      // is not appended, so it is absent from getRoles.
      if (this.tenantRole == null) {
         this.logRoleWarning(
            "missing: tenant",
            "The tenant role 'tenant' is not configured, but is needed. Please configure a role named 'tenant' in your roles.yml config. Default roles.yml: https://config-docs.example/roles.yml"
         );
         this.tenantRole = new Roles.RoleConfig(
            RoleType.TENANT,
            "&6&lTenant",
            new ItemStack(Material.PLAYER_HEAD),
            Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION),
            Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.MANAGEMENT),
            new HashSet<>(flags.getRoleFlags())
         );
      }

      // Renames clashes with a counter per role. With "Guard", "guard" and "GUARD" in that order,
      // the first outer pass renames the second to "guard_2" and the third to "GUARD_3", after
      // which nothing collides. Only name changes; displayName keeps the original text.
      for (Roles.RoleConfig roleConfig : this.getRoles()) {
         String roleName = ChatColor.stripColor(roleConfig.name);
         int count = 2;

         for (Roles.RoleConfig other : this.getRoles()) {
            if (!other.equals(roleConfig)) {
               String otherName = ChatColor.stripColor(other.name);
               if (roleName.equalsIgnoreCase(otherName)) {
                  other.name = other.name + "_" + count++;
                  this.logRoleWarning(
                     otherName, "Has the same name as role " + roleConfig.name + ". Auto corrected to " + other.name + " in order to prevent duplicated role names."
                  );
               }
            }
         }
      }

      // Ally and nation types are deletable only when no template fills their slot.
      RoleType.ALLY.setDeleteable(this.allyRole == null);
      RoleType.NATION.setDeleteable(this.nationRole == null);
      // the last role in the list gets the lowest priority when created
      this.roleList.get(this.roleList.size() - 1).lastRole = true;
   }

   /**
    * Slot lookup for the six fixed types. It throws IllegalArgumentException for any other type,
    * which getRoleFor, getFlags and isEnabled catch as the sign that the type has no fixed slot.
    */
   @Nullable
   private Roles.RoleConfig getRoleOfType(RoleType type) {
      switch (type) {
         case ENTRY:
            return this.getMemberRole();
         case VISITOR:
            return this.getVisitorRole();
         case NATION:
            return this.getNationRole();
         case ALLY:
            return this.getAllyRole();
         case OWNER:
            return this.getOwnerRole();
         case TENANT:
            return this.getTenantRole();
         default:
            throw new IllegalArgumentException("Can't get roles config of type: " + type.toString());
      }
   }

   private void logRoleWarning(String roleName, String warning) {
      this.log(Level.WARNING, roleName + " -> " + warning);
   }

   /**
    * A role template whose flag lists, icon, parent mark and toggle rules are applied to each
    * concrete role created from it. name is displayName with colors stripped and is the field the
    * duplicate-name pass rewrites. lastRole is set only by loadConfig.
    */
   public static class RoleConfig {

      private final ItemStack icon;
      private final List<RoleFlag> actionFlags;
      private final List<RoleFlag> managementFlags;
      private final Set<RoleFlag> toggleFlags;
      private final boolean parent;
      private final RoleType type;
      protected String name;
      protected String displayName;
      protected boolean lastRole;

      public ItemStack getIcon() {
         return this.icon;
      }

      public RoleConfig(
         RoleType type,
         String name,
         ItemStack icon,
         List<RoleFlag> actionFlags,
         List<RoleFlag> managementFlags,
         boolean parent,
         Set<RoleFlag> toggleFlags
      ) {
         this.displayName = ConfigUtil.colorize(name);
         this.name = net.md_5.bungee.api.ChatColor.stripColor(this.displayName);
         this.icon = icon;
         this.actionFlags = actionFlags;
         this.managementFlags = managementFlags;
         this.parent = parent;
         this.type = type;
         this.toggleFlags = toggleFlags;
      }

      public RoleConfig(
         RoleType type, String name, ItemStack icon, List<RoleFlag> actionFlags, List<RoleFlag> managementFlags, Set<RoleFlag> toggleFlags
      ) {
         this(type, name, icon, actionFlags, managementFlags, false, toggleFlags);
      }

      /**
       * Both checks test the template's toggle set; an empty set, the tenant default, means no
       * flag can be toggled.
       */
      public boolean hasToggleFlags() {
         return !this.toggleFlags.isEmpty();
      }

      public boolean canToggle(RoleFlag flag) {
         return this.toggleFlags.contains(flag);
      }

      public List<RoleFlag> getActionFlags() {
         return this.actionFlags;
      }

      public String getDisplayName() {
         return this.displayName;
      }

      public List<RoleFlag> getManagementFlags() {
         return this.managementFlags;
      }

      public String getName() {
         return this.name;
      }

      public RoleType getType() {
         return this.type;
      }

      public ParentRole createRole(AbstractRoleHolder holder, int priority) {
         return this.createRoleNamed(holder, priority, this.displayName);
      }

      /**
       * The role flagged as last gets order 0, and any other gets the holder's next lower free
       * priority. A role made this way is never created as first.
       */
      public ParentRole createRoleNamed(AbstractRoleHolder holder, int priority, String name) {
         return this.createRoleWithOrder(holder, priority, this.lastRole ? 0 : holder.nextLowerFreePriority(), false, name);
      }

      public ParentRole createRoleWithOrder(AbstractRoleHolder holder, int priority, int order, boolean first) {
         return this.createRoleFull(holder, priority, order, first, this.displayName);
      }

      public ParentRole createRoleWithOrder(AbstractRoleHolder holder, int priority, int order, boolean first, String name) {
         return this.createRoleFull(holder, priority, order, first, name);
      }

      /**
       * If the name is taken, counters from 1 are tried: with "Guard" and "Guard_1" taken, the
       * role becomes "Guard_2". The flag lists are copied into new sets, so later edits to the
       * created role's flags leave the template's lists unchanged.
       */
      public ParentRole createRoleFull(AbstractRoleHolder holder, int priority, int order, boolean first, String name) {
         // append a counter until the name is free in the holder
         if (holder.isRoleNameTaken(name)) {
            int count = 1;

            String namex;
            for (namex = name + "_"; holder.isRoleNameTaken(namex + count); count++) {
            }

            name = namex + count;
         }

         ParentRole role = new ParentRole(
            this.type, holder, UlidValue.newUlid(), priority, order, name, this.icon, new HashSet<>(this.actionFlags), new HashSet<>(this.managementFlags)
         );
         holder.putRole(role, true, !first);
         // A template marked parent in the file toggles the parent state of the new role once,
         // after the role is stored in the holder.
         if (this.parent) {
            role.toggleParent();
         }

         return role;
      }
   }
}
