// Stand-in for Geyser's Cumulus forms, 1.x layout (org.geysermc.cumulus.response
// .CustomFormResponse): the values a player gave in a custom form, one per component, by the
// component's index.
package org.geysermc.cumulus.response;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CustomFormResponse implements FormResponse {

    private final boolean closed;
    private final boolean invalid;
    private final List<Object> values;

    private CustomFormResponse(boolean closed, boolean invalid, List<Object> values) {
        this.closed = closed;
        this.invalid = invalid;
        this.values = values;
    }

    /** A correct answer; values holds one entry per component. */
    public static CustomFormResponse of(@NotNull List<Object> values) {
        return new CustomFormResponse(false, false, values);
    }

    public static CustomFormResponse closed() {
        return new CustomFormResponse(true, false, List.of());
    }

    public static CustomFormResponse invalid() {
        return new CustomFormResponse(false, true, List.of());
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isInvalid() {
        return invalid;
    }

    /** The value of the component at index, null when there is none. */
    @Nullable
    public Object getResponse(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    /** The index of the chosen option of the dropdown at index. */
    public int getDropdown(int index) {
        return get(index, Integer.class);
    }

    private <T> T get(int index, Class<T> type) {
        Object value = getResponse(index);
        if (!type.isInstance(value)) {
            throw new IllegalStateException("Component " + index + " has no " + type.getSimpleName() + " value");
        }

        return type.cast(value);
    }
}
