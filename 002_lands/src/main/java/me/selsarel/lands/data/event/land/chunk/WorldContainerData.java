/*
 * Extends LandWorldData with the world name and the container's own JSON. Built live, it keeps the
 * LandContainer and serializes it on each toJson call. Read back from JSON, it keeps the stored
 * "container" object instead. containerHolder is set only by the live constructor and
 * containerJson only by the JSON one.
 */
package me.selsarel.lands.data.event.land.chunk;

import com.google.gson.JsonObject;

import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.area.model.LandContainer;

import org.jetbrains.annotations.NotNull;

public class WorldContainerData
extends LandWorldData {
    public final String worldName;
    private final LandContainer containerHolder;
    private final JsonObject containerJson;

    public WorldContainerData(LandContainer container) {
        super(container);
        this.containerHolder = container;
        this.worldName = container.getWorld().getName();
        this.containerJson = null;
    }

    public WorldContainerData(@NotNull JsonObject json2, JsonObject json) {
        super(json2, json);
        this.containerHolder = null;
        this.containerJson = json.getAsJsonObject("container");
        this.worldName = json.get("worldName").getAsString();
    }

    /**
     * Returns null for objects built from a live container, and for JSON that has no "container"
     * object.
     */
    public JsonObject getContainerJson() {
        return this.containerJson;
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("worldName", this.worldName);
        // Uses the live container when present, else the container JSON that was read back.
        json.add("container", this.containerHolder != null ? this.containerHolder.toJson() : Checks.requireNonNull(this.containerJson, "container"));
        return json;
    }
}
