package me.selsarel.lands.api.items;

/**
 * Items the plug-in hands out.
 */
public enum ItemType {
    CLAIM_BLOCK,
    CAMP,
    CAPTURE_FLAG,
    INFO,
    SELECTION
}
