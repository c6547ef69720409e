/*
 * Groups a named, ordered list of event entries of either variant with an optional description.
 */
package com.solmera.cleanandroidskeleton.presentation

data class EventsSpec(
    val name: String,
    val entries: List<EventEntrySpec>,
    val description: String? = null
)
