// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.response.FormResponse): a
// player's answer to a form: correct, closed (no answer) or invalid (an answer that does not fit
// the form).
package org.geysermc.cumulus.response;

public interface FormResponse {

    boolean isClosed();

    boolean isInvalid();

    /** Neither closed nor invalid: the answer can be read. */
    default boolean isCorrect() {
        return !isClosed() && !isInvalid();
    }
}
