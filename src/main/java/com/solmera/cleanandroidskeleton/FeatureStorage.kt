package com.solmera.cleanandroidskeleton

/** Storage backend scaffolded inside a generated feature module. */
enum class FeatureStorage {
    /**
     * Same constants as DemoStorage, chosen for the generated feature module.
     */
    IN_MEMORY,
    DATASTORE,
    ROOM,
}
