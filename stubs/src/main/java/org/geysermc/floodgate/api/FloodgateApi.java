// Stand-in for Floodgate's API (org.geysermc.floodgate.api.FloodgateApi): tells players who joined
// from Bedrock (Floodgate gives them UUIDs whose upper half is zero) and sends them forms. Each such
// player has at most one open form, the last one sent; answerForm plays the player's answer back to
// that form's response handler.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.geysermc.cumulus.Form;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private final Map<UUID, Form> openForms = new ConcurrentHashMap<>();

    private FloodgateApi() {
    }

    @NotNull
    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /** Whether the player joined from Bedrock. */
    public boolean isFloodgatePlayer(@NotNull UUID uuid) {
        return uuid.getMostSignificantBits() == 0L;
    }

    /** Sends the form, which replaces the one the player had open; false for a Java player. */
    public boolean sendForm(@NotNull UUID uuid, @NotNull Form form) {
        if (!isFloodgatePlayer(uuid)) {
            return false;
        }

        openForms.put(uuid, form);
        return true;
    }

    /** The form the player has open, or null. */
    @Nullable
    public Form getOpenForm(@NotNull UUID uuid) {
        return openForms.get(uuid);
    }

    /**
     * The player answers their open form with data as the client would send it (see the form
     * types; "null" closes the form). The form is no longer open afterwards, and its response
     * handler gets the data. False when the player has no open form.
     */
    public boolean answerForm(@NotNull UUID uuid, @Nullable String data) {
        Form form = openForms.remove(uuid);
        if (form == null) {
            return false;
        }

        Consumer<String> handler = form.getResponseHandler();
        if (handler != null) {
            handler.accept(data);
        }

        return true;
    }
}
