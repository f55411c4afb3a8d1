/*
 * Stores one inbox entry as a message key, a category, a timestamp, optional placeholder/value
 * pairs and an optional integration, and builds its display text only when asked. loadRawText
 * takes the raw text from the integration's provider when one exists, and otherwise from the Lands
 * messages under "inbox." plus the key. getText then fills in the placeholders and the date.
 * toJson and fromJson round-trip the entry: placeholders are encoded on write and decoded on read,
 * values are kept as they are, and the integration is saved by name and restored only if it still
 * exists and still has a provider.
 */
package me.selsarel.lands.impl.inbox;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.UUID;

import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.util.IntegrationManager;
import me.selsarel.lands.api.LandsIntegration;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.inbox.InboxMessage;
import me.selsarel.lands.api.inbox.InboxMessageProvider;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandsInboxMessage implements InboxMessage {

    /**
     * Epoch milliseconds: the current time for new messages, or the stored "time" entry when
     * loaded by fromJson.
     */
    public final long time;
    public final String key;
    /**
     * Parallel to placeholders: value i replaces placeholder i, and the constructor requires both
     * to be null or both to have the same length.
     */
    public final String[] values;
    @Nullable
    public final String[] placeholders;
    private final InboxCategory category;
    private final boolean alertMembers;
    @Nullable
    private final LandsIntegration integration;

    public LandsInboxMessage(InboxCategory category, String key, String[] placeholders, String[] values, boolean alertMembers) {
        this(null, category, key, placeholders, values, alertMembers);
    }

    public LandsInboxMessage(@Nullable LandsIntegration integration, InboxCategory category, String key, String[] placeholders, String[] values, boolean alertMembers) {
        this(integration, category, key, placeholders, values, System.currentTimeMillis(), alertMembers);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean shouldAlertMembers() {
        return alertMembers;
    }

    /**
     * Only fromJson passes a stored time here; the public constructors pass the current time. A
     * null key or category is rejected. For example, placeholders {"{land}"} with null values fail
     * the first check, and two placeholders with one value fail the second.
     */
    private LandsInboxMessage(@Nullable LandsIntegration integration, InboxCategory category, String key, @Nullable String[] placeholders, String[] values, long time, boolean alertMembers) {
        this.time = time;
        this.key = Checks.requireNonNull(key, "key");
        this.category = Checks.requireNonNull(category, "category");
        this.integration = integration;
        this.alertMembers = alertMembers;
        this.values = values;
        this.placeholders = placeholders;

        if ((placeholders == null) != (values == null)) {
            throw new IllegalArgumentException("Invalid placeholder value combination for inbox message");
        }

        // values cannot be null here, because the check above already ruled out a null/non-null
        // mix.
        if (placeholders != null && placeholders.length != values.length) {
            throw new IllegalArgumentException("Invalid placeholder count combination for inbox message");
        }
    }

    public static LandsInboxMessage fromJson(JsonObject object) {
        LandsIntegration integration = null;

        if (object.has("plugin")) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(object.get("plugin").getAsString());

            if (plugin != null) {
                integration = IntegrationManager.getInstance().getIntegration(plugin);

                if (integration != null) {
                    // Dropping an integration that has no provider makes the message a built-in
                    // one, so a later toJson writes no "plugin" entry for it.
                    if (integration.getInboxMessageProvider() == null) {
                        integration = null;
                    }
                }
            }
        }

        // The "type", "key" and "time" entries must be present. A missing "ph" or "vs" gives null
        // arrays, and a missing "alert" means false.
        return new LandsInboxMessage(integration, InboxCategory.getById(object.get("type").getAsInt()), object.get("key").getAsString(), toStringArray(object.getAsJsonArray("ph"), true), toStringArray(object.getAsJsonArray("vs"), false), object.get("time").getAsLong(), object.has("alert") && object.get("alert").getAsBoolean());
    }

    @Nullable
    private static String[] toStringArray(JsonArray array, boolean decode) {
        if (array != null) {
            String[] result = new String[array.size()];

            for (int i = 0; i < result.length; i++) {
                result[i] = decode ? ConfigUtil.decode(array.get(i).getAsString()) : array.get(i).getAsString();
            }

            return result;
        }

        return null;
    }

    @Override
    public boolean appliesToFilter(@NotNull final InboxCategory category) {
        if (category == InboxCategory.ALL) {
            return true;
        }

        return category == this.category;
    }

    /**
     * The arguments are reversed so that newer messages sort first: with this.time 2000 and
     * other.time 1000, the result is -1, so this message comes first.
     */
    public int compareByTime(@NotNull final LandsInboxMessage other) {
        return Long.compare(other.time, this.time);
    }

    @Override
    @NotNull
    public InboxCategory getCategory() {
        return category;
    }

    @Override
    @NotNull
    public String getText() {
        return this.getText(null);
    }

    @Override
    @NotNull
    public String getText(@Nullable PlayerData player) {
        String text = this.loadRawText(player);

        if (text == null) {
            return "Message no longer exists.";
        }

        // All placeholders are replaced in one pass, and null arrays leave the text unchanged.
        // Then every "{0}" becomes the date in the default format, including any "{0}" that a
        // value brought in. For example, "Land {land} made on {0}" with {land}→Home gives "Land
        // Home made on <date>".
        return StringUtils.replace(StringUtils.replaceEach(text, this.placeholders, this.values), "{0}", DateUtils.formatInboxDate(null, this.time));
    }

    @Override
    @Deprecated
    @NotNull
    public String getTextWithDate() {
        return getTextWithDate(null);
    }

    @Override
    @NotNull
    public String getTextWithDate(@Nullable PlayerData player) {
        // The prefix uses the player's own date format, but a "{0}" inside the text still uses the
        // default format.
        return getDateString(player) + ": " + this.getText(player);
    }

    @Override
    @NotNull
    public final String getDateString(@Nullable PlayerData player) {
        return DateUtils.formatInboxDate(player, this.time);
    }

    @Override
    public long getTime() {
        return this.time;
    }

    /**
     * Checks only the default-language text. A missing string and an empty string both count as no
     * text.
     */
    public boolean hasText() {
        String text = this.loadRawText((PlayerData) null);
        return text != null && !text.isEmpty();
    }

    @Nullable
    private String loadRawText(@Nullable PlayerData player) {
        // The provider is fetched again on every call rather than cached.
        InboxMessageProvider provider = this.integration == null ? null : this.integration.getInboxMessageProvider();
        return provider == null ? Messages.getMessages(player).getString("inbox." + this.key) : provider.getRawMessage(this.key, player);
    }

    @Override
    public void setAffectedPlayers(@NotNull String scope, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
    }

    @Override
    public void setExpressionVariables(@NotNull String scope, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID player) {
        // Keys are prefixed with the scope, and the text is always rendered without a player.
        builder.put(scope + "text", this.getText(null));
        builder.put(scope + "category", this.category);
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();

        if (this.integration != null) {
            object.addProperty("plugin", this.integration.getName());
        }

        object.addProperty("type", this.category.id);
        object.addProperty("key", this.key);
        object.addProperty("time", this.time);

        // "alert" is written only when true, which matches fromJson reading a missing entry as
        // false.
        if (this.alertMembers) {
            object.addProperty("alert", true);
        }

        // values are non-null whenever placeholders are, so both arrays are written together, or
        // neither is.
        if (this.placeholders != null) {
            JsonArray array = new JsonArray();

            for (String placeholder : this.placeholders) {
                // Encoded with ConfigUtil.encode, which fromJson undoes through ConfigUtil.decode.
                // Values are written unchanged.
                array.add(ConfigUtil.encode(placeholder, false));
            }

            object.add("ph", array);
            JsonArray array1 = new JsonArray();

            for (String value : this.values) {
                array1.add(value);
            }

            object.add("vs", array1);
        }

        return object;
    }
}
