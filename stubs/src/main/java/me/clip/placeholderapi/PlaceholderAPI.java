// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): the registry of expansions,
// which replaces %identifier_params% in a text with what the expansion of that identifier answers,
// and %rel_identifier_params% with the answer of a relational expansion.
package me.clip.placeholderapi;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps expansions in a concurrent map under their lower-cased identifier, so lookups ignore case
 * and the first expansion registered under an identifier keeps it. Both set methods run replace,
 * which asks the expansion named by each match's first group about its second group. When there is
 * no such expansion, or it answers null, the match is left as written.
 */
public final class PlaceholderAPI {

    // %identifier_params%: the identifier runs to the first underscore, params may be empty.
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private static final Pattern RELATIONAL = Pattern.compile("%rel_([^%_\\s]+)_([^%]*)%");

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(@NotNull PlaceholderExpansion expansion) {
        if (!expansion.canRegister()) {
            return false;
        }

        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static boolean unregisterExpansion(@NotNull PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    @Nullable
    public static PlaceholderExpansion getExpansion(@NotNull String identifier) {
        return EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }

    @NotNull
    public static Collection<PlaceholderExpansion> getExpansions() {
        return Collections.unmodifiableCollection(EXPANSIONS.values());
    }

    /** Replaces every %identifier_params% whose expansion answers; the others stay as they are. */
    @NotNull
    public static String setPlaceholders(@Nullable Player player, @NotNull String text) {
        return replace(PLACEHOLDER, text, (expansion, params) -> expansion.onPlaceholderRequest(player, params));
    }

    /** Replaces every %rel_identifier_params% whose relational expansion answers. */
    @NotNull
    public static String setRelationalPlaceholders(Player one, Player two, @NotNull String text) {
        return replace(RELATIONAL, text, (expansion, params) -> expansion instanceof Relational
                ? ((Relational) expansion).onPlaceholderRequest(one, two, params)
                : null);
    }

    private interface Request {
        String answer(PlaceholderExpansion expansion, String params);
    }

    private static String replace(Pattern pattern, String text, Request request) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            PlaceholderExpansion expansion = getExpansion(matcher.group(1));
            String value = expansion == null ? null : request.answer(expansion, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }

        matcher.appendTail(result);
        return result.toString();
    }
}
