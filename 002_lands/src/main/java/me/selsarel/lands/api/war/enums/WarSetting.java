package me.selsarel.lands.api.war.enums;

/**
 * Settings of the wars module that are switched on for every war by the settings file.
 */
public enum WarSetting {
    FRIENDLY_FIRE;

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Switches the setting on.
     */
    public void setEnabled() {
        this.enabled = true;
    }
}
