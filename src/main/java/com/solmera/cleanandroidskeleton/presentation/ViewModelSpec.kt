/*
 * Carries the settings for one view model as strings and lists; only errorProperty and description
 * have defaults ("error" and null), so every other field must be supplied.
 */
package com.solmera.cleanandroidskeleton.presentation

internal data class ViewModelSpec(
    val name: String,
    val stateType: String,
    val eventType: String,
    val useCasesType: String,
    val savedStateKey: String,
    val initialState: String,
    val resetRoute: String,
    val retryEvent: String,
    val errorMessageResource: String,
    val handledEvents: List<String>,
    val eventHandlers: List<EventHandlerSpec>,
    val errorProperty: String? = "error",
    val description: String? = null,
)
