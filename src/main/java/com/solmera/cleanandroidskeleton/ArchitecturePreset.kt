package com.solmera.cleanandroidskeleton

/** Optional generated demo modules that show clean-architecture layer boundaries. */
enum class ArchitecturePreset {
    /** Keep only the application shell. */
    APP_SHELL,

    /** Add a clean-architecture demo feature. */
    CLEAN_DEMO,
}
