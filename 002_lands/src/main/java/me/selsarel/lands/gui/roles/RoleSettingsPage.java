/*
 * A menu under the "role_settings" layout that lists a role's flags. It hands title, item count,
 * entries, open handling and area binding to a RoleFlagPage that uses this menu as its holder. The
 * constructor builds that page, binds it to the role's own area through accepts, and only then
 * initializes the menu.
 */
package me.selsarel.lands.gui.roles;

import java.util.List;

import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.gui.item.setting.impl.FlagSettingImpl;
import me.selsarel.lands.framework.gui.value.state.info.AreaInfo;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.menu.FlagMenu;
import me.selsarel.lands.gui.holder.area.AreaHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.role.impl.AbstractRole;

import org.jetbrains.annotations.NotNull;

public class RoleSettingsPage extends FlagMenu implements AreaHolder {
   private final RoleFlagPage<FlagMenu, AreaInfo, FlagValue, FlagSettingImpl> flagPage;

   public RoleSettingsPage(AreaFilter holder, AreaFilter parent, AbstractRole role, RoleFlagCategory category, List<RoleFlag> flags, boolean landView) {
      super("role_settings", holder, parent);
      // The page must exist before accepts, which delegates to it.
      this.flagPage = new RoleFlagPage<>(this, role, flags, landView, category);
      // Binding looks the role up again by its ULID key in its own area; if no role is found, the
      // menu is closed before initialize runs.
      this.accepts((AbstractArea)role.getStats());
      this.initialize();
   }

   @Override
   public boolean accepts(@NotNull AbstractArea area) {
      return this.flagPage.accepts(area);
   }

   @NotNull
   public AbstractArea getRole() {
      return this.flagPage.getRoleObject();
   }

   @Override
   @NotNull
   public String getTitle() {
      return this.flagPage.getTitle();
   }

   @Override
   protected void onOpen() {
      this.flagPage.onOpen();
   }

   @Override
   protected int getItemCount() {
      return this.flagPage.getItemCount();
   }

   @Override
   protected void addButtons() {
   }

   @Override
   protected void addEntry(int slot, int index) {
      this.flagPage.addEntry(slot, index);
   }

   @Override
   @NotNull
   public AbstractArea getOwner() {
      // The owner is the area of the role the page is currently bound to.
      return this.getRole();
   }
}
