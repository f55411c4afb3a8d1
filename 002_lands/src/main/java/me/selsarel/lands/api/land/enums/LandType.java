package me.selsarel.lands.api.land.enums;

/**
 * Kind of a land: a normal land, an admin land or a temporary camp.
 */
public enum LandType {
    LAND(0),
    ADMIN(1),
    CAMP(2);

    /**
     * Stored id of the type.
     */
    public final int id;

    LandType(int id) {
        this.id = id;
    }

    /**
     * The type with this stored id; LAND for an unknown id.
     */
    public static LandType getById(int id) {
        for (LandType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return LAND;
    }
}
