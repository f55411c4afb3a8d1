package me.selsarel.lands.util.config.value;

/**
 * How an amount in the wars settings is meant: a percentage of a balance, or a fixed amount.
 */
public enum TributeType {
    PERCENTAGE,
    FIXED
}
