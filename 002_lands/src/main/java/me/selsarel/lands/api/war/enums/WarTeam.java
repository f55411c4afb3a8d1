package me.selsarel.lands.api.war.enums;

/**
 * Side of a war; NEUTRAL for whoever takes no part in it.
 */
public enum WarTeam {
    ATTACKER,
    DEFENDER,
    NEUTRAL;

    /**
     * The other side; NEUTRAL stays NEUTRAL.
     */
    public WarTeam getOpposite() {
        switch (this) {
            case ATTACKER:
                return DEFENDER;
            case DEFENDER:
                return ATTACKER;
            default:
                return NEUTRAL;
        }
    }
}
