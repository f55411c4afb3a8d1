/*
 * Fixed ids, priorities and limits for built-in roles, used by AbstractRoleHolder when it loads
 * roles and searches for free priorities and ids.
 */
package me.selsarel.lands.role.impl;

import me.selsarel.lands.common.util.ConfigUtil;

public class DefaultRole {
   public static final int OWNER_ID = 0;
   public static final int ADMIN_ID = 1;
   public static final int MEMBER_ID = 2;
   public static final int VISITOR_ID = 3;
   /**
    * AbstractRoleHolder.nextFreeRoleId throws when it reaches this bound.
    */
   public static final int MAX_ROLE_ID = 10000;
   /**
    * Matches the owner priority forced in AbstractRoleHolder.loadRole.
    */
   public static final int OWNER_PRIORITY = 100001;
   public static final int VISITOR_PRIORITY = 99990;
   public static final int DEFAULT_ID = 0;
   /**
    * findNextRole uses this as its starting best distance, and nextLowerFreePriority searches from
    * one below it.
    */
   public static final int PRIORITY_LIMIT = 90000;

   /**
    * Returns every input unchanged, including 0 to 3.
    */
   public static int normalizeRoleId(int id) {
      switch (id) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            return 3;
         default:
            return id;
      }
   }

   /**
    * The name is normalized by ConfigUtil before matching, and unknown names throw.
    */
   public static int getIdByName(String name) {
      switch (ConfigUtil.normalize(name)) {
         case "owner":
            return 0;
         case "admin":
            return 1;
         case "member":
            return 2;
         case "visitor":
            return 3;
         default:
            throw new IllegalArgumentException("The default role " + name + " does not exist. Could not retrieve role id.");
      }
   }
}
