package me.selsarel.lands.util.EventUtils;

import java.util.List;
import java.util.Map;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Crafting recipes read from the settings. A recipe section has a "shape" of three rows of three
 * characters and "ingredients" that map each character to a material, e.g.
 * shape: ["ABA", "BCB", "ABA"] and ingredients: {A: IRON_INGOT, B: WHITE_WOOL, C: STICK}. A space
 * is an empty field.
 */
public final class RecipeLoader {

    private RecipeLoader() {
    }

    /**
     * Registers the recipe of the section under the key and returns its nine fields, row by row
     * (null for an empty field); null when the section is missing or invalid, which is logged.
     */
    @Nullable
    public static ItemStack[] loadRecipe(@Nullable ConfigurationSection section, @NotNull String key, @NotNull ItemStack result) {
        if (section == null) {
            return null;
        }

        List<String> shape = section.getStringList("shape");
        ConfigurationSection ingredients = section.getConfigurationSection("ingredients");

        if (shape.size() != 3 || shape.stream().anyMatch(row -> row.length() != 3) || ingredients == null) {
            LandsLogger.warning("Invalid recipe '" + key + "': it needs a shape of three rows of three characters and ingredients.");
            return null;
        }

        ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(Lands.getPlugin(), key), result);
        recipe.shape(shape.get(0), shape.get(1), shape.get(2));
        ItemStack[] fields = new ItemStack[9];

        for (Map.Entry<String, Object> entry : ingredients.getValues(false).entrySet()) {
            Material material = Material.matchMaterial(String.valueOf(entry.getValue()));

            if (entry.getKey().length() != 1 || material == null) {
                LandsLogger.warning("Invalid ingredient in recipe '" + key + "': " + entry.getKey() + " = " + entry.getValue());
                return null;
            }

            char symbol = entry.getKey().charAt(0);
            recipe.setIngredient(symbol, material);

            for (int i = 0; i < 9; i++) {
                if (shape.get(i / 3).charAt(i % 3) == symbol) {
                    fields[i] = new ItemStack(material);
                }
            }
        }

        Bukkit.addRecipe(recipe);
        return fields;
    }
}
