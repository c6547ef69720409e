/*
 * Generates Kotlin source text for a feature's domain layer, covering model data classes, model
 * enums, repository interfaces and use-case classes, and pairs each text with the file path it
 * should be written to. buildFiles derives one sub-package per kind and sends each spec entry to
 * the matching private generator. Each generator builds the declaration body with a StringBuilder,
 * putting a KDoc block above every declaration and member. It then hands that body to
 * GeneratorSupport to be wrapped as a complete file. Nothing is written to disk here, and the
 * object keeps no state between calls.
 */
package com.solmera.cleanandroidskeleton.domain

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import java.nio.file.Path

/**
 * Turns a [DomainCodeSpec] into the Kotlin files a feature needs.
 */
internal object DomainCodeRenderer {
    /**
     * Returns the models first, then the repositories, then the use cases, each in spec order; two
     * specs with the same name in one kind give two entries with the same path.
     */
    fun buildFiles(
        sourceRoot: Path,
        domainPackage: String,
        spec: DomainCodeSpec,
    ): List<GeneratedFile> {
        // Each kind gets a fixed sub-package, so "com.example.feature.domain" gives
        // "com.example.feature.domain.model", ".repository" and ".usecase".
        val modelPackage = "$domainPackage.model"
        val repositoryPackage = "$domainPackage.repository"
        val useCasePackage = "$domainPackage.usecase"

        return buildList {
            // The when is exhaustive over DataClassSpec and EnumClassSpec, so a model is either a
            // data class or an enum; the file name is the model name plus ".kt".
            spec.models.forEach { model ->
                val content =
                    when (model) {
                        is DataClassSpec -> generateDataClass(modelPackage, model)
                        is EnumClassSpec -> generateEnumClass(modelPackage, model)
                    }
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(sourceRoot, modelPackage).resolve("${model.name}.kt"),
                        content = content,
                    ),
                )
            }

