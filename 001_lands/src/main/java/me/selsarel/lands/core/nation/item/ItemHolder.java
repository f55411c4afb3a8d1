/*
 * Declares an empty class with no fields or methods.
 */
package me.selsarel.lands.core.nation.item;

public class ItemHolder {
}
