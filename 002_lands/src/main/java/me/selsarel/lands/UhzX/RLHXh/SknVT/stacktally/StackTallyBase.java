package me.selsarel.lands.UhzX.RLHXh.SknVT.stacktally;

/**
 * Declares no members, so extending it adds neither state nor behaviour.
 */
public class StackTallyBase {
}
