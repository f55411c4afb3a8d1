/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package me.selsarel.lands.command.argument;

public class WarSettings {}
