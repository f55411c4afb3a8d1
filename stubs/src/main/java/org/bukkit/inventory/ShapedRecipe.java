// Stand-in for the Bukkit server API (org.bukkit.inventory.ShapedRecipe): a recipe with a fixed shape of ingredients.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, ItemStack> ingredients = new HashMap<>();

    public ShapedRecipe(@NotNull NamespacedKey key, @NotNull ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public @NotNull NamespacedKey getKey() {
        return key;
    }

    @Override
    public @NotNull ItemStack getResult() {
        return result.clone();
    }

    /** One to three rows of one to three characters; each character names an ingredient, space none. */
    public @NotNull ShapedRecipe shape(@NotNull String... shape) {
        // Only the number of rows is checked here; Bukkit's ShapedRecipe also rejects null rows,
        // rows outside one to three characters and rows of unequal length.
        if (shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + shape.length);
        }
        this.rows = shape.clone();
        ingredients.keySet().removeIf(c -> String.join("", rows).indexOf(c) < 0);
        return this;
    }

    public @NotNull String[] getShape() {
        return rows.clone();
    }

    public @NotNull ShapedRecipe setIngredient(char key, @NotNull Material ingredient) {
        if (String.join("", rows).indexOf(key) < 0) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, new ItemStack(ingredient));
        return this;
    }

    public @NotNull Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> result = new HashMap<>();
        ingredients.forEach((c, item) -> result.put(c, item.clone()));
        return result;
    }
}
