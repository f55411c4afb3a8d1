package me.selsarel.lands.api.applicationframework.cache;

/**
 * Which side of a cross-server change a node is: the one that made it, or one that receives it.
 */
public enum NodeType {
    SENDER,
    RECEIVER
}
