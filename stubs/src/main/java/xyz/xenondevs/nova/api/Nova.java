// Stand-in for Nova's API (xyz.xenondevs.nova.api.Nova): the service Nova registers with the
// server's services manager; protecting plug-ins register their protection with it.
package xyz.xenondevs.nova.api;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import xyz.xenondevs.nova.api.protection.ProtectionIntegration;

public interface Nova {

    /** Nova asks this protection, besides the others, before it acts for a player. */
    void registerProtectionIntegration(@NotNull ProtectionIntegration integration);

    /** The protections registered so far. */
    @NotNull Collection<ProtectionIntegration> getProtectionIntegrations();
}
