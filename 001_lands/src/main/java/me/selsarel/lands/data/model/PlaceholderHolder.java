/*
 * Empty class with no fields or methods, holding no state.
 */
package me.selsarel.lands.data.model;

public class PlaceholderHolder {
}
