package me.selsarel.lands.data.model;

/**
 * Something that is loaded from storage in stages.
 */
public interface Loadable {

    /**
     * The load stages, in the order they are reached.
     */
    enum Stage {
        /**
         * The object has been read; other holders may not be loaded yet.
         */
        INIT,
        /**
         * All claim worlds are loaded.
         */
        ALL_WORLDS_LOADED,
        /**
         * Everything at once, for objects created or replaced while the plugin runs.
         */
        ALL
    }
}
