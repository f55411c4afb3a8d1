// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.ModalForm): a title, a text
// and two buttons; the player's answer is "true" for the first button and "false" for the second.
package org.geysermc.cumulus;

import java.util.function.Consumer;

import com.google.gson.JsonObject;

import org.geysermc.cumulus.response.ModalFormResponse;
import org.geysermc.cumulus.util.FormBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModalForm implements Form {

    private final String title;
    private final String content;
    private final String button1;
    private final String button2;
    private volatile Consumer<String> responseHandler;

    private ModalForm(@NotNull String title, @NotNull String content, @NotNull String button1, @NotNull String button2) {
        this.title = title;
        this.content = content;
        this.button1 = button1;
        this.button2 = button2;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    @Override
    public String getTitle() {
        return title;
    }

    @NotNull
    @Override
    public String getJsonData() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "modal");
        json.addProperty("title", title);
        json.addProperty("content", content);
        json.addProperty("button1", button1);
        json.addProperty("button2", button2);
        return json.toString();
    }

    @Nullable
    @Override
    public Consumer<String> getResponseHandler() {
        return responseHandler;
    }

    @Override
    public void setResponseHandler(@Nullable Consumer<String> responseHandler) {
        this.responseHandler = responseHandler;
    }

    @NotNull
    @Override
    public ModalFormResponse parseResponse(@Nullable String data) {
        if (data == null || data.trim().equals("null") || data.isBlank()) {
            return ModalFormResponse.closed();
        }

        switch (data.trim()) {
            case "true":
                return ModalFormResponse.of(0, button1);
            case "false":
                return ModalFormResponse.of(1, button2);
            default:
                return ModalFormResponse.invalid();
        }
    }

    public static final class Builder extends FormBuilder<Builder, ModalForm> {

        private String content = "";
        private String button1 = "";
        private String button2 = "";

        private Builder() {
        }

        public Builder content(@NotNull String content) {
            this.content = content;
            return this;
        }

        public Builder button1(@NotNull String button1) {
            this.button1 = button1;
            return this;
        }

        public Builder button2(@NotNull String button2) {
            this.button2 = button2;
            return this;
        }

        @NotNull
        @Override
        protected ModalForm buildForm() {
            return new ModalForm(title, content, button1, button2);
        }
    }
}
