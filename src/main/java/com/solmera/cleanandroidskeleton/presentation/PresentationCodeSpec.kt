/*
 * Groups the per-kind spec lists that PresentationCodeRenderer turns into generated files, one
 * file per list entry.
 */
package com.solmera.cleanandroidskeleton.presentation

internal data class PresentationCodeSpec(
    val screens: List<ScreenSpec>,
    val screenStates: List<ScreenStateSpec>,
    val events: List<EventsSpec>,
    val useCases: List<UseCasesSpec>,
    val viewModels: List<ViewModelSpec>,
    val components: List<ComponentSpec>,
    val previews: List<PreviewSpec>,
)
