/*
 * Holds two fixed capacity constants: a default of 50 and a minimum of 40.
 */
package me.selsarel.lands.util;

public class Limits {
    private Limits() {}

    public static final int DEFAULT_CAPACITY = 50;

    public static final int MIN_CAPACITY = 40;
}
