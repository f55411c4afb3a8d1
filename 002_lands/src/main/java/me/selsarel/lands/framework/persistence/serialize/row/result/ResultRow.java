/*
 * Copies one stored row into a map keyed by lower-cased column name, from either the current row
 * of a JDBC result set or a Gson JSON object, and tags it with the source it came from. Each typed
 * getter goes through the private lookup, which lower-cases the requested name and treats JSON
 * null as absent. The getter then converts whatever object the driver or parser produced: a
 * number, boolean, timestamp, byte array, text or JSON element. A missing value reads as 0, false
 * or null, depending on the getter, and the JSON getters also parse text columns as JSON.
 */
package me.selsarel.lands.framework.persistence.serialize.row.result;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One stored row, read by name: either the current row of an SQL result set or a JSON object
 * received from another server. The values are copied when the row is built, so it stays usable
 * after the result set has moved on. Column names are matched without regard to case.
 */
public class ResultRow {

    /**
     * The insertion order keeps the column order for getValues and toString. Two labels that
     * differ only in case collapse to one entry, and the later column wins.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final LoadSource source;

    public ResultRow(@NotNull ResultSet resultSet, @NotNull LoadSource source) {
        this.source = source;

        try {
            ResultSetMetaData meta = resultSet.getMetaData();

            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // JDBC column indexes start at 1. The label, not the name, is the key, so a column
                // aliased with AS is read under its alias. Locale.ROOT keeps the lower-casing the
                // same on every default locale.
                values.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), resultSet.getObject(i));
            }
        } catch (SQLException e) {
            // Wrapping the checked SQLException lets the constructor be called without a throws
            // clause.
            throw new IllegalStateException("Failed to read row", e);
        }
    }

    public ResultRow(@NotNull JsonObject object, @NotNull LoadSource source) {
        this.source = source;

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Values stay as JsonElement here and are converted only when a getter reads them.
            values.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
    }

    @NotNull
    public LoadSource getSource() {
        return source;
    }

    public boolean has(@NotNull String column) {
        // An absent column, an SQL NULL and a JSON null all count as not present.
        return get(column) != null;
    }

    @NotNull
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    @Nullable
    private Object get(@NotNull String column) {
        Object value = values.get(column.toLowerCase(Locale.ROOT));
        // Mapping JsonNull to null lets every getter's null branch cover it. JSON objects and
        // arrays are returned unchanged.
        return value instanceof JsonElement && ((JsonElement) value).isJsonNull() ? null : value;
    }

    @Nullable
    public String getString(@NotNull String column) {
        Object value = get(column);

        if (value == null) {
            return null;
        } else if (value instanceof JsonElement) {
            JsonElement element = (JsonElement) value;
            // A primitive gives its bare text, so the JSON string "abc" reads as abc without
            // quotes. An object or array is written back out as JSON text.
            return element.isJsonPrimitive() ? element.getAsString() : element.toString();
        } else {
            return value.toString();
        }
    }

    public int getInt(@NotNull String column) {
        // The narrowing cast keeps the low 32 bits, so 2147483648 stored in the column reads as
        // -2147483648.
        return (int) getLong(column);
    }

    /**
     * A missing value reads as 0, as SQL drivers do for NULL.
     */
    public long getLong(@NotNull String column) {
        Object value = get(column);

        if (value == null) {
            return 0L;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof Timestamp) {
            // A timestamp reads as milliseconds since the epoch.
            return ((Timestamp) value).getTime();
        } else if (value instanceof JsonElement) {
            return ((JsonElement) value).getAsLong();
        } else {
            // Text is trimmed first, so " 42 " reads as 42. Non-numeric text throws
            // NumberFormatException.
            return Long.parseLong(value.toString().trim());
        }
    }

    public double getDouble(@NotNull String column) {
        Object value = get(column);

        if (value == null) {
            return 0D;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof JsonElement) {
            return ((JsonElement) value).getAsDouble();
        } else {
            return Double.parseDouble(value.toString().trim());
        }
    }

    public boolean getBoolean(@NotNull String column) {
        Object value = get(column);

        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // The value is truncated to an int first, so 0.5 reads as false and 2 as true.
            return ((Number) value).intValue() != 0;
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // A byte array, the form a BIT column can take, is true when its first byte is
            // nonzero. An empty array is false.
            return bytes.length > 0 && bytes[0] != 0;
        } else if (value instanceof JsonElement) {
            return ((JsonElement) value).getAsBoolean();
        } else {
            String text = value.toString().trim();
            // Any other text is true only for "1" or "true" in any case, so "yes" reads as false.
            return text.equals("1") || text.equalsIgnoreCase("true");
        }
    }

    /**
     * Reads a timestamp stored as a date value, as milliseconds since the epoch, or as text.
     */
    @Nullable
    public Timestamp getTimestamp(@NotNull String column) {
        Object value = get(column);

        if (value == null) {
            return null;
        } else if (value instanceof Timestamp) {
            return (Timestamp) value;
        } else if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        } else if (value instanceof LocalDateTime) {
            // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone.
            return Timestamp.valueOf((LocalDateTime) value);
        } else if (value instanceof Number) {
            // A number is taken as milliseconds since the epoch.
            return new Timestamp(((Number) value).longValue());
        } else {
            String text = value instanceof JsonElement ? ((JsonElement) value).getAsString() : value.toString();

            try {
                // Numeric text is tried first as epoch milliseconds, so "1000" is one second after
                // the epoch. Other text must match Timestamp.valueOf's yyyy-mm-dd hh:mm:ss[.f]
                // form, or it throws IllegalArgumentException.
                return new Timestamp(Long.parseLong(text.trim()));
            } catch (NumberFormatException e) {
                return Timestamp.valueOf(text.trim());
            }
        }
    }

    @Nullable
    public JsonElement getJson(@NotNull String column) {
        Object value = get(column);

        if (value == null) {
            return null;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else {
            String text = value.toString();
            // Empty text gives null instead of a parse error. Malformed text makes Gson throw a
            // parse exception.
            return text.isEmpty() ? null : JsonParser.parseString(text);
        }
    }

    @Nullable
    public JsonObject getJsonObject(@NotNull String column) {
        JsonElement element = getJson(column);
        // A value of the wrong shape, such as an array read as an object, gives null instead of
        // throwing.
        return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
    }

    @Nullable
    public JsonArray getJsonArray(@NotNull String column) {
        JsonElement element = getJson(column);
        return element == null || !element.isJsonArray() ? null : element.getAsJsonArray();
    }

    /**
     * The same as {@link #getJsonArray(String)}.
     */
    @Nullable
    public JsonArray getArray(@NotNull String column) {
        return getJsonArray(column);
    }

    /**
     * The same as {@link #getJsonObject(String)}.
     */
    @Nullable
    public JsonObject getObject(@NotNull String column) {
        return getJsonObject(column);
    }

    @Override
    public String toString() {
        return "ResultRow{source=" + source + ", values=" + values + "}";
    }
}
