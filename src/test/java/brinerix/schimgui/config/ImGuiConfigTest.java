/*
 * Drives ImGuiConfig through a subclass whose current version each test can raise, and which
 * records the version migrate was called from. Each test starts with no file at the path the
 * config reports. The tests check that load writes the defaults, and that saved values load back
 * into the same objects. Older or unversioned files are migrated and nested objects merged into
 * the existing ones. Unreadable files are overwritten with the current values.
 */
package brinerix.schimgui.config;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings files: defaults, round trip, migration, nested merge, left-out fields and unreadable files. */
class ImGuiConfigTest {

    public static class Window {
        public int width = 300;
        public String title;
    }

    public static class Settings extends ImGuiConfig {
        /**
         * A static and a transient field that missingFileIsWrittenWithDefaults expects to be left
         * out of the JSON.
         */
        public static String shared = "static";
        public transient String session = "transient";
        public String name = "default";
        public Window window = new Window();
        /**
         * Transient, so the current version can be set per test without being stored; -1 in
         * migratedFrom means migrate was never called.
         */
        transient int version = 1;
        transient int migratedFrom = -1;

        public Settings() {
            super("schimgui-test");
        }

        @Override
        protected int getCurrentVersion() {
            return version;
        }

        @Override
        protected void migrate(JsonObject json, int fromVersion) {
            migratedFrom = fromVersion;
            // Renames oldName to name in the raw JSON, so the migrated value reaches the name
            // field.
            json.add("name", json.remove("oldName"));
        }
    }

    private final Settings settings = new Settings();
    private Path file;

    @BeforeEach
    void removeFile() throws Exception {
        // The file is deleted before each test, so every load starts from nothing on disk.
        file = settings.getConfigPath();
        Files.deleteIfExists(file);
    }

    private JsonObject onDisk() throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        settings.load();
        JsonObject json = onDisk();
        // _version holds getCurrentVersion, which is 1 unless a test raises it.
        assertEquals(1, json.get("_version").getAsInt());
        assertEquals("default", json.get("name").getAsString());
        assertEquals(300, json.getAsJsonObject("window").get("width").getAsInt());
        assertFalse(json.has("shared"));
        assertFalse(json.has("session"));
        assertFalse(json.has("version"));
        assertEquals(-1, settings.migratedFrom);
    }

    @Test
    void savedFileLoadsBackIntoTheSameInstance() {
        settings.name = "saved";
        settings.window.width = 640;
        settings.save();
        // Keeping a reference to the nested object lets the test show that load fills it in place
        // instead of replacing it.
        Window window = settings.window;
        settings.name = "changed";
        window.width = 1;

        settings.load();
        assertEquals("saved", settings.name);
        assertSame(window, settings.window);
        assertEquals(640, window.width);
        assertEquals(-1, settings.migratedFrom);
    }

    @Test
    void olderVersionIsMigratedAndNestedObjectsMerged() throws Exception {
        Files.createDirectories(file.getParent());
        // A version-1 file without name; with the current version raised to 2, load must call
        // migrate from 1.
        Files.writeString(file, "{\"_version\": 1, \"oldName\": \"migrated\", \"window\": {\"width\": 800}}");
        settings.version = 2;
        // title is absent from the file, so after the merge it keeps its value while width takes
        // 800.
        settings.window.title = "kept";

        settings.load();
        assertEquals(1, settings.migratedFrom);
        assertEquals("migrated", settings.name);
        assertEquals(800, settings.window.width);
        assertEquals("kept", settings.window.title);

        // A file with no _version is migrated as version 0.
        Files.writeString(file, "{\"oldName\": \"unversioned\"}");
        settings.load();
        assertEquals(0, settings.migratedFrom);
        assertEquals("unversioned", settings.name);
    }

    @Test
    void unreadableFileIsRewrittenWithTheCurrentValues() throws Exception {
        Files.createDirectories(file.getParent());
        // A cut-off string and an array instead of an object; load must replace each on disk with
        // the current values.
        for (String broken : new String[] {"{\"name\": \"cut", "[\"not an object\"]"}) {
            Files.writeString(file, broken);
            settings.load();
            assertEquals("default", onDisk().get("name").getAsString(), broken);
        }
    }
}
