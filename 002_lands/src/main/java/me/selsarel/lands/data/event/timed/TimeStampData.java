/*
 * Event data for a timestamp: a StampType paired with a long time value. Reading from JSON
 * tolerates stamp names that are not StampType constants. In that case timeStamp stays null while
 * the raw name is kept, so toJson writes it back unchanged.
 */
package me.selsarel.lands.data.event.timed;

import com.google.gson.JsonObject;

import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.data.StampType;

import org.jetbrains.annotations.NotNull;

public class TimeStampData extends EventData<Long> {
    public StampType timeStamp;
    public final long time;
    private String storedStampName;

    public TimeStampData(StampType stamp, Long time) {
        super(time);
        this.timeStamp = stamp;
        this.time = time;
    }

    public TimeStampData(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2);
        try {
            this.storedStampName = json.get("timeStamp").getAsString();
            // If the stored name is unknown, valueOf throws only after storedStampName is already
            // set, so an unrecognised name still survives a read and write round trip.
            this.timeStamp = StampType.valueOf(this.storedStampName);
        }
        catch (IllegalArgumentException e) {
            this.timeStamp = null;
        }
        this.time = json.get("time").getAsLong();
    }

    public boolean hasTimeStamp() {
        return this.timeStamp != null;
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("timeStamp", this.timeStamp != null ? this.timeStamp.toString() : this.storedStampName);
        json.addProperty("time", Long.valueOf(this.time));
        return json;
    }
}
