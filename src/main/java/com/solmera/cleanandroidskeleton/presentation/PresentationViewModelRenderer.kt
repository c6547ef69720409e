/*
 * Builds the Kotlin source of a screen ViewModel from a ViewModelSpec as plain text. generate
 * appends the class members into one StringBuilder in a fixed order, then passes that body and the
 * import list to GeneratorSupport.renderKotlinFile. The generated class keeps its state in
 * SavedStateHandle under one key and routes user events through a shared flow into one coroutine
 * per event subtype. When an error property is set, each new non-null error becomes a snackbar
 * whose action re-sends the retry event.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport

internal object PresentationViewModelRenderer {

    fun generate(packageName: String, spec: ViewModelSpec, basePackage: String = "com.solmera"): String {
        // The error-handling imports depend on the same errorProperty check that gates
        // observeErrors and showErrorSnackbar. The snackbar and flow-operator imports therefore
        // appear exactly when code using them is emitted.
        val imports = imports(basePackage, spec.errorProperty != null)
        val body = buildString {
            // The header must come before the init block: Kotlin runs property initializers and
            // init blocks in source order, so state and eventFlow must exist before init calls
            // observeEvents.
            appendClassHeader(spec)
            appendInitBlock(spec)
            if (spec.errorProperty != null) appendErrorObserver(spec)
            appendNavigationHandler()
            appendEventEntrypoint(spec)
            appendEventObservers(spec)
            appendStateUpdater(spec)
            if (spec.errorProperty != null) appendSnackbarHandler(spec)
            appendClearedHandler(spec)
            appendCompanion(spec)
            // Close class.
            append("}")
        }
        return GeneratorSupport.renderKotlinFile(packageName, imports, body)
    }

    private fun imports(basePackage: String, includeErrorHandling: Boolean): List<String> = buildList {
        addAll(listOf(
            "androidx.lifecycle.SavedStateHandle",
            "androidx.lifecycle.ViewModel",
            "androidx.lifecycle.viewModelScope",
            "$basePackage.nav.NavigationEvent",
            "$basePackage.nav.Navigator",
            "$basePackage.utils.flow.throttleFirstBy",
            "kotlinx.coroutines.flow.MutableSharedFlow",
            "kotlinx.coroutines.flow.filterIsInstance",
            "kotlinx.coroutines.launch",
            "timber.log.Timber"
        ))
        if (includeErrorHandling) {
            addAll(listOf(
                "kotlinx.coroutines.flow.distinctUntilChanged",
                "kotlinx.coroutines.flow.map",
                "$basePackage.utils.UiText",
                "$basePackage.utils.snackbar.SnackbarAction",
                "$basePackage.utils.snackbar.SnackbarController",
                "$basePackage.utils.snackbar.SnackbarEvent"
            ))
        }
    }

    private fun StringBuilder.appendClassHeader(spec: ViewModelSpec) {
        // The default KDoc strips the suffix before humanizing, e.g. "UserProfileScreenViewModel"
        // becomes "UserProfile".
        appendLine(GeneratorSupport.renderKDoc(GeneratorSupport.description(
            spec.description,
            "Owns state and user-intent handling for the ${GeneratorSupport.humanize(spec.name.removeSuffix("ScreenViewModel"))} screen."
        )))
        appendLine("class ${spec.name}(")
        appendLine("    private val navigator: Navigator,")
        appendLine("    private val savedStateHandle: SavedStateHandle,")
        appendLine("    private val useCases: ${spec.useCasesType},")
        appendLine(") : ViewModel() {")
        appendLine("    /** Observable state rendered by the screen. */")
        // State is read from SavedStateHandle under the shared key, with initialState as the
        // fallback. updateState writes that same key, which is how new values reach collectors.
        appendLine("    val state = savedStateHandle.getStateFlow(SAVED_STATE_KEY, ${spec.initialState})")
        appendLine()
        appendLine("    private val eventFlow =")
        appendLine("        MutableSharedFlow<${spec.eventType}>(")
        appendLine("            extraBufferCapacity = EVENT_BUFFER_CAPACITY,")
        appendLine("        )")
        appendLine()
    }

    private fun StringBuilder.appendInitBlock(spec: ViewModelSpec) {
        appendLine("    init {")
        appendLine("        Timber.i(\"${spec.name} initialized\")")
        // The call is emitted under the same condition as the observeErrors definition, so it
        // always has a target.
        if (spec.errorProperty != null) appendLine("        observeErrors()")
        appendLine("        observeEvents()")
        appendLine("    }")
        appendLine()
    }

    private fun StringBuilder.appendErrorObserver(spec: ViewModelSpec) {
        // Requires `errorProperty` in the UI state (a `UiText?`).
        val errorProperty = checkNotNull(spec.errorProperty)
        appendLine("    private fun observeErrors() {")
        appendLine("        viewModelScope.launch {")
        // With distinctUntilChanged, setting the same error again shows no second snackbar; a null
        // in between resets it. For example, errors A, A, null, A give snackbars for the first A
        // and the last A.
        appendLine("            state.map { it.$errorProperty }.distinctUntilChanged().collect { error ->")
        appendLine("                error?.let {")
        appendLine("                    Timber.w(\"Error observed in state, triggering Snackbar: \$it\")")
        appendLine("                    showErrorSnackbar(it)")
        appendLine("                }")
        appendLine("            }")
        appendLine("        }")
        appendLine("    }")
        appendLine()
    }

    private fun StringBuilder.appendNavigationHandler() {
        appendLine("    /** Forwards a navigation request to the feature navigator. */")
        appendLine("    fun onNavigate(event: NavigationEvent) {")
        appendLine("        Timber.i(\"Navigation requested: \$event\")")
        appendLine("        navigator.onNavigate(event)")
        appendLine("    }")
        appendLine()
    }

    private fun StringBuilder.appendEventEntrypoint(spec: ViewModelSpec) {
        appendLine("    /** Accepts a user intent from the screen. */")
        appendLine("    fun onEvent(event: ${spec.eventType}) {")
        appendLine("        Timber.v(\"UI Event received: \$event\")")
        // tryEmit never suspends. With the default overflow policy and 64 extra slots, it returns
        // false once the buffer is full; that result is ignored, so the event is dropped.
        appendLine("        eventFlow.tryEmit(event)")
        appendLine("    }")
        appendLine()
    }

    private fun StringBuilder.appendEventObservers(spec: ViewModelSpec) {
        appendLine("    private fun observeEvents() {")
        // The union keeps first-seen order. For example, handledEvents [Refresh, Back] and
        // handlers for [Back, Save] give Refresh, Back, Save, and Refresh gets a collector with an
        // empty body.
        val handledEvents = (spec.handledEvents + spec.eventHandlers.map { it.event }).distinct()
        handledEvents.forEach { eventName ->
            val handler = spec.eventHandlers.firstOrNull { it.event == eventName }
            appendLine("        viewModelScope.launch {")
            appendLine("            eventFlow")
            appendLine("                .filterIsInstance<${spec.eventType}.$eventName>()")
            // Throttling is keyed by it::class, which after the filter is a single key per
            // collector, with the 500 ms DEBOUNCE_ACTION_MS window.
            appendLine("                .throttleFirstBy(DEBOUNCE_ACTION_MS) { it::class }")
            appendLine("                .collect { event ->")
            // The handler body is indented to sit inside the collect lambda, where `event` is
            // already narrowed to the subtype.
            if (handler != null) appendLine(handler.body.indentCode("                    "))
            appendLine("                }")
            appendLine("        }")
            appendLine()
        }
        appendLine("    }")
        appendLine()
    }

    private fun StringBuilder.appendStateUpdater(spec: ViewModelSpec) {
        appendLine("    private fun updateState(reducer: (${spec.stateType}) -> ${spec.stateType}) {")
        appendLine("        val oldState = state.value")
        appendLine("        val newState = reducer(oldState)")
        // This write is the generated class's only state update path; the StateFlow from
        // getStateFlow then emits newValue.
        appendLine("        savedStateHandle[SAVED_STATE_KEY] = newState")
        appendLine("    }")
        appendLine()
    }

    private fun StringBuilder.appendSnackbarHandler(spec: ViewModelSpec) {
        appendLine("    private fun showErrorSnackbar(error: UiText) {")
        appendLine("        viewModelScope.launch {")
        appendLine("            SnackbarController.sendEvent(")
        appendLine("                event =")
        appendLine("                    SnackbarEvent(")
        appendLine("                        message = error,")
        appendLine("                        action =")
        appendLine("                            SnackbarAction(")
        appendLine("                                name = UiText.StringResource(${spec.errorMessageResource}),")
        // The retry goes through onEvent, so it passes through the same flow and throttling as a
        // user tap. The retry event is referenced as an object, with no constructor call.
        appendLine("                                action = { onEvent(${spec.eventType}.${spec.retryEvent}) },")
        appendLine("                            ),")
        appendLine("                    ),")
        appendLine("            )")
        appendLine("        }")
        appendLine("    }")
        appendLine()
    }

    private fun StringBuilder.appendClearedHandler(spec: ViewModelSpec) {
        appendLine("    override fun onCleared() {")
        appendLine("        savedStateHandle.remove<${spec.stateType}>(SAVED_STATE_KEY)")
        appendLine("        Timber.i(\"${spec.name} cleared\")")
        appendLine("    }")
        appendLine()
    }

    private fun StringBuilder.appendCompanion(spec: ViewModelSpec) {
        appendLine("    /** Constants controlling event handling and state restoration. */")
        appendLine("    companion object {")
        appendLine("        private const val DEBOUNCE_ACTION_MS = 500L")
        appendLine("        private const val EVENT_BUFFER_CAPACITY = 64")
        // This key is shared by state, updateState and onCleared. Its value is copied verbatim
        // from the spec into a string literal.
        appendLine("        private const val SAVED_STATE_KEY = \"${spec.savedStateKey}\"")
        appendLine("    }")
    }

    // Indents every non-blank line; blank lines are kept unchanged.
    private fun String.indentCode(indent: String): String =
        lineSequence().joinToString("\n") { line -> if (line.isBlank()) line else indent + line }
}
