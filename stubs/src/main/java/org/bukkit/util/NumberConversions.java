// Stand-in for the Bukkit server API (org.bukkit.util.NumberConversions): small number helpers.
package org.bukkit.util;

public final class NumberConversions {
    private NumberConversions() {
    }

    public static int floor(double num) {
        return (int) Math.floor(num);
    }

    public static double square(double num) {
        return num * num;
    }
}
