/*
 * Holds a screen's name, optional state and event types, four inclusion flags, and an optional
 * description that defaults to null.
 */
package com.solmera.cleanandroidskeleton.presentation

data class ScreenSpec(
    val name: String,
    val stateType: String?,
    val eventType: String?,
    val includeState: Boolean,
    val includeOnEvent: Boolean,
    val includeOnNavigate: Boolean,
    val includeModifier: Boolean,
    val description: String? = null
)
