package net.neoforged.api.distmarker;

/**
 * Stand-in for the loader's side marker: the sides a mod can be limited to.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
