package me.selsarel.lands.common.util;

/**
 * Length limits of the names and texts that players choose. The first number given to
 * {@link ConfigUtil#validateName} is the most visible characters, the second the most characters
 * with the colour codes.
 */
public final class NameRules {

    /** The most characters of a land or nation name; "land.creation.name-length" can't be more. */
    public static int maxLength = 32;
    /** The most characters of a name with its colour codes, e.g. of an area or a land. */
    public static final int DEFAULT = 64;
    /** The most characters of a role name with its colour codes. */
    public static final int ROLE = 48;
    /** The most characters of an area description. */
    public static final int DESCRIPTION = 128;
    /** The most characters of a land's enter title; also the size of its database column. */
    public static final int MAX_TITLE_LENGTH = 100;

    private NameRules() {
    }
}
