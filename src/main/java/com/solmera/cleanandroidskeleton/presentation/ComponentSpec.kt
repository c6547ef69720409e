/*
 * Describes one component: its name, nullable state and event type names, three include flags and
 * its state properties.
 */
package com.solmera.cleanandroidskeleton.presentation

data class ComponentSpec(
    val name: String,
    val stateType: String?,
    val eventType: String?,
    val includeState: Boolean,
    val includeOnEvent: Boolean,
    val includeModifier: Boolean,
    val stateProperties: List<PropertySpec>,
    val description: String? = null
)
