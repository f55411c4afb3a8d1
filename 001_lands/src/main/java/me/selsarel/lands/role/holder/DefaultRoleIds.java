/*
 * Maps the four default roles (owner, admin, member, visitor) to fixed ids 0 to 3, maps their
 * names back to those ids, and holds the id and priority limits that RoleHolder also uses as
 * literal numbers.
 */
package me.selsarel.lands.role.holder;

import me.selsarel.lands.utils.EventUtils.ColorUtil;

public class DefaultRoleIds {
   public static final int OWNER = 0;
   public static final int ADMIN = 1;
   public static final int MEMBER = 2;
   public static final int VISITOR = 3;
   public static final int MAX_ROLE_ID = 10000;
   public static final int OWNER_PRIORITY = 100001;
   public static final int MAX_PRIORITY = 99990;
   public static final int ZERO_PRIORITY = 0;
   public static final int START_PRIORITY = 90000;

   /**
    * Every case, the default included, returns its input unchanged, so any id passes through as it
    * is.
    */
   public static int normalizeRoleId(int value) {
      switch (value) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            return 3;
         default:
            return value;
      }
   }

   /**
    * The normalized name must equal one of the four lowercase names; any other name, such as
    * "guest", throws IllegalArgumentException instead of returning a default.
    */
   public static int getDefaultRoleId(String roleName) {
      switch (ColorUtil.normalize(roleName)) {
         case "owner":
            return 0;
         case "admin":
            return 1;
         case "member":
            return 2;
         case "visitor":
            return 3;
         default:
            throw new IllegalArgumentException("The default role " + roleName + " does not exist. Could not retrieve role id.");
      }
   }
}
