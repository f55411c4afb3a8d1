// Stand-in for the Bukkit server API (org.bukkit.event.EventHandler): marks a listener method that takes one event.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** When true, the method is not called for an event that an earlier handler cancelled. */
    boolean ignoreCancelled() default false;
}
