package me.selsarel.lands.framework.result.types;

/**
 * Whether an action succeeded.
 */
public enum ResultType {
    SUCCESS,
    FAILURE
}
