package me.selsarel.lands.api.memberholder;

/**
 * Kind of a member holder.
 */
public enum HolderType {
    LAND,
    NATION
}
