/*
 * Immutable holder tying an owner ULID to a name and a label, set once in the constructor.
 */
package me.selsarel.lands.area.model;

import me.selsarel.lands.util.UlidValue;

public class AreaRecord {
    public final UlidValue owner;
    public final String name;
    public final String label;

    public AreaRecord(UlidValue owner, String name, String label) {
        this.owner = owner;
        this.name = name;
        this.label = label;
    }
}
