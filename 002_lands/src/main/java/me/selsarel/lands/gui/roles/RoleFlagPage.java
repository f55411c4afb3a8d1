/*
 * Renders a role's flags of one category as entries in a FlagHolder menu and applies clicks on
 * them. The generic holder supplies the layout, the messages and the viewer. addEntry builds each
 * item with placeholders computed on demand. A click either opens a RoleFlagStateForm when the
 * holder is a FormMenu or runs applyFlagToggle directly. applyFlagToggle runs permission,
 * role-config, edit-access and role-action checks before flipping the flag; for nation roles
 * toggled from the land view it mirrors the new state to the nation role of each area in each
 * member land.
 */
package me.selsarel.lands.gui.roles;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.roles.Roles.RoleConfig;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.framework.gui.model.state.form.FormLayout;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.holder.FlagHolderMenu;
import me.selsarel.lands.framework.gui.menu.form.FormMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.gui.area.role.RoleFlagStateForm;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;

import org.apache.commons.lang.StringUtils;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class RoleFlagPage<M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> extends FlagHolderMenu<M, S, V, T> implements AreaHolder {

    /**
     * The role flags of the category a role of an area can be given: all of them for the default
     * area (the land), those that apply in subareas for any other area.
     */
    @NotNull
    public static List<RoleFlag> getFlags(@NotNull RoleFlagCategory category, boolean defaultArea) {
        List<RoleFlag> flags = Lands.getPlugin().getFlagRegistry().getRoleFlags(category);
        // For the default area the registry's list is returned as it is; for any other area a new
        // filtered list is built.
        return defaultArea ? flags : flags.stream().filter(RoleFlag::isApplyInSubareas).collect(Collectors.toList());
    }

   protected final RoleFlagCategory category;
   /**
    * Indexed by addEntry, so its size is the item count and its order sets the order of the
    * entries.
    */
   protected final List<RoleFlag> flags;
   /**
    * Public and mutable because accepts replaces it with the matching role of another area.
    */
   public AbstractRole role;
   /**
    * Decides which side manages nation-role flags, both in the status text and in applyFlagToggle.
    */
   private final boolean landView;

   public RoleFlagPage(M holder, AbstractRole role, List<RoleFlag> flags, boolean landView, RoleFlagCategory category) {
      super(holder);
      this.role = role;
      this.flags = flags;
      this.landView = landView;
      this.category = category;
   }

   @Override
   @NotNull
   public String getTitle() {
      // Each {role} placeholder in the holder's title is replaced by the role's colored name.
      return StringUtils.replace(super.getTitle(), "{role}", this.role.getColorName());
   }

   @Override
   public int getItemCount() {
      return this.flags.size();
   }

   @Override
   public void onOpen() {
   }

   @Override
   public void onClose() {
   }

   /**
    * Checks that the viewer holds SETTING_EDIT_ROLE for the role's area; if not, it sends the
    * no-access message filled with the bypass permission, the area's title and the flag name.
    */
   private static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean hasEditAccess(M holder, AbstractRole role) {
      if (!role.getStats().hasRoleFlag2((LandPlayerBase)holder.viewer, Flags.SETTING_EDIT_ROLE, false)) {
         MessageSender.send(holder, "area", "failure_noaccess", new String[]{"{bypass}", "{object}", "{flag}"}, () -> {
            return new String[]{Flags.SETTING_EDIT_ROLE.getBypassPermission(), role.getStats().getHolderTitle((LandPlayerBase)holder.viewer), Flags.SETTING_EDIT_ROLE.getName()};
         }, null, null);
         return false;
      } else {
         return true;
      }
   }

   /**
    * For a nation role the managing side is reported instead of the permission status. From the
    * land view, a flag the nation cannot toggle shows the land-managed text; outside it, a flag
    * the nation can toggle shows the nation-managed text. Every other case falls through to the
    * permission check.
    */
   public static String getToggleStatusText(AbstractRole role, boolean landView, GuiLocale messages, Player player, RoleFlag flag) {
      if (role.getType() == RoleType.NATION) {
         if (landView) {
            if (!flag.isToggleableByNation()) {
               return messages.getString("nation.managed.land");
            }
         } else if (flag.isToggleableByNation()) {
            return messages.getString("nation.managed.nation");
         }
      }

      // The key is "wyes" when the player holds the flag's toggle permission and "wno" otherwise.
      return messages.getString("w" + (player.hasPermission(flag.getTogglePermission()) ? "yes" : "no"));
   }

   /**
    * Returns true only once the flag was toggled. Each failed check sends its own message and
    * returns false. The checks run in this order: toggle permission, roles-config allowance, edit
    * access, then the rules for the role's type.
    */
   public static <M extends FlagHolder<M, S, V, T>, S extends FlagState<V, T>, V extends FlagValue, T extends FlagSetting<V>> boolean applyFlagToggle(M holder, AbstractRole role, RoleFlag flag, boolean landView, RoleFlagCategory category) {
      if (!holder.viewer.getPlayer().hasPermission(flag.getTogglePermission())) {
         MessageSender.send(holder, "role.flag", "failure_permission", new String[]{"{permission}"}, () -> {
            return new String[]{flag.getTogglePermission()};
         }, null, null);
         return false;
      } else {
         RoleConfig config = Lands.getPlugin().getRolesConfig().getRoleFor(role);
         // A role with no config entry is not restricted at this step.
         if (config != null && !config.canToggle(flag)) {
            MessageSender.send(holder, "role.flag", "failure_allow-edit", null, null, null, null);
            return false;
         } else if (!hasEditAccess(holder, role)) {
            return false;
         } else {
            boolean shouldSync;
            boolean blacklistRole;
            boolean manageRole;
            if (role.getType() == RoleType.NATION) {
               // Flags the nation can toggle may only be edited outside the land view; all other
               // flags only from the land view.
               blacklistRole = !flag.isToggleableByNation();
               // The third argument is true only when a nation-toggleable flag is edited outside
               // the land view.
               if (!RolesMenu.runRoleAction(holder, (LandPlayerBase)holder.viewer, !landView && !blacklistRole, role, false)) {
                  return false;
               }

               if (landView) {
                  if (blacklistRole) {
                     MessageSender.send(holder, "role.flag", "failure_blacklist", null, null, null, null);
                     return false;
                  }

                  shouldSync = true;
               } else {
                  // Outside the land view a nation-toggleable flag is refused with a pointer to
                  // the nations menu; any other flag is toggled on this role alone.
                  if (!blacklistRole) {
                     MessageSender.send(holder, "role", "failure_nation", new String[]{"{nation}", "{cmd}"}, () -> {
                        // The nation is looked up only when the message is built; a missing nation
                        // fails with "expected nation".
                        String nationName = Objects.requireNonNull(((AbstractArea)role.getStats()).getParent().getNation(), "expected nation").getColorName();
                        return new String[]{nationName, "nations menu"};
                     }, null, null);
                     return false;
                  }

                  shouldSync = false;
               }
            } else {
               manageRole = category == RoleFlagCategory.MANAGEMENT;
               // Editing management flags of the owner role is refused when the viewer also holds
               // the owner role in that area.
               if (manageRole && role.isOwnerRole() && (role.getStats().getRoleOfPlayer(holder.viewer.getUID()).isOwnerRole())) {
                  MessageSender.send(holder, "role", "failure_edit_owner", null, null, null, null);
                  return false;
               }

               // The last argument is false only for management flags.
               if (!RolesMenu.runRoleAction(holder, (LandPlayerBase)holder.viewer, false, role, !manageRole)) {
                  return false;
               }

               shouldSync = false;
            }

            if (shouldSync) {
               // mirror the change to the nation role of every area in the nation's lands
               boolean toggle = role.toggleFlag(flag);
               // If the parent land has no nation, the role's own flag is still flipped, but
               // nothing is mirrored or marked changed.
               NationImpl nation = ((AbstractArea)role.getStats()).getParent().getNation();
               if (nation != null) {
                  Iterator landIterator = nation.getMemberLands().iterator();

                  while(landIterator.hasNext()) {
                     ClaimedLand neighbor = (ClaimedLand)landIterator.next();
                     Iterator<AbstractArea> areaIterator = neighbor.getAreas().iterator();

                     while(areaIterator.hasNext()) {
                        AbstractArea area = areaIterator.next();
                        AbstractRole neighborRole = area.getRoleOf(RoleType.NATION);
                        if (neighborRole != null) {
                           // Each nation role is set from the result of toggleFlag with addFlag or
                           // removeFlag rather than being toggled itself, so all of them end in
                           // the same state whatever they held before.
                           if (toggle) {
                              neighborRole.addFlag(flag, false);
                           } else {
                              neighborRole.removeFlag(flag, false);
                           }

                           // Only areas that have a nation role are marked changed.
                           holder.markChanged(area);
                        }
                     }
                  }
               }
            } else {
               // Non-nation roles, and nation roles edited outside the land view, are toggled on
               // this role alone.
               role.toggleFlag(flag);
               holder.markChanged(role);
            }

            return true;
         }
      }
   }

   @Override
   public void addEntry(int slot, int index) {
      RoleFlag flag = this.flags.get(index);
      List<String> desc = flag.getDescription();
      GuiLocale messages = this.holder.getMessages();
      String name_;
      if (this.holder instanceof FormMenu) {
         // Inside a form menu, a per-flag title from the flag_state form section, under key
         // flag.<name>.title, replaces the display name when it is present.
         FormLayout flagState = new FormLayout("flag_state", this.holder.getMessages().getFormSection("flag_state"));
         String key = "flag." + flag.getName() + ".title";
         name_ = flagState.hasText(key) ? flagState.getText(key) : flag.getDisplayName();
      } else {
         name_ = flag.getDisplayName();
      }

      // The item uses a layout entry named after the flag when one exists; otherwise it uses one
      // shared per target, "general_" followed by the target's string form.
      MessageSender.addItem(this.holder, this.holder.getLayout().hasItem(flag.getName()) ? flag.getName() : "general_" + flag.getTarget().toString(), slot, flag.getIcon(), new String[]{"{flag}", "{enabled}", "{unlocked}"}, () -> {
         // Placeholder values are computed on demand, so the enabled state and the toggle status
         // reflect the current role, including after accepts rebinds it.
         return new String[]{name_, messages.getString(this.role.hasFlag(flag) ? "enabled" : "disabled"), getToggleStatusText(this.role, this.landView, messages, this.holder.viewer.getPlayer(), flag)};
      }, "{desc}", () -> {
         // A flag without a description shows the localized none value as a single line.
         return desc == null ? Collections.singletonList(messages.getString("value.none")) : desc;
      }, () -> {
         // In a form menu the click opens the state form and returns false; otherwise it returns
         // the result of applyFlagToggle.
         if (this.holder instanceof FormMenu) {
            new RoleFlagStateForm(this.holder.viewer, this.holder.target, this.role, flag, this.landView).open();
            return false;
         } else {
            return applyFlagToggle(this.holder, this.role, flag, this.landView, this.category);
         }
      });
   }

   @Override
   public boolean accepts(@NotNull AbstractArea area) {
      // Rebinds to the role with the same ULID key in the given area. If the area has none, role
      // becomes null and the holder is closed.
      this.role = area.getRoleByUlid(this.role.getUlidKey());
      if (this.role == null) {
         this.holder.close();
         return false;
      } else {
         return true;
      }
   }

   @NotNull
   public AbstractArea getRoleObject() {
      // Assumes the role's stats object is an AbstractArea.
      return (AbstractArea)this.role.getStats();
   }

   @Override
   @NotNull
   public AbstractArea getOwner() {
      // The owner is the area the current role belongs to.
      return this.getRoleObject();
   }
}
