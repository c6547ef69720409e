/*
 * Renders the Kotlin source of a repository implementation class from a RepositoryImplSpec.
 * generate gathers imports from the spec, its constructor parameters and the helper flags, builds
 * the class text through generateRepositoryBody, then hands both to
 * GeneratorSupport.renderKotlinFile. The body writer emits KDoc, the class header, override
 * properties and functions, private extension functions and an optional catchDataErrors helper.
 * Each member's expression sits beside its signature when it fits in 120 characters, and otherwise
 * goes on indented lines below it. The "local_data_error_catch" flag adds both the imports and the
 * helper that uses them.
 */
package com.solmera.cleanandroidskeleton.data

import com.solmera.cleanandroidskeleton.GeneratorSupport

object DataRepositoryRenderer {
    fun generate(packageName: String, spec: RepositoryImplSpec, basePackage: String = "com.solmera"): String {
        // listOfNotNull drops the import and typeImport of any parameter that has none; imports
        // from different sources are simply concatenated.
        val imports = listOf(spec.implementsImport) + spec.imports +
            spec.constructorParameters.flatMap { listOfNotNull(it.import, it.typeImport) } +
            helperImports(spec.helpers, basePackage)

        // An empty constructor string makes the body writer emit a class header without
        // parentheses.
        val body = if (spec.constructorParameters.isEmpty()) {
            generateRepositoryBody(spec, constructor = "")
        } else {
            // Each parameter becomes one line with a trailing comma, e.g. "    private val dao:
            // UserDao,"; the body writer adds the closing parenthesis.
            val constructor = buildString {
                spec.constructorParameters.forEach { parameter ->
                    appendLine("    private val ${parameter.name}: ${parameter.type},")
                }
            }
            generateRepositoryBody(spec, constructor)
        }

        return GeneratorSupport.renderKotlinFile(
            packageName = packageName,
            imports = imports,
            body = body,
        )
    }

    /**
     * The errorhandling types are rooted at basePackage, so the default gives
     * "com.solmera.utils.errorhandling.Result"; no other flag contributes imports.
     */
    private fun helperImports(helpers: List<String>, basePackage: String): List<String> =
        mutableListOf<String>().apply {
            if (helpers.contains("local_data_error_catch")) {
                add("$basePackage.utils.errorhandling.DataError")
                add("$basePackage.utils.errorhandling.Result")
                add("$basePackage.utils.errorhandling.toLocalDataError")
                add("kotlinx.coroutines.flow.Flow")
                add("kotlinx.coroutines.flow.catch")
                add("timber.log.Timber")
            }
        }

    private fun generateRepositoryBody(
        spec: RepositoryImplSpec,
        constructor: String,
    ): String = buildString {
        append(
            GeneratorSupport.renderKDoc(
                GeneratorSupport.description(spec.description, "Data-layer implementation of ${spec.implements}."),
            ),
        ).appendLine()

        // The constructor string from generate is either empty or newline-terminated, so blank
        // means no parameters.
        if (constructor.isBlank()) {
            appendLine("class ${spec.name} : ${spec.implements} {")
        } else {
            appendLine("class ${spec.name}(")
            append(constructor)
            appendLine(") : ${spec.implements} {")
        }
        // With neither properties nor functions, a blank line is placed between the braces further
        // down.
        val hasMembers = spec.properties.isNotEmpty() || spec.functions.isNotEmpty()
        spec.properties.forEachIndexed { index, property ->
            if (index > 0) appendLine()
            appendBodyExpression(
                builder = this,
                signature = "    override val ${property.name}: ${property.type} =",
                expression = property.expression,
                continuationIndent = "        ",
            )
        }
        if (spec.properties.isNotEmpty() && spec.functions.isNotEmpty()) appendLine()
        spec.functions.forEachIndexed { index, function ->
            if (index > 0) appendLine()
            append("    override ")
            if (function.isSuspend) append("suspend ")
            append("fun ${function.name}(")
            append(function.parameters.joinToString { "${it.name}: ${it.type}" })
            append(")")
            function.returnType?.let { append(": $it") }
            append(" =")
            // Take the signature line back out so it can be laid out together with the expression.
            val beforeExpression = toString().substringAfterLast('\n')
            setLength(length - beforeExpression.length)
            appendBodyExpression(
                builder = this,
                signature = beforeExpression,
                expression = function.expression,
                continuationIndent = "        ",
            )
        }
        if (!hasMembers) appendLine()
        appendLine("}")

        // Extension functions are top-level and private, placed after the class; their body always
        // starts on the next line, indented four spaces, whatever its length.
        spec.extensionFunctions.forEach { function ->
            appendLine()
            append("private fun ${function.receiverType}.${function.name}(")
            append(function.parameters.joinToString { "${it.name}: ${it.type}" })
            appendLine("): ${function.returnType} =")
            append(indentCode(function.expression, indent = "    ")).appendLine()
        }

        // The helper's Flow, catch, Timber and errorhandling references rely on the imports added
        // by helperImports for the same flag.
        if (spec.helpers.contains("local_data_error_catch")) {
            appendLine()
            appendLine("private fun <T> Flow<Result<T, DataError.Local>>.catchDataErrors(message: String) =")
            appendLine("    catch { exception ->")
            appendLine("        Timber.e(exception, message)")
            appendLine("        emit(Result.Error(exception.toLocalDataError()))")
            appendLine("    }")
        }
    }

    private fun appendBodyExpression(
        builder: StringBuilder,
        signature: String,
        expression: String,
        continuationIndent: String,
    ) {
        // Trimming affects only the fit check and the single-line output; the multi-line branch
        // indents the untrimmed expression.
        val singleLine = expression.trim()
        // E.g. "    override val count: Int =" is 29 characters, so a 90-character expression fits
        // (29+1+90=120), but one of 91 moves to the next line.
        val fitsBeside = !singleLine.contains('\n') &&
            signature.length + 1 + singleLine.length <= MAX_LINE_LENGTH

        if (fitsBeside) {
            builder.appendLine("$signature $singleLine")
        } else {
            builder.appendLine(signature)
            builder.append(indentCode(expression, continuationIndent)).appendLine()
        }
    }

    /**
     * Blank lines are left as they are, so "a\n\nb" with "    " becomes "    a\n\n    b".
     */
    private fun indentCode(expression: String, indent: String): String =
        expression.lineSequence().joinToString("\n") { line ->
            if (line.isBlank()) line else "$indent$line"
        }

    /**
     * The limit counts the signature's leading indentation.
     */
    private const val MAX_LINE_LENGTH = 120
}
