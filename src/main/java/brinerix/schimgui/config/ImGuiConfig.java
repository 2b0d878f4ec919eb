package brinerix.schimgui.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Base config class for all mods.
 * Extend this class, add fields, and implement migrate() for version changes.
 */
public abstract class ImGuiConfig {
    /**
     * Static and transient fields are left out, so modId, filename and configPath never reach the
     * JSON.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
        .create();

    private final transient String modId;
    private final transient String filename;
    private transient Path configPath;

    protected ImGuiConfig(String modId) {
        this(modId, modId + ".json");
    }

    protected ImGuiConfig(String modId, String filename) {
        this.modId = modId;
        this.filename = filename;
    }

    public String getModId() {
        return modId;
    }

    public Path getConfigPath() {
        // Resolved lazily on first use rather than in the constructor.
        if(configPath == null) {
            configPath = FMLPaths.CONFIGDIR.get().resolve(filename);
        }
        return configPath;
    }

    /**
     * Load config from disk. Creates default config if file doesn't exist.
     * Automatically calls migrate() if version is outdated.
     */
    public void load() {
        Path path = getConfigPath();

        if(!Files.exists(path)) {
            save();
            return;
        }

        try {
            String json = Files.readString(path);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            // A file without "_version" counts as version 0, so it always goes through migrate().
            int fileVersion = obj.has("_version") ? obj.get("_version").getAsInt() : 0;

            if(fileVersion < getCurrentVersion()) {
                migrate(obj, fileVersion);
                // Stamping the current version here keeps Gson from mapping a stale "_version"
                // onto a field of the same name.
                obj.addProperty("_version", getCurrentVersion());
            }

            // Gson builds a fresh instance, and its values are copied into this one so existing
            // references to this config stay valid.
            ImGuiConfig loaded = GSON.fromJson(obj, getClass());
            copyFields(loaded);

        } catch(IOException | JsonParseException | IllegalStateException e) {
            System.err.println("[SchImGui] Failed to load config: " + e.getMessage());
            // On a read failure, or a file that is not a JSON object, the current in-memory values
            // overwrite the file.
            save();
        }
    }

    /**
     * Save config to disk.
     */
    public void save() {
        try {
            // The tree form lets "_version" be added beside the subclass fields before writing.
            JsonObject obj = (JsonObject) GSON.toJsonTree(this);
            obj.addProperty("_version", getCurrentVersion());

            // Creates the config directory first, since writeString fails when the parent is
            // missing.
            Files.createDirectories(getConfigPath().getParent());
            Files.writeString(getConfigPath(), GSON.toJson(obj));
        } catch(IOException e) {
            System.err.println("[SchImGui] Failed to save config: " + e.getMessage());
        }
    }

    /**
     * Return current config version. Increment when you add/remove/rename fields.
     */
    protected int getCurrentVersion() {
        return 1;
    }

    /**
     * Called when loading an older config version.
     * Modify the JsonObject to match the new schema.
     *
     * @param json The JSON object to modify
     * @param fromVersion The version being migrated from
     */
    protected void migrate(JsonObject json, int fromVersion) {
        // Override in subclass
    }

    private void copyFields(ImGuiConfig source) {
        // Only public fields, including inherited ones, are copied; fields missing from the file
        // stay null in the loaded copy and keep their current value.
        for(Field field : this.getClass().getFields()) {
            int mods = field.getModifiers();
            if(Modifier.isStatic(mods) || Modifier.isTransient(mods)) continue;

            try {
                Object sourceValue = field.get(source);
                if(sourceValue != null) {
                    Class<?> fieldType = field.getType();

                    // If it's a nested config object, copy its fields instead of replacing the whole object
                    if(!fieldType.isPrimitive() && !fieldType.isEnum() &&
                        !fieldType.getName().startsWith("java.lang") &&
                        !fieldType.getName().startsWith("java.util")) {
                        Object existingValue = field.get(this);
                        if(existingValue != null) {
                            copyNestedFields(existingValue, sourceValue);
                            continue;
                        }
                    }

                    field.set(this, sourceValue);
                }
            } catch(IllegalAccessException ignored) {}
        }
    }

    private void copyNestedFields(Object target, Object source) {
        // The merge is one level deep: public fields of the nested object are replaced whole, and
        // null ones are skipped.
        for(Field field : target.getClass().getFields()) {
            int mods = field.getModifiers();
            if(Modifier.isStatic(mods) || Modifier.isTransient(mods)) continue;

            try {
                Object value = field.get(source);
                if(value != null) {
                    field.set(target, value);
                }
            } catch(IllegalAccessException ignored) {}
        }
    }
}
