// Stand-in for the Bukkit server API (org.bukkit.configuration.file.FileConfiguration): a configuration saved to and loaded from text.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each load path reads UTF-8 text line by line, ends every line with '\n', closes the reader and
 * hands the whole text to loadFromString; subclasses supply that parser and saveToString, whose
 * text save writes out.
 */
public abstract class FileConfiguration extends MemoryConfiguration {
    public FileConfiguration() {
    }

    public FileConfiguration(@Nullable Configuration defaults) {
        super(defaults);
    }

    /** Writes the configuration as UTF-8 text, making the parent folders when needed. */
    public void save(@NotNull File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public void save(@NotNull String file) throws IOException {
        save(new File(file));
    }

    public abstract @NotNull String saveToString();

    public void load(@NotNull File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(@NotNull String file) throws IOException, InvalidConfigurationException {
        load(new File(file));
    }

    public void load(@NotNull Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader input = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader)) {
            String line;
            while ((line = input.readLine()) != null) {
                builder.append(line).append('\n');
            }
        }
        loadFromString(builder.toString());
    }

    /** Replaces the values of this configuration with those of the text. */
    public abstract void loadFromString(@NotNull String contents) throws InvalidConfigurationException;
}
