package me.selsarel.lands.api.inbox;

/**
 * Category of an inbox message. ALL is the filter that shows every category; a category can be
 * switched off, e.g. WAR while the wars module is disabled, and is then skipped by {@link
 * #getNext()}.
 */
public enum InboxCategory {
    ALL(0),
    MEMBERS(1),
    ECONOMY(2),
    RELATIONS(3),
    WAR(4),
    POSTS(5);

    /**
     * Stored id of the category.
     */
    public final int id;
    private boolean enabled = true;

    InboxCategory(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Readable name, e.g. "Economy" for ECONOMY.
     */
    public String getName() {
        String name = name();
        return name.charAt(0) + name.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The next enabled category after this one, wrapping round to the first.
     */
    public InboxCategory getNext() {
        InboxCategory[] values = values();
        for (int i = 1; i <= values.length; i++) {
            InboxCategory next = values[(ordinal() + i) % values.length];
            if (next.enabled) {
                return next;
            }
        }
        return this;
    }

    /**
     * The category with this stored id; ALL for an unknown id.
     */
    public static InboxCategory getById(int id) {
        for (InboxCategory category : values()) {
            if (category.id == id) {
                return category;
            }
        }
        return ALL;
    }
}
