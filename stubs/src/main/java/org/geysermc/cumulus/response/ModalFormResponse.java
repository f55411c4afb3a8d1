// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.response
// .ModalFormResponse): which of the two buttons of a modal form the player pressed.
package org.geysermc.cumulus.response;

import org.jetbrains.annotations.Nullable;

public final class ModalFormResponse implements FormResponse {

    private final boolean closed;
    private final boolean invalid;
    private final int clickedButtonId;
    private final String clickedButtonText;

    private ModalFormResponse(boolean closed, boolean invalid, int clickedButtonId, String clickedButtonText) {
        this.closed = closed;
        this.invalid = invalid;
        this.clickedButtonId = clickedButtonId;
        this.clickedButtonText = clickedButtonText;
    }

    public static ModalFormResponse of(int clickedButtonId, String clickedButtonText) {
        return new ModalFormResponse(false, false, clickedButtonId, clickedButtonText);
    }

    public static ModalFormResponse closed() {
        return new ModalFormResponse(true, false, -1, null);
    }

    public static ModalFormResponse invalid() {
        return new ModalFormResponse(false, true, -1, null);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isInvalid() {
        return invalid;
    }

    /** 0 for the first button, 1 for the second, -1 when the answer is not correct. */
    public int getClickedButtonId() {
        return clickedButtonId;
    }

    @Nullable
    public String getClickedButtonText() {
        return clickedButtonText;
    }

    /** True when the first button was pressed. */
    public boolean getResult() {
        return clickedButtonId == 0;
    }
}
