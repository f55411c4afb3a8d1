// Stand-in for the Bukkit server API (org.bukkit.persistence.PersistentDataType): how a value is kept (T) and used (Z).
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

public interface PersistentDataType<T, Z> {
    /**
     * Only BYTE, INTEGER and STRING are declared here; Bukkit's interface also has SHORT, LONG,
     * FLOAT, DOUBLE, BYTE_ARRAY, TAG_CONTAINER and more.
     */
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    @NotNull Class<T> getPrimitiveType();

    @NotNull Class<Z> getComplexType();

    @NotNull T toPrimitive(@NotNull Z complex, @NotNull PersistentDataAdapterContext context);

    @NotNull Z fromPrimitive(@NotNull T primitive, @NotNull PersistentDataAdapterContext context);

    /** A type kept as itself. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;

        PrimitivePersistentDataType(@NotNull Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public @NotNull Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public @NotNull Class<P> getComplexType() {
            return primitiveType;
        }

        @Override
        public @NotNull P toPrimitive(@NotNull P complex, @NotNull PersistentDataAdapterContext context) {
            return complex;
        }

        @Override
        public @NotNull P fromPrimitive(@NotNull P primitive, @NotNull PersistentDataAdapterContext context) {
            return primitive;
        }
    }
}
