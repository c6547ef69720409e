/*
 * Turns each ViewModel table of a TOML document into a ViewModelSpec, checking names, types and
 * required keys as it goes and failing on the first invalid entry. parse handles one table per
 * name, and parseEventHandlers reads that table's nested handler array and rejects a second
 * handler for the same event.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport
import org.tomlj.TomlTable

internal object PresentationViewModelParser {

    /**
     * Each name must match the pattern before its table is read: "LoginScreenViewModel" passes,
     * while "LoginViewModel" or "loginScreenViewModel" fail.
     */
    fun parse(root: TomlTable?): List<ViewModelSpec> =
        GeneratorSupport.tableNames(root, "presentation.viewmodel").map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*ScreenViewModel"), "ViewModel name", "*ScreenViewModel")
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            // The label prefixes keys in error messages, e.g.
            // "presentation.viewmodel.LoginScreenViewModel.savedStateKey".
            val label = "presentation.viewmodel.$name"
            // Keys read with string are required, and errorProperty falls back to "error" when
            // absent. The three type keys go through requireType, which receives null when the key
            // is missing.
            ViewModelSpec(
                name = name,
                stateType = PresentationPropertyParser.requireType(GeneratorSupport.optionalString(table, "stateType"), "$label.stateType"),
                eventType = PresentationPropertyParser.requireType(GeneratorSupport.optionalString(table, "eventType"), "$label.eventType"),
                useCasesType = PresentationPropertyParser.requireType(GeneratorSupport.optionalString(table, "useCasesType"), "$label.useCasesType"),
                savedStateKey = GeneratorSupport.string(table, "savedStateKey", label),
                initialState = GeneratorSupport.string(table, "initialState", label),
                resetRoute = GeneratorSupport.string(table, "resetRoute", label),
                retryEvent = GeneratorSupport.validateClassName(GeneratorSupport.string(table, "retryEvent", label), "retry event"),
                errorMessageResource = GeneratorSupport.string(table, "errorMessageResource", label),
                errorProperty = GeneratorSupport.validatePropertyName(GeneratorSupport.optionalString(table, "errorProperty") ?: "error", "ViewModel error state property"),
                handledEvents = GeneratorSupport.stringArray(table, "handledEvents", label),
                eventHandlers = parseEventHandlers(table, label),
                description = GeneratorSupport.optionalDescription(table, "description", label)
            )
        }

    /**
     * An entry that is not a table fails in tableArray. Two handlers for the same event are
     * rejected after all entries are parsed.
     */
    private fun parseEventHandlers(table: TomlTable, label: String): List<EventHandlerSpec> =
        GeneratorSupport.tableArray(table, "eventHandlers").mapIndexed { index, handlerTable ->
            val handlerLabel = "$label.eventHandlers[$index]"
            // The handler label, e.g. "...eventHandlers[2]", points to the failing entry. The
            // event must be a valid class name because the renderer emits it as a nested type of
            // the event type.
            EventHandlerSpec(
                event = GeneratorSupport.validateClassName(GeneratorSupport.string(handlerTable, "event", handlerLabel), "event handler event"),
                body = GeneratorSupport.code(handlerTable, "body", handlerLabel)
            )
        }.also { handlers -> GeneratorSupport.assertUnique(handlers.map { it.event }, "$label event handler") }
}
