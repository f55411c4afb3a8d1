// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.Form): a form that is sent
// to a Bedrock player as JSON; the player's answer comes back as a string that the response handler
// gets and parseResponse reads.
package org.geysermc.cumulus;

import java.util.function.Consumer;

import org.geysermc.cumulus.response.FormResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Form {

    @NotNull
    String getTitle();

    /** The form as the JSON that the Bedrock client is sent. */
    @NotNull
    String getJsonData();

    /** Gets the player's raw answer; null or "null" when the player closed the form. */
    @Nullable
    Consumer<String> getResponseHandler();

    void setResponseHandler(@Nullable Consumer<String> responseHandler);

    /** Reads a raw answer of this form. */
    @NotNull
    FormResponse parseResponse(@Nullable String data);
}
