/*
 * Writes each DI module spec as Kotlin source with a Koin lazyModule for runtime dependencies.
 * When the spec has navigation, it adds a second module that registers a navigation3 entry for the
 * route. Imports are collected first to match what the body references. Then the body string and
 * the import list go to GeneratorSupport.renderKotlinPoetFile. The navigation body is either the
 * user's own code or one that appendNavigationBody builds from the view model and the screen call.
 */
package com.solmera.cleanandroidskeleton.di

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import java.nio.file.Path

internal object DiCodeRenderer {
  /**
   * Produces one file per module, named after the module and placed in diPackage's directory under
   * sourceRoot. basePackage only decides where the loadable-screen classes are imported from.
   */
  fun buildFiles(
    sourceRoot: Path,
    diPackage: String,
    spec: DiCodeSpec,
    basePackage: String = "com.solmera",
  ): List<GeneratedFile> = spec.modules.map { module ->
    GeneratedFile(
      path = GeneratorSupport.packageDirectory(sourceRoot, diPackage).resolve("${module.name}.kt"),
      content = generateModule(diPackage, module, basePackage),
    )
  }

  private fun generateModule(packageName: String, spec: DiModuleSpec, basePackage: String): String {
    val imports = mutableListOf<String>().apply {
      addAll(spec.imports)
      add("org.koin.dsl.lazyModule")
      spec.navigation?.let {
        add("org.koin.core.annotation.KoinExperimentalAPI")
        add("org.koin.dsl.module")
        add("org.koin.dsl.navigation3.navigation")
        // These imports serve only the generated default body. A custom navigationBody gets none
        // of them and relies on the module's own imports list.
        if (it.navigationBody == null) {
          add("androidx.compose.runtime.getValue")
          add("androidx.lifecycle.compose.collectAsStateWithLifecycle")
          add("org.koin.compose.viewmodel.koinViewModel")
          if (it.useLoadableContainer) {
            add("$basePackage.utils.errorui.LoadableScreenContainer")
            add("$basePackage.utils.errorui.LoadableScreenUiState")
          }
        }
      }
    }
    return buildString {
      append(GeneratorSupport.renderKDoc(GeneratorSupport.description(
        spec.runtimeModuleDescription ?: spec.description,
        "Provides runtime dependencies for the ${GeneratorSupport.humanize(spec.name.removeSuffix("Module"))} feature.",
      )))
      appendLine()
      appendLine("val ${spec.runtimeModuleName} =")
      appendLine("    lazyModule {")
      // A statement may span several lines, and each of its non-blank lines is indented inside the
      // lazyModule block.
      spec.runtimeStatements.forEach { appendLine(indentCode(it, "        ")) }
      appendLine("    }")
      spec.navigation?.let { navigation ->
        appendLine()
        append(GeneratorSupport.renderKDoc(GeneratorSupport.description(
          spec.navigationModuleDescription ?: spec.description,
          "Registers navigation for the ${GeneratorSupport.humanize(spec.name.removeSuffix("Module"))} feature.",
        )))
        appendLine()
        appendLine("@OptIn(KoinExperimentalAPI::class)")
        appendLine("val ${spec.navigationModuleName} =")
        appendLine("    module {")
        appendLine("        navigation<${navigation.route}> {")
        if (navigation.navigationBody != null) {
          appendLine(indentCode(navigation.navigationBody, "            "))
        } else {
          appendNavigationBody(this, navigation)
        }
        appendLine("        }")
        appendLine("    }")
      }
    }.let { GeneratorSupport.renderKotlinPoetFile(packageName, imports, it) }
  }

  private fun appendNavigationBody(builder: StringBuilder, navigation: NavigationSpec) {
    // The parser requires viewModelType whenever navigationBody is absent, and that is the only
    // case that reaches this method.
    val viewModelType = navigation.viewModelType ?: error("validated viewModelType missing")
    builder.appendLine("            val viewModel = koinViewModel<$viewModelType>()")
    builder.appendLine("            val state by viewModel.${navigation.stateProperty}.collectAsStateWithLifecycle()")
    if (navigation.useLoadableContainer) {
      builder.appendLine("            LoadableScreenContainer(")
      builder.appendLine("                state = ${navigation.loadableStateExpression},")
      builder.appendLine("                onRetry = ${navigation.retryExpression},")
      builder.appendLine("            ) {")
      // The screen call is nested one level deeper, as the content of the container's trailing
      // lambda.
      builder.appendLine(indentCode(navigation.screenCall.orEmpty(), "                "))
      builder.appendLine("            }")
    } else {
      builder.appendLine(indentCode(navigation.screenCall.orEmpty(), "            "))
    }
  }

  /**
   * Prefixes every non-blank line and leaves blank lines empty, with no trailing newline. For
   * example, "a\n\nb" with a two-space indent becomes "  a\n\n  b".
   */
  private fun indentCode(code: String, indent: String): String =
    code.lineSequence().joinToString("\n") { line -> if (line.isBlank()) line else indent + line }
}
