/*
 * Builds one PresentationCodeSpec from the parsed TOML "presentation" table, with one private
 * parser for each section: screen, screenState, events, useCases, component and preview, while
 * view models go to PresentationViewModelParser. Each section parser turns sub-table names into
 * specs in the order GeneratorSupport.tableNames gives them. It checks name patterns and required
 * keys as it goes, and the checks written here throw GradleException, so the first bad entry stops
 * the whole parse. Once every section is built, view-model error properties are matched against
 * the parsed screen states. Only then are cross references checked, because that check needs the
 * finished spec.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.FeatureCoordinates
import java.nio.file.Path
import org.gradle.api.GradleException
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable

internal object PresentationCodeParser {
    /**
     * Gives back the same spec that was validated, so callers never receive a version that skipped
     * the cross-reference check.
     */
    fun parse(
        parsed: TomlParseResult,
        root: Path,
        feature: FeatureCoordinates,
        presentationPackage: String,
    ): PresentationCodeSpec {
        // When there is no presentation table this is null, and the null is passed on unchanged to
        // every section parser.
        val rootTable = parsed.getTable("presentation")
        val spec = PresentationCodeSpec(
            screens = parseScreens(rootTable?.getTable("screen")),
            screenStates = parseScreenStates(rootTable?.getTable("screenState")),
            events = parseEvents(rootTable?.getTable("events")),
            useCases = parseUseCases(rootTable?.getTable("useCases")),
            viewModels = PresentationViewModelParser.parse(rootTable?.getTable("viewmodel")),
            components = parseComponents(rootTable?.getTable("component")),
            previews = parsePreviews(rootTable?.getTable("preview")),
        ).let { parsedSpec ->
            // Drop error properties that the matching generated screen state does not declare.
            val viewModels = parsedSpec.viewModels.map { viewModel ->
                val state = parsedSpec.screenStates.firstOrNull { it.name == viewModel.stateType }
                // Example: a view model with stateType "HomeScreenState" and errorProperty "error"
                // keeps "error" only if HomeScreenState lists a property named error. If
                // HomeScreenState is not among the parsed screen states, the view model is kept
                // exactly as parsed.
                if (state == null || state.properties.any { it.name == viewModel.errorProperty }) {
                    viewModel
                } else {
                    viewModel.copy(errorProperty = null)
                }
            }
            // Only viewModels is replaced here; the other sections stay exactly as their parsers
            // returned them.
            parsedSpec.copy(viewModels = viewModels)
        }
        // Runs on the adjusted spec, so a cleared errorProperty is seen as null by the validator.
        PresentationCodeValidator.validateCrossReferences(spec, root, feature, presentationPackage)
        return spec
    }

    /**
     * Each table name must end in Screen, for example HomeScreen; the name is checked before its
     * table is read.
     */
    private fun parseScreens(root: TomlTable?): List<ScreenSpec> =
        GeneratorSupport.tableNames(root, "presentation.screen").map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*Screen"), "screen name", "*Screen")
            // The name is looked up in root again to get its table; if that lookup finds nothing,
            // error() throws IllegalStateException.
            val screen = root!!.getTable(name) ?: error("validated table disappeared")
            // The three include flags default to false when absent, while includeModifier below
            // defaults to true.
            val includeState = GeneratorSupport.boolean(screen, "includeState", false)
            val includeOnEvent = GeneratorSupport.boolean(screen, "includeOnEvent", false)
            val includeOnNavigate = GeneratorSupport.boolean(screen, "includeOnNavigate", false)
            val spec = ScreenSpec(
                name = name,
                stateType = GeneratorSupport.optionalString(screen, "stateType"),
                eventType = GeneratorSupport.optionalString(screen, "eventType"),
                includeState = includeState,
                includeOnEvent = includeOnEvent,
                includeOnNavigate = includeOnNavigate,
                includeModifier = GeneratorSupport.boolean(screen, "includeModifier", true),
                description = GeneratorSupport.optionalDescription(screen, "description", "presentation.screen.$name"),
            )
            // stateType is optional unless includeState is set. Example: includeState = true with
            // no stateType fails, and the error names presentation.screen.HomeScreen.stateType.
            if (includeState) PresentationPropertyParser.requireType(spec.stateType, "presentation.screen.$name.stateType")
            if (includeOnEvent) PresentationPropertyParser.requireType(spec.eventType, "presentation.screen.$name.eventType")
            spec
        }

    /**
     * Unlike events and use cases, screen-state properties are parsed with requireDefault = true,
     * so every property needs a default value.
     */
    private fun parseScreenStates(root: TomlTable?): List<ScreenStateSpec> =
        GeneratorSupport.tableNames(root, "presentation.screenState").map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*ScreenState"), "screen state name", "*ScreenState")
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            val properties = PresentationPropertyParser.parse(
                table = table,
                key = "properties",
                label = "presentation.screenState.$name",
                requireDefault = true,
            )
            // Even with requireDefault = true, a missing or empty properties array can reach this
            // point. This check rejects a state with zero properties.
            if (properties.isEmpty()) throw GradleException("Screen state $name must declare at least one property.")
            // Imports are validated here but are otherwise passed through unchanged into the spec.
            ScreenStateSpec(
                name = name,
                imports = GeneratorSupport.validateImports(
                    GeneratorSupport.stringArray(table, "imports", "presentation.screenState.$name"),
                ),
                properties = properties,
                description = GeneratorSupport.optionalDescription(table, "description", "presentation.screenState.$name"),
            )
        }

    private fun parseEvents(root: TomlTable?): List<EventsSpec> =
        GeneratorSupport.tableNames(root, "presentation.events").map { name ->
            GeneratorSupport.validateName(
                name,
                Regex("[A-Z][A-Za-z0-9]*ScreenToViewModelEvents"),
                "event interface name",
                "*ScreenToViewModelEvents",
            )
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            // The index goes into each entry's label, so an error points at a spot like
            // presentation.events.HomeScreenToViewModelEvents.entries[2].
            val entries = GeneratorSupport.tableArray(table, "entries").mapIndexed { index, entryTable ->
                parseEventEntry(entryTable, name, index)
            }
            // Uniqueness is checked only after all entries are parsed, and only within this one
            // events interface, so two interfaces may reuse an entry name.
            GeneratorSupport.assertUnique(entries.map { it.name }, "$name event entry")
            EventsSpec(
                name = name,
                entries = entries,
                description = GeneratorSupport.optionalDescription(table, "description", "presentation.events.$name"),
            )
        }

    /**
     * The name, imports and description are read before kind, so errors in those fields come
     * before an unknown-kind error. Imports are validated for every kind, but only the data_class
     * variant stores them.
     */
    private fun parseEventEntry(table: TomlTable, eventsName: String, index: Int): EventEntrySpec {
        val label = "presentation.events.$eventsName.entries[$index]"
        val entryName = GeneratorSupport.validateClassName(GeneratorSupport.string(table, "name", label), "event entry name")
        val imports = GeneratorSupport.validateImports(GeneratorSupport.stringArray(table, "imports", label))
        val description = GeneratorSupport.optionalDescription(table, "description", label)
        // Kind must match one of the two strings exactly; any other value, such as "data object",
        // is rejected and the error names the entry.
        return when (val kind = GeneratorSupport.string(table, "kind", label)) {
            "data_object" -> EventEntrySpec.DataObject(entryName, description)
            "data_class" -> {
                // A missing properties key comes back as an empty list, and the check below reports
                // it with the entry name.
                val properties = PresentationPropertyParser.parse(
                    table = table,
                    key = "properties",
                    label = label,
                    requireDefault = false,
                )
                if (properties.isEmpty()) {
                    throw GradleException("Event data class $entryName must declare at least one property.")
                }
                EventEntrySpec.DataClass(entryName, imports, properties, description)
            }
            else -> throw GradleException("Unsupported event entry kind '$kind' for $entryName.")
        }
    }

    /**
     * Holder names must end in ScreenUseCase. Properties need no defaults, but at least one
     * property is required.
     */
    private fun parseUseCases(root: TomlTable?): List<UseCasesSpec> =
        GeneratorSupport.tableNames(root, "presentation.useCases").map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*ScreenUseCase"), "use-case holder name", "*ScreenUseCase")
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            val properties = PresentationPropertyParser.parse(
                table = table,
                key = "properties",
                label = "presentation.useCases.$name",
                requireDefault = false,
            )
            if (properties.isEmpty()) throw GradleException("Use-case holder $name must declare at least one property.")
            UseCasesSpec(
                name = name,
                imports = GeneratorSupport.validateImports(GeneratorSupport.stringArray(table, "imports", "presentation.useCases.$name")),
                properties = properties,
                description = GeneratorSupport.optionalDescription(table, "description", "presentation.useCases.$name"),
            )
        }

    /**
     * Component state is declared through the stateProperties key, not properties, and parsing
     * uses requireDefault = false.
     */
    private fun parseComponents(root: TomlTable?): List<ComponentSpec> =
        GeneratorSupport.tableNames(root, "presentation.component").map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*Component"), "component name", "*Component")
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            val includeState = GeneratorSupport.boolean(table, "includeState", false)
            val includeOnEvent = GeneratorSupport.boolean(table, "includeOnEvent", false)
            val properties = PresentationPropertyParser.parse(table, "stateProperties", "presentation.component.$name", false)
            val spec = ComponentSpec(
                name = name,
                stateType = GeneratorSupport.optionalString(table, "stateType"),
                eventType = GeneratorSupport.optionalString(table, "eventType"),
                includeState = includeState,
                includeOnEvent = includeOnEvent,
                includeModifier = GeneratorSupport.boolean(table, "includeModifier", true),
                stateProperties = properties,
                description = GeneratorSupport.optionalDescription(table, "description", "presentation.component.$name"),
            )
            // A non-empty stateProperties list requires a stateType even when includeState is
            // false, and that type must end in ComponentState. Example: stateProperties [count]
            // with stateType "CounterComponentState" passes, while "CounterState" fails.
            if (includeState || properties.isNotEmpty()) {
                GeneratorSupport.validateName(
                    PresentationPropertyParser.requireType(spec.stateType, "presentation.component.$name.stateType"),
                    Regex("[A-Z][A-Za-z0-9]*ComponentState"),
                    "component state name",
                    "*ComponentState",
                )
            }
            // eventType is checked only for presence here; unlike stateType, no name pattern is
            // applied to it.
            if (includeOnEvent) PresentationPropertyParser.requireType(spec.eventType, "presentation.component.$name.eventType")
            spec
        }

    /**
     * The table name becomes composableName directly, and no name pattern is applied to it.
     */
    private fun parsePreviews(root: TomlTable?): List<PreviewSpec> =
        GeneratorSupport.tableNames(root, "presentation.preview").map { name ->
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            val stateType = GeneratorSupport.optionalString(table, "stateType")
            // themeImport and themeComposable are read with the required-string accessor and
            // validated, so every preview, stateful or not, must name a theme.
            val spec = PreviewSpec(
                composableName = name,
                stateType = stateType,
                stateProviderName = GeneratorSupport.optionalString(table, "stateProviderName"),
                themeImport = GeneratorSupport.validateImport(GeneratorSupport.string(table, "themeImport", "presentation.preview.$name")),
                themeComposable = GeneratorSupport.validateClassName(
                    GeneratorSupport.string(table, "themeComposable", "presentation.preview.$name"),
                    "theme composable",
                ),
                call = GeneratorSupport.optionalCode(table, "call"),
                stateValues = GeneratorSupport.stringArray(table, "stateValues", "presentation.preview.$name"),
                navPreviewRoute = GeneratorSupport.optionalString(table, "navPreviewRoute"),
                navPreviewPrimary = GeneratorSupport.boolean(table, "navPreviewPrimary", false),
            )
            // Only a stateful preview, one with a stateType, must name a state provider ending in
            // ParameterProvider. A stateless preview skips this block, so any stateProviderName it
            // gives is left unchecked.
            if (stateType != null) {
                GeneratorSupport.validateClassName(stateType, "preview state type")
                val providerName = spec.stateProviderName
                    ?: throw GradleException("presentation.preview.$name.stateProviderName is required for stateful previews.")
                GeneratorSupport.validateName(
                    providerName,
                    Regex("[A-Z][A-Za-z0-9]*ParameterProvider"),
                    "state provider name",
                    "*ParameterProvider",
                )
            }
            // The spec was built before the checks, so when a check fails it is discarded and
            // nothing partial is returned.
            spec
        }

}
