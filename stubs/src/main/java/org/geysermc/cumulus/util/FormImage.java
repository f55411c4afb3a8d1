// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.util.FormImage): the image
// of a button, a texture path inside the client's resources or a web URL.
package org.geysermc.cumulus.util;

import org.jetbrains.annotations.NotNull;

public final class FormImage {

    public enum Type {
        PATH("path"),
        URL("url");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        @NotNull
        public String getName() {
            return name;
        }
    }

    private final Type type;
    private final String data;

    private FormImage(@NotNull Type type, @NotNull String data) {
        this.type = type;
        this.data = data;
    }

    @NotNull
    public static FormImage of(@NotNull Type type, @NotNull String data) {
        return new FormImage(type, data);
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @NotNull
    public String getData() {
        return data;
    }
}
