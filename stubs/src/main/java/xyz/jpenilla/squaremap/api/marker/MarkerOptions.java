// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.marker.MarkerOptions): how a marker is
// drawn (stroke and fill) and the tooltips it shows on hover and on click.
package xyz.jpenilla.squaremap.api.marker;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MarkerOptions {

    private final Color strokeColor;
    private final int strokeWeight;
    private final Color fillColor;
    private final String hoverTooltip;
    private final String clickTooltip;

    private MarkerOptions(Builder builder) {
        this.strokeColor = builder.strokeColor;
        this.strokeWeight = builder.strokeWeight;
        this.fillColor = builder.fillColor;
        this.hoverTooltip = builder.hoverTooltip;
        this.clickTooltip = builder.clickTooltip;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    /** A builder that starts from these options. */
    @NotNull
    public Builder asBuilder() {
        Builder builder = new Builder();
        builder.strokeColor = strokeColor;
        builder.strokeWeight = strokeWeight;
        builder.fillColor = fillColor;
        builder.hoverTooltip = hoverTooltip;
        builder.clickTooltip = clickTooltip;
        return builder;
    }

    @NotNull
    public Color strokeColor() {
        return strokeColor;
    }

    public int strokeWeight() {
        return strokeWeight;
    }

    @NotNull
    public Color fillColor() {
        return fillColor;
    }

    @Nullable
    public String hoverTooltip() {
        return hoverTooltip;
    }

    @Nullable
    public String clickTooltip() {
        return clickTooltip;
    }

    public static final class Builder {

        private Color strokeColor = Color.BLUE;
        private int strokeWeight = 3;
        /**
         * In this stub the fill opacity is carried in the colour's alpha (51 of 255, so 0.2).
         * Squaremap's MarkerOptions keeps fill opacity, stroke opacity, the fill rule and on/off
         * switches for stroke and fill as separate options, and this stub has none of them.
         */
        private Color fillColor = new Color(0, 0, 255, 51);
        private String hoverTooltip;
        private String clickTooltip;

        private Builder() {
        }

        public Builder strokeColor(@NotNull Color strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder strokeWeight(int strokeWeight) {
            this.strokeWeight = strokeWeight;
            return this;
        }

        public Builder fillColor(@NotNull Color fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public Builder hoverTooltip(@Nullable String hoverTooltip) {
            this.hoverTooltip = hoverTooltip;
            return this;
        }

        public Builder clickTooltip(@Nullable String clickTooltip) {
            this.clickTooltip = clickTooltip;
            return this;
        }

        @NotNull
        public MarkerOptions build() {
            return new MarkerOptions(this);
        }
    }
}
