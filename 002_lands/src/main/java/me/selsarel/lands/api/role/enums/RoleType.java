package me.selsarel.lands.api.role.enums;

/**
 * Kind of a role. OWNER, VISITOR and ENTRY (the role new members get) are the fixed roles of every
 * area, TENANT the role of those who rent it; NATION and ALLY are given to the members of the
 * land's nation and of allied lands. NATION and ALLY are deletable only while the settings define
 * no role of their own for them.
 */
public enum RoleType {
    OWNER(0, false, false, true, false, false, true, false),
    NORMAL(1, true, true, false, true, true, true, true),
    VISITOR(2, false, false, true, false, false, false, false),
    ENTRY(3, true, true, false, false, true, true, false),
    NATION(4, false, false, true, false, true, false, false),
    ALLY(5, false, false, true, false, true, false, false),
    TENANT(6, false, false, true, false, false, true, false);

    private final int id;
    private final boolean canBeSet;
    private final boolean paysTaxes;
    private final boolean system;
    private final boolean multiple;
    private final boolean priorityChangeable;
    private final boolean land;
    private boolean deleteable;

    RoleType(int id, boolean canBeSet, boolean paysTaxes, boolean system, boolean multiple, boolean priorityChangeable, boolean land, boolean deleteable) {
        this.id = id;
        this.canBeSet = canBeSet;
        this.paysTaxes = paysTaxes;
        this.system = system;
        this.multiple = multiple;
        this.priorityChangeable = priorityChangeable;
        this.land = land;
        this.deleteable = deleteable;
    }

    /**
     * Stored id of the type.
     */
    public int getId() {
        return id;
    }

    /**
     * Whether players can be given a role of this type with the set-role command.
     */
    public boolean canBeSet() {
        return canBeSet;
    }

    /**
     * Whether players of such a role pay taxes unless set otherwise.
     */
    public boolean paysTaxes() {
        return paysTaxes;
    }

    /**
     * Whether the plug-in gives the role itself, so that its players are not managed by hand.
     */
    public boolean isSystem() {
        return system;
    }

    /**
     * Whether an area can have more than one role of the type.
     */
    public boolean canMultiple() {
        return multiple;
    }

    public boolean canPriorityBeChanged() {
        return priorityChangeable;
    }

    /**
     * Whether the role is for the members of the land itself.
     */
    public boolean isLand() {
        return land;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    /**
     * The type with this stored id; NORMAL for an unknown id.
     */
    public static RoleType getById(int id) {
        for (RoleType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return NORMAL;
    }
}
