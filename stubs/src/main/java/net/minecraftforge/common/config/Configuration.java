// Stand-in for Forge's Configuration: "category { B:name=value }" files, read when constructed;
// save() writes every value asked for, with its comment, when something was missing.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Configuration {
    /**
     * Only B and D lines are read here, while Forge's parser also reads other value types, lists
     * and quoted names.
     */
    private static final Pattern ENTRY = Pattern.compile("\\s*([BD]):(\\S+?)=(.*)");
    private final File file;
    private final Map<String, String> read = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> written = new LinkedHashMap<>();
    private boolean changed;

    public Configuration(File file) {
        this.file = file;
        if (!file.exists()) return;
        try {
            String category = "";
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                Matcher entry = ENTRY.matcher(line);
                if (line.trim().endsWith("{")) category = line.trim().replace("{", "").trim();
                else if (entry.matches()) read.put(category + "." + entry.group(2), entry.group(3).trim());
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read " + file, exception);
        }
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        String value = value(name, category, "B", String.valueOf(defaultValue), comment);
        return "true".equalsIgnoreCase(value) || !"false".equalsIgnoreCase(value) && defaultValue;
    }

    /** An unreadable value gives the default; one out of range is clamped into it. */
    public float getFloat(String name, String category, float defaultValue, float minValue,
                          float maxValue, String comment) {
        String value = value(name, category, "D", String.valueOf(defaultValue),
                comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]");
        try {
            return Math.max(minValue, Math.min(maxValue, Float.parseFloat(value)));
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    private String value(String name, String category, String type, String defaultValue, String comment) {
        String value = read.get(category + "." + name);
        if (value == null) {
            changed = true;
            value = defaultValue;
        }
        written.computeIfAbsent(category, ignored -> new LinkedHashMap<>())
                .put(name, "    # " + comment + "\n    " + type + ":" + name + "=" + value + "\n");
        return value;
    }

    public boolean hasChanged() {
        return changed;
    }

    /**
     * Writes only the values asked for since construction, so entries read from the file but never
     * asked for are lost, unlike Forge, which writes back every property it loaded.
     */
    public void save() {
        StringBuilder text = new StringBuilder("# Configuration file\n");
        for (Map.Entry<String, Map<String, String>> category : written.entrySet()) {
            text.append('\n').append(category.getKey()).append(" {\n");
            for (String entry : category.getValue().values()) text.append(entry).append('\n');
            text.append("}\n");
        }
        try {
            if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            changed = false;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot write " + file, exception);
        }
    }
}
