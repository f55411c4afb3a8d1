package me.selsarel.lands.HXvGq.wars.flag;

/**
 * Has no fields or methods, so it holds no state or behaviour.
 */
public class WarSettings {}
