/*
 * Defines three generation profiles as fixed flag pairs: MINIMAL enables neither extra, STANDARD
 * adds architecture tests, and PRODUCTION also adds the baseline profile.
 */
package com.solmera.cleanandroidskeleton

enum class SkeletonProfile(
    internal val includeArchitectureTests: Boolean,
    internal val includeBaselineProfile: Boolean,
) {
    MINIMAL(includeArchitectureTests = false, includeBaselineProfile = false),
    STANDARD(includeArchitectureTests = true, includeBaselineProfile = false),
    PRODUCTION(includeArchitectureTests = true, includeBaselineProfile = true),
}
