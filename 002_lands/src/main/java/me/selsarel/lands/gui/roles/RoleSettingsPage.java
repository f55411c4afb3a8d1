package me.selsarel.lands.gui.roles;

import java.util.List;

import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.framework.filter.AreaFilter;
import me.selsarel.lands.framework.inventory.click.handler.area.AreaClickHandler;
import me.selsarel.lands.framework.inventory.content.info.area.AreaInfo;
import me.selsarel.lands.framework.inventory.content.setting.area.AreaFlagSetting;
import me.selsarel.lands.framework.inventory.menu.paged.FlagMenu;
import me.selsarel.lands.gui.common.area.AreaBoundMenu;
import me.selsarel.lands.impl.core.land.model.AreaImpl;
import me.selsarel.lands.impl.core.roles.RoleImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Flag menu for one role that hands all flag logic to a RoleFlagPage.
 */
public class RoleSettingsPage extends FlagMenu implements AreaBoundMenu {
   private final RoleFlagPage<FlagMenu, AreaInfo, AreaFlagSetting, AreaClickHandler> flagPage;

   public RoleSettingsPage(AreaFilter holder, AreaFilter parent, RoleImpl role, RoleFlagCategory category, List<RoleFlag> flags, boolean landView) {
      super("role_settings", holder, parent);
      // The page must exist before selectRole, which delegates to it.
      this.flagPage = new RoleFlagPage<>(this, role, flags, landView, category);
      // Binds the page to the role's own area before initialize, since title and size are read
      // from the page.
      this.selectRole((AreaImpl)role.getStats());
      this.initialize();
   }

   @Override
   public boolean selectRole(@NotNull AreaImpl area) {
      return this.flagPage.selectRole(area);
   }

   @NotNull
   public AreaImpl getRole() {
      return this.flagPage.getRoleObject();
   }

   @Override
   @NotNull
   public String getTitle() {
      return this.flagPage.getRoleTitle();
   }

   @Override
   protected void onOpen() {
      this.flagPage.onOpen();
   }

   @Override
   protected int getSize() {
      // One entry per flag in the page's list.
      return this.flagPage.getFlagCount();
   }

   @Override
   protected void onCreate() {
   }

   @Override
   protected void onFlagClick(int slot, int index) {
      this.flagPage.onFlagClick(slot, index);
   }

   @Override
   @NotNull
   public Object getHolderObject() {
      return this.getRole();
   }
}
