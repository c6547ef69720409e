/*
 * Holds a feature's name segments with its filesystem, Gradle and package path forms.
 */
package com.solmera.cleanandroidskeleton.support

internal data class FeatureCoordinates(
    val segments: List<String>,
    val filesystemPath: String,
    val gradlePath: String,
    val packagePath: String
)
