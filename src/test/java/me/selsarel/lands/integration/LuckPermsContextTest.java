package me.selsarel.lands.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.selsarel.lands.ServerTest;
import me.selsarel.lands.integration.luckperms.LuckPermsContextCalculator;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.Context;
import net.luckperms.api.context.ContextConsumer;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * LuckPerms contexts: LuckPerms asks the calculator for a player's contexts. There is no stand-in
 * of the LuckPerms plug-in, so the test plays LuckPerms' part: it registers the few parts of its
 * API that the calculator uses (the context set builder), the way LuckPerms registers its API,
 * and calls calculate as LuckPerms does.
 */
class LuckPermsContextTest extends ServerTest {

    @BeforeAll
    static void setUp() throws Exception {
        start();
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api(LuckPerms.class, (name, args) -> api(ContextManager.class, (name2, args2) ->
                api(ContextSetFactory.class, (name3, args3) -> builder(new ArrayList<>())))));
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T api(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answer.answer(method.getName(), args));
    }

    // The immutable context set builder: add(key, value), then build() gives a set to iterate.
    private static ImmutableContextSet.Builder builder(List<Context> added) {
        return api(ImmutableContextSet.Builder.class, (method, args) -> {
            if (method.equals("add")) {
                added.add(api(Context.class, (get, none) -> get.equals("getKey") ? args[0] : args[1]));
                return builder(added);
            }
            return api(ImmutableContextSet.class, (set, none) -> set.equals("iterator") ? added.iterator() : null);
        });
    }

    private static Map<String, Set<String>> contexts(StandInPlayer player) {
        Map<String, Set<String>> found = new HashMap<>();
        ContextConsumer consumer = (key, value) -> found.computeIfAbsent(key, k -> new HashSet<>()).add(value);
        new LuckPermsContextCalculator().calculate(player, consumer);
        return found;
    }

    @Test
    void contextsTellTheLandsOfThePlayer() {
        StandInPlayer owner = join("Lucky");
        owner.move(5 * 16 + 8, 64, 8);
        say(owner, "/lands create Lucked");
        StandInPlayer visitor = join("Visitor");
        visitor.move(5 * 16 + 4, 64, 4);

        Map<String, Set<String>> ofOwner = contexts(owner);
        assertEquals(Set.of("Lucked"), ofOwner.get("lands_trusted_in"));
        assertEquals(Set.of("true"), ofOwner.get("lands_land_trusted_bool_here"));

        // a visitor stands in the land but is not trusted there, and has no land of their own
        Map<String, Set<String>> ofVisitor = contexts(visitor);
        assertEquals(Set.of("Lucked"), ofVisitor.get("lands_land_name_here"));
        assertEquals(Set.of("false"), ofVisitor.get("lands_land_trusted_bool_here"));
        assertEquals(Set.of("wilderness"), ofVisitor.get("lands_land_name"));
        assertEquals(null, ofVisitor.get("lands_trusted_in"));
    }
}
