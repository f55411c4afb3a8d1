package me.selsarel.lands.api.applicationframework.util;

/**
 * A universally unique, lexicographically sortable identifier of a stored object.
 */
public interface ULID {
}