            spec.repositories.forEach { repository ->
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(sourceRoot, repositoryPackage).resolve("${repository.name}.kt"),
                        content = generateRepository(repositoryPackage, repository),
                    ),
                )
            }

            spec.useCases.forEach { useCase ->
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(sourceRoot, useCasePackage).resolve("${useCase.name}.kt"),
                        content = generateUseCase(useCasePackage, useCase),
                    ),
                )
            }
        }
    }

    /**
     * Emits a primary-constructor-only data class and wraps it with renderKotlinFile, passing
     * along the spec's imports.
     */
    private fun generateDataClass(
        packageName: String,
        spec: DataClassSpec,
    ): String =
        buildString {
            // The spec's description is passed with a fallback sentence built from the humanized
            // class name.
            appendLine(
                GeneratorSupport.renderKDoc(
                    GeneratorSupport.description(
                        spec.description,
                        "Domain model representing ${GeneratorSupport.humanize(spec.name)}.",
                    ),
                ),
            )
            appendLine("data class ${spec.name}(")
            spec.properties.forEach { property ->
                appendLine(
                    GeneratorSupport.renderKDoc(
                        GeneratorSupport.description(property.description, "Value of `${property.name}` in this domain model."),
                        "    ",
                    ),
                )
                // Every property ends with a comma, which Kotlin accepts on the last constructor
                // parameter; a declared default follows the type.
                append("    val ${property.name}: ${property.type}")
                // The default value is inserted verbatim as Kotlin source, so a default of
                // "emptyList()" yields "val tags: List<String> = emptyList(),".
                property.defaultValue?.let { append(" = $it") }
                appendLine(",")
            }
            append(")")
        }.let { body ->
            GeneratorSupport.renderKotlinFile(packageName, imports = spec.imports, body = body)
        }

    /**
     * Emits an enum with one KDoc-commented constant per value; unlike the other kinds, no imports
     * are passed.
     */
    private fun generateEnumClass(
        packageName: String,
        spec: EnumClassSpec,
    ): String =
        buildString {
            appendLine(
                GeneratorSupport.renderKDoc(
                    GeneratorSupport.description(
                        spec.description,
                        "Domain choices for ${GeneratorSupport.humanize(spec.name)}.",
                    ),
                ),
            )
            appendLine("enum class ${spec.name} {")
            spec.values.forEach { value ->
                appendLine(
                    GeneratorSupport.renderKDoc(
                        "Represents the ${GeneratorSupport.humanize(value)} choice.",
                        "    ",
                    ),
                )
                // Each constant ends with a comma, including the last one.
                appendLine("    $value,")
            }
            // The semicolon closes the entry list after the trailing comma, so even zero values
            // give the valid "enum class Name {\n    ;\n}".
            appendLine("    ;")
            append("}")
        }.let { GeneratorSupport.renderKotlinFile(packageName, body = it) }

    /**
     * Builds an interface with abstract properties and functions only; the result is wrapped by
     * renderKotlinPoetFile with the spec's imports.
     */
    private fun generateRepository(
        packageName: String,
        spec: RepositorySpec,
    ): String {
        val body =
            buildString {
                // The fallback strips a trailing "Repository" before humanizing, so
                // "UserRepository" is described through humanize("User").
                appendLine(
                    GeneratorSupport.renderKDoc(
                        GeneratorSupport.description(
                            spec.description,
                            "Persistence-independent contract for ${GeneratorSupport.humanize(spec.name.removeSuffix("Repository"))} data.",
                        ),
                    ),
                )
                // With no members the interface is emitted without braces.
                if (spec.properties.isEmpty() && spec.functions.isEmpty()) {
                    append("interface ${spec.name}")
                } else {
                    appendLine("interface ${spec.name} {")
                    spec.properties.forEach { property ->
                        appendLine(
                            GeneratorSupport.renderKDoc(
                                GeneratorSupport.description(property.description, "Exposes `${property.name}` from this repository."),
                                "    ",
                            ),
                        )
                        appendLine("    val ${property.name}: ${property.type}")
                    }
                    // A blank line separates the property block from the function block only when
                    // both are present.
                    if (spec.properties.isNotEmpty() && spec.functions.isNotEmpty()) {
                        appendLine()
                    }
                    // Functions are separated by a blank line placed before every function except
                    // the first.
                    spec.functions.forEachIndexed { index, function ->
                        if (index > 0) {
                            appendLine()
                        }
                        appendLine(
                            GeneratorSupport.renderKDoc(
                                GeneratorSupport.description(
                                    function.description,
                                    "Performs the ${GeneratorSupport.humanize(function.name)} repository operation.",
                                ),
                                "    ",
                            ),
                        )
                        append("    ")
                        if (function.isSuspend) append("suspend ")
                        append("fun ${function.name}(")
                        // Parameters are joined with the default ", " separator, e.g. "(id:
                        // String, force: Boolean)"; an empty list gives "()".
                        append(
                            function.parameters.joinToString(
                                transform = { parameter -> "${parameter.name}: ${parameter.type}" },
                            ),
                        )
                        append(")")
                        // A null return type omits the clause, leaving the function returning
                        // Unit.
                        function.returnType?.let { append(": $it") }
                        appendLine()
                    }
                    append("}")
                }
            }

        return GeneratorSupport.renderKotlinPoetFile(packageName, spec.imports, body)
    }

    /**
     * Builds a class that takes its dependencies as private constructor properties and may expose
     * a single operator invoke.
     */
    private fun generateUseCase(
        packageName: String,
        spec: UseCaseSpec,
    ): String {
        val body =
            buildString {
                // The fallback strips a trailing "UseCase", so "LoadUserUseCase" is described
                // through humanize("LoadUser").
                appendLine(
                    GeneratorSupport.renderKDoc(
                        GeneratorSupport.description(
                            spec.description,
                            "Coordinates the ${GeneratorSupport.humanize(spec.name.removeSuffix("UseCase"))} domain operation.",
                        ),
                    ),
                )
                // With no constructor parameters and no invoke, the class is emitted as a bare
                // "class Name".
                if (spec.constructorParameters.isEmpty() && spec.invoke == null) {
                    append("class ${spec.name}")
                } else {
                    append("class ${spec.name}")
                    // The constructor is omitted when empty, so a use case with only an invoke
                    // starts as "class Name {".
                    if (spec.constructorParameters.isNotEmpty()) {
                        appendLine("(")
                        spec.constructorParameters.forEach { parameter ->
                            appendLine("    private val ${parameter.name}: ${parameter.type},")
                        }
                        append(")")
                    }
                    val invoke = spec.invoke
                    // A class with constructor parameters but no invoke gets an empty "{\n}" body.
                    if (invoke == null) {
                        append(" {")
                        appendLine()
                        append("}")
                    } else {
                        appendLine(" {")
                        appendLine(
                            GeneratorSupport.renderKDoc(
                                GeneratorSupport.description(invoke.description, "Executes this use case."),
                                "    ",
                            ),
                        )
                        append("    ")
                        if (invoke.isSuspend) append("suspend ")
                        append("operator fun invoke(")
                        append(
                            invoke.parameters.joinToString(
                                transform = { parameter -> "${parameter.name}: ${parameter.type}" },
                            ),
                        )
                        append(")")
                        invoke.returnType?.let { append(": $it") }
                        // The invoke is expression-bodied, and the expression is inserted
                        // verbatim, so it must compile against the constructor properties and
                        // parameters, e.g. "repository.load(id)".
                        append(" = ${invoke.expression}")
                        appendLine()
                        append("}")
                    }
                }
            }

        return GeneratorSupport.renderKotlinPoetFile(packageName, spec.imports, body)
    }
}
