// Stand-in for Pl3xMap's API (net.pl3x.map.core.image.IconImage): an icon image that markers can
// name by its key; type is the image format it is served in (e.g. "png").
package net.pl3x.map.core.image;

import java.awt.image.BufferedImage;

import net.pl3x.map.core.Keyed;

import org.jetbrains.annotations.NotNull;

public class IconImage extends Keyed {

    private final BufferedImage image;
    private final String type;

    public IconImage(@NotNull String key, @NotNull BufferedImage image, @NotNull String type) {
        super(key);
        this.image = image;
        this.type = type;
    }

    @NotNull
    public BufferedImage getImage() {
        return image;
    }

    @NotNull
    public String getType() {
        return type;
    }
}
