/*
 * Holds one inbox entry as a message key, optional placeholder and value arrays, a category, a
 * creation time and an alert flag, and renders its display text as soon as it is built. Every
 * constructor ends in load(), which looks up "inbox." plus the key in Messages2, swaps each
 * placeholder for its value, then fills "{0}" with the formatted time. toJson and the JsonObject
 * constructor round-trip the fields under the short keys "type", "key", "time", "alert", "ph" and
 * "vs".
 */
package me.selsarel.lands.core.inbox;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.UUID;

import me.selsarel.lands.utils.DateUtils;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.messages.Messages2;
import me.selsarel.lands.common.util.ColorUtil;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.inbox.InboxMessage;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StoredInboxMessage implements InboxMessage {

    /**
     * Epoch milliseconds, taken from the clock for new messages or read back from JSON, used both
     * for sorting and for the date shown.
     */
    public final long time;
    public final String key;
    /**
     * Replacement strings matched by index to placeholders; when read from JSON they pass through
     * ColorUtil.translate.
     */
    public final String[] values;
    /**
     * Null when the JSON had no "ph" array; toJson then writes neither "ph" nor "vs".
     */
    @Nullable
    public final String[] placeholders;
    private final InboxCategory category;
    private final boolean alert;
    /**
     * Rendered text cached by load(); not final because the public load() can be called again to
     * re-render it.
     */
    private String text;

    public StoredInboxMessage(InboxCategory category, String key, String[] placeholders, String[] values, boolean alert) {
        this(category, key, placeholders, values, System.currentTimeMillis(), alert);
    }

    @Override
    public boolean shouldAlertMembers() {
        return alert;
    }

    private StoredInboxMessage(InboxCategory category, String key, @Nullable String[] placeholders, String[] values, long time, boolean alert) {
        this.time = time;
        this.key = key;
        this.category = category;
        this.alert = alert;
        this.values = values;
        this.placeholders = placeholders;

        this.load();
    }

    public StoredInboxMessage(JsonObject json) {
        // A missing "alert" member reads as false; placeholders are read as stored while values
        // are colour-translated.
        this(InboxCategory.getById(json.get("type").getAsInt()), json.get("key").getAsString(), parseArray(json.getAsJsonArray("ph"), false), parseArray(json.getAsJsonArray("vs"), true), json.get("time").getAsLong(), json.has("alert") && json.get("alert").getAsBoolean());
    }

    private static @Nullable
    String[] parseArray(JsonArray json, boolean translate) {
        // Gson returns null for an absent array member, so this yields null rather than an empty
        // array.
        if (json != null) {
            String[] array = new String[json.size()];

            for (int i = 0; i < array.length; i++) {
                array[i] = translate ? ColorUtil.translate(json.get(i).getAsString()) : json.get(i).getAsString();
            }

            return array;
        }

        return null;
    }

    @Override
    public boolean appliesToFilter(@NotNull InboxCategory filter) {
        if (filter == InboxCategory.ALL) {
            return true;
        }

        return filter == category;
    }

    public int compareByTime(@NotNull StoredInboxMessage other) {
        // Arguments are swapped so newer messages sort first: this at 100 and other at 200 gives
        // compare(200, 100) = 1, placing this after other.
        return Long.compare(other.time, this.time);
    }

    @Override
    public @NotNull
    InboxCategory getCategory() {
        return category;
    }

    @Override
    public @NotNull
    String getText() {
        return text;
    }

    @Deprecated
    @Override
    public @NotNull
    String getTextWithDate() {
        return getTextWithDate(null);
    }

    @Override
    public @NotNull
    String getTextWithDate(@Nullable PlayerData playerData) {
        return ChatColor.GRAY + DateUtils.formatInboxDate(playerData, time) + ": " + text;
    }

    @Override
    public long getTime() {
        return time;
    }

    public boolean hasText() {
        // False when the key has no message or load() failed, since both leave the text empty.
        return text.length() != 0;
    }


    public void load() {
        try {
            String raw = Messages2.getInstance().getString("inbox." + key);
            if (raw == null) {
                text = "";
                return;
            }

            // commons-lang returns the text unchanged when either array is null, and throws when
            // their lengths differ, which the catch below turns into empty text.
            this.text = StringUtils.replaceEach(raw, placeholders, values);
            // Runs after the placeholder pass and formats the date with no player, so "{0}" always
            // shows the default date format.
            this.text = StringUtils.replace(this.text, "{0}", DateUtils.formatInboxDate(null, time));
        } catch (Throwable e) {
            LandsLog.error("Failed to prase inbox message: " + this.toString(), e);
            this.text = "";
        }
    }

    @Override
    public void setAffectedPlayers(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Collection<UUID>> affectedPlayers) {

    }

    @Override
    public void setExpressionVariables(@NotNull String prefix, ImmutableMap.@NotNull Builder<String, Object> variables, @Nullable UUID affectedPlayer) {
        // Exposes the rendered text and the category to expressions under the given prefix.
        variables.put(prefix + "text", getText()).put(prefix + "category", category);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", category.id);
        json.addProperty("key", key);
        json.addProperty("time", time);

        // Written only when true, matching the reader's default of false for a missing member.
        if (alert) {
            json.addProperty("alert", true);
        }

        // Values are written only inside this branch, so a message without placeholders saves no
        // "vs" array either.
        if (placeholders != null) {
            JsonArray tmp = new JsonArray();

            for (String key : placeholders) {
                tmp.add(ColorUtil.revert(key));
            }

            json.add("ph", tmp);

            tmp = new JsonArray();
            for (String val : values) {
                tmp.add(val);
            }

            json.add("vs", tmp);
        }
        return json;
    }
}
