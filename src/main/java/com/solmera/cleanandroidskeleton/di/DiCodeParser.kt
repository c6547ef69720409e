/*
 * Reads the di table of a parsed TOML document into the spec that DiCodeRenderer writes out. Each
 * di.module subtable becomes one module spec named by its key, and unset property names are
 * defaulted from that key. A module gets navigation only when it sets route. parseNavigation
 * raises a GradleException unless the keys the renderer needs alongside route are present.
 */
package com.solmera.cleanandroidskeleton.di

import com.solmera.cleanandroidskeleton.GeneratorSupport
import java.util.Locale
import org.gradle.api.GradleException
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable

internal object DiCodeParser {
  fun parse(parsed: TomlParseResult): DiCodeSpec {
    val table = parsed.getTable("di")
    return DiCodeSpec(modules = parseModules(table?.getTable("module")))
  }

  private fun parseModules(root: TomlTable?): List<DiModuleSpec> {
    // Duplicate names are rejected before any module is built, and the specs keep the order of
    // these names, which is also the order of the generated files.
    val names = GeneratorSupport.tableNames(root, "di.module")
    GeneratorSupport.assertUnique(names, "DI module")
    return names.map { name ->
      GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*Module"), "DI module name", "*Module")
      // The name came from this same root, so a null root or a missing table here is an internal
      // error rather than bad input.
      val table = checkNotNull(root).getTable(name) ?: error("validated table disappeared")
      // Derives the default property names: CheckoutModule gives the base checkout, so the
      // defaults become checkoutRuntimeModule and checkoutNavigationModule.
      val moduleBase = name.removeSuffix("Module").replaceFirstChar { it.lowercase(Locale.ROOT) }
      DiModuleSpec(
        name = name,
        imports = GeneratorSupport.validateImports(
          GeneratorSupport.stringArray(table, "imports", "di.module.$name"),
        ),
        runtimeModuleName = GeneratorSupport.optionalString(table, "runtimeModuleName")
          ?.let { GeneratorSupport.validatePropertyName(it) }
          ?: "${moduleBase}RuntimeModule",
        runtimeStatements = GeneratorSupport.stringArray(table, "runtimeStatements", "di.module.$name"),
        navigationModuleName = GeneratorSupport.optionalString(table, "navigationModuleName")
          ?.let { GeneratorSupport.validatePropertyName(it) }
          ?: "${moduleBase}NavigationModule",
        navigation = parseNavigation(table, "di.module.$name"),
        description = GeneratorSupport.optionalDescription(table, "description", "di.module.$name"),
        runtimeModuleDescription = GeneratorSupport.optionalDescription(
          table,
          "runtimeModuleDescription",
          "di.module.$name",
        ),
        navigationModuleDescription = GeneratorSupport.optionalDescription(
          table,
          "navigationModuleDescription",
          "di.module.$name",
        ),
      )
    }
  }

  private fun parseNavigation(table: TomlTable, label: String): NavigationSpec? {
    // Without a route there is no navigation module, and the other navigation keys are not read.
    val route = GeneratorSupport.optionalString(table, "route") ?: return null
    val viewModelType = GeneratorSupport.optionalString(table, "viewModelType")
    val body = GeneratorSupport.optionalCode(table, "navigationBody")
    val screenCall = GeneratorSupport.optionalCode(table, "screenCall")
    // Without a custom navigationBody, the renderer builds the body from viewModelType and
    // screenCall, so both are required in that case. A navigationBody on its own passes both
    // checks.
    if (viewModelType == null && body == null) {
      throw GradleException("Either $label.viewModelType or $label.navigationBody is required when route is set.")
    }
    if (body == null && screenCall == null) {
      throw GradleException("Either $label.screenCall or $label.navigationBody is required when route is set.")
    }
    // The defaults are: stateProperty is state, there is no loadable container, and the loadable
    // expression reads the local state variable that the generated body declares, whichever
    // stateProperty is chosen.
    return NavigationSpec(
      route = route,
      viewModelType = viewModelType?.let { GeneratorSupport.validateClassName(it, "$label.viewModelType") },
      stateProperty = GeneratorSupport.optionalString(table, "stateProperty")
        ?.let { GeneratorSupport.validatePropertyName(it) }
        ?: "state",
      screenCall = screenCall,
      navigationBody = body,
      useLoadableContainer = GeneratorSupport.boolean(table, "useLoadableContainer", false),
      loadableStateExpression = GeneratorSupport.optionalCode(table, "loadableStateExpression")
        ?: "LoadableScreenUiState(state.isLoading, state.error, state.refreshError)",
      retryExpression = GeneratorSupport.optionalCode(table, "retryExpression")
        ?: "viewModel::retryLoad",
    )
  }
}
