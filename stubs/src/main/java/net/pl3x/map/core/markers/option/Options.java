// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.option.Options): how a marker is drawn
// (stroke and fill, colors as 0xAARRGGBB) and the texts it shows on hover and on click.
package net.pl3x.map.core.markers.option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Options {

    private final Integer strokeColor;
    private final Integer strokeWeight;
    private final Fill fill;
    private final Tooltip tooltip;
    private final Popup popup;

    private Options(Builder builder) {
        this.strokeColor = builder.strokeColor;
        this.strokeWeight = builder.strokeWeight;
        this.fill = builder.fillColor == null && builder.fillType == null ? null
                : new Fill(builder.fillColor != null ? builder.fillColor : 0, builder.fillType != null ? builder.fillType : Fill.Type.EVENODD);
        this.tooltip = builder.tooltip;
        this.popup = builder.popup;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    /** Unset parts are drawn as the map's defaults. */
    @Nullable
    public Integer getStrokeColor() {
        return strokeColor;
    }

    @Nullable
    public Integer getStrokeWeight() {
        return strokeWeight;
    }

    @Nullable
    public Fill getFill() {
        return fill;
    }

    @Nullable
    public Tooltip getTooltip() {
        return tooltip;
    }

    @Nullable
    public Popup getPopup() {
        return popup;
    }

    public static final class Builder {

        private Integer strokeColor;
        private Integer strokeWeight;
        private Integer fillColor;
        private Fill.Type fillType;
        private Tooltip tooltip;
        private Popup popup;

        private Builder() {
        }

        public Builder strokeColor(int color) {
            this.strokeColor = color;
            return this;
        }

        public Builder strokeWeight(int weight) {
            this.strokeWeight = weight;
            return this;
        }

        public Builder fillColor(int color) {
            this.fillColor = color;
            return this;
        }

        public Builder fillType(@NotNull Fill.Type type) {
            this.fillType = type;
            return this;
        }

        public Builder tooltip(@Nullable Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** A tooltip with this content. */
        public Builder tooltipContent(@Nullable String content) {
            return tooltip(new Tooltip().setContent(content));
        }

        public Builder popup(@Nullable Popup popup) {
            this.popup = popup;
            return this;
        }

        /** A popup with this content. */
        public Builder popupContent(@Nullable String content) {
            return popup(new Popup().setContent(content));
        }

        @NotNull
        public Options build() {
            return new Options(this);
        }
    }
}
