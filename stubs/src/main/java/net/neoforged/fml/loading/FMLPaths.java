package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * Stand-in for the loader's folder list: only the config folder, which lies in the game directory,
 * here the working directory.
 */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(relative).toAbsolutePath();
    }
}
