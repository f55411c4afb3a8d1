// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.response
// .SimpleFormResponse): which button of a simple form the player pressed.
package org.geysermc.cumulus.response;

import org.geysermc.cumulus.component.ButtonComponent;
import org.jetbrains.annotations.Nullable;

public final class SimpleFormResponse implements FormResponse {

    private final boolean closed;
    private final boolean invalid;
    private final int clickedButtonId;
    private final ButtonComponent clickedButton;

    private SimpleFormResponse(boolean closed, boolean invalid, int clickedButtonId, ButtonComponent clickedButton) {
        this.closed = closed;
        this.invalid = invalid;
        this.clickedButtonId = clickedButtonId;
        this.clickedButton = clickedButton;
    }

    public static SimpleFormResponse of(int clickedButtonId, ButtonComponent clickedButton) {
        return new SimpleFormResponse(false, false, clickedButtonId, clickedButton);
    }

    public static SimpleFormResponse closed() {
        return new SimpleFormResponse(true, false, -1, null);
    }

    public static SimpleFormResponse invalid() {
        return new SimpleFormResponse(false, true, -1, null);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isInvalid() {
        return invalid;
    }

    /** The index of the pressed button, -1 when the answer is not correct. */
    public int getClickedButtonId() {
        return clickedButtonId;
    }

    @Nullable
    public ButtonComponent getClickedButton() {
        return clickedButton;
    }
}
