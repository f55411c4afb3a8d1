// Stand-in for GriefDefender's API (com.griefdefender.api.GriefDefender): static access to the
// core that holds the claims.
package com.griefdefender.api;

public final class GriefDefender {

    private static final Core CORE = new Core();

    private GriefDefender() {
    }

    public static Core getCore() {
        return CORE;
    }
}
