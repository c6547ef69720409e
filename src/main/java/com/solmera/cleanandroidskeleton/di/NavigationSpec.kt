package com.solmera.cleanandroidskeleton.di

/**
 * Navigation wiring metadata for a feature.
 */
data class NavigationSpec(
    val route: String,
    val viewModelType: String?,
    val stateProperty: String,
    val screenCall: String?,
    val navigationBody: String?,
    val useLoadableContainer: Boolean,
    val loadableStateExpression: String,
    val retryExpression: String,
)
