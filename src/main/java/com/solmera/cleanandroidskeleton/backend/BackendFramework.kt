package com.solmera.cleanandroidskeleton.backend

/** Backend framework the generated skeleton targets. */
enum class BackendFramework {
    /**
     * The task's completion log shows this name in lowercase.
     */
    SPRING,
    KTOR,
}
