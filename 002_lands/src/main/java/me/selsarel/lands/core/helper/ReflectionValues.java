package me.selsarel.lands.core.helper;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

/**
 * Values read through reflection.
 */
public final class ReflectionValues {

    private ReflectionValues() {
    }

    /**
     * The value of a static field as text.
     *
     * @throws IllegalAccessException when the field can't be read
     */
    @NotNull
    public static String getValue(@NotNull Field field) throws IllegalAccessException {
        field.setAccessible(true);
        return String.valueOf(field.get(null));
    }
}
