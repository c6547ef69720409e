package com.solmera.cleanandroidskeleton

/** Local repository backend scaffolded by the clean-architecture demo preset. */
enum class DemoStorage {
    /** State is kept in memory. */
    IN_MEMORY,

    /** DataStore-backed repository. */
    DATASTORE,

    /** Room-backed repository. */
    ROOM,
}
