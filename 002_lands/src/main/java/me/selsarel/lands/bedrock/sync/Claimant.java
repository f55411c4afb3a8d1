/*
 * Ties a holder to an owner that can be switched to another.
 */
package me.selsarel.lands.bedrock.sync;

import org.jetbrains.annotations.NotNull;

public interface Claimant<T> {

    boolean accepts(@NotNull T owner);

    @NotNull T getOwner();

}
