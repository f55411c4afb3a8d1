/*
 * Declares an empty class with no fields or methods.
 */
package me.selsarel.lands.impl.stacktally;

public class StackTallyBase {
}
