/*
 * Gives the generator one entry point for reading Gradle properties, validating names and types,
 * reading TOML spec files, building KDoc, rendering Kotlin source and writing generated files.
 * Each member forwards its arguments to a support object, and optionalDescription chains two of
 * them. The object keeps no state, so its calls can be made in any order. In tomlj a
 * TomlParseResult is itself a TomlTable, so the result of parseToml can go straight to the table
 * readers such as tableNames, string or tableArray.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.support.FeatureCoordinates
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import com.solmera.cleanandroidskeleton.support.GeneratorFileSupport
import com.solmera.cleanandroidskeleton.support.GeneratorValidation
import com.solmera.cleanandroidskeleton.support.GradlePropertySupport
import com.solmera.cleanandroidskeleton.support.KDocSupport
import com.solmera.cleanandroidskeleton.support.KotlinRenderSupport
import com.solmera.cleanandroidskeleton.support.TomlSupport

import java.nio.file.Path

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable

/**
 * As a Kotlin object it has one shared instance, and internal keeps it visible only inside this
 * module.
 */
internal object GeneratorSupport {
    fun requiredString(
        property: Property<String>,
        propertyName: String,
        usage: String? = null,
    ): String = GradlePropertySupport.requiredString(property, propertyName, usage)

    /**
     * Overloaded by parameter type with the TOML optionalBoolean below: this one reads a Gradle
     * Property and returns a non-null Boolean.
     */
    fun optionalBoolean(property: Property<Boolean>): Boolean = GradlePropertySupport.optionalBoolean(property)

    fun targetRoot(targetRoot: DirectoryProperty): Path = GradlePropertySupport.targetRoot(targetRoot)

    fun validateFeaturePath(value: String): FeatureCoordinates = GeneratorValidation.validateFeaturePath(value)

    /**
     * propertyName defaults to "basePackage", so callers that check another package property pass
     * that property's name here instead.
     */
    fun validateBasePackage(
        value: String,
        propertyName: String = "basePackage",
    ): String = GeneratorValidation.validateBasePackage(value, propertyName)

    fun validateClassName(
        value: String,
        label: String,
    ): String = GeneratorValidation.validateClassName(value, label)

    fun validateName(
        value: String,
        regex: Regex,
        label: String,
        expected: String,
    ): String = GeneratorValidation.validateName(value, regex, label, expected)

    fun validatePropertyName(
        value: String,
        label: String = "property name",
    ): String = GeneratorValidation.validatePropertyName(value, label)

    fun validateEnumValue(value: String): String = GeneratorValidation.validateEnumValue(value)

    fun validateType(
        value: String,
        label: String = "Kotlin type",
    ): String = GeneratorValidation.validateType(value, label)

    fun validateImport(value: String): String = GeneratorValidation.validateImport(value)

    /**
     * Takes the whole list in one call, while validateImport above checks a single import string.
     */
    fun validateImports(values: List<String>): List<String> = GeneratorValidation.validateImports(values)

    fun validateDefaultValue(
        type: String,
        defaultValue: String,
        label: String,
    ) = GeneratorValidation.validateDefaultValue(type, defaultValue, label)

    fun packageDirectory(
        root: Path,
        packageName: String,
    ): Path = GeneratorFileSupport.packageDirectory(root, packageName)

    fun resolveSpecFile(
        root: Path,
        propertyName: String,
        value: String,
    ): Path = GeneratorFileSupport.resolveSpecFile(root, propertyName, value)

    fun requireExistingModule(
        root: Path,
        moduleDirectory: String,
    ) = GeneratorFileSupport.requireExistingModule(root, moduleDirectory)

    fun writeFiles(files: List<GeneratedFile>, overwrite: Boolean) {
        GeneratorFileSupport.writeFiles(files, overwrite)
    }

    fun parseToml(path: Path): TomlParseResult = TomlSupport.parseToml(path)

    fun tableNames(root: TomlTable?, label: String): List<String> = TomlSupport.tableNames(root, label)

    fun string(table: TomlTable, key: String, label: String): String = TomlSupport.string(table, key, label)

    fun optionalString(table: TomlTable, key: String): String? = TomlSupport.optionalString(table, key)

    /**
     * Chains two supports: the optional string under key goes to KDocSupport.description with a
     * dotted label, so label "field" and key "doc" give "field.doc". A null from optionalString is
     * passed on unchanged.
     */
    fun optionalDescription(table: TomlTable, key: String, label: String): String? =
        KDocSupport.description(TomlSupport.optionalString(table, key), "$label.$key")

    /**
     * explicit may be null, and KDocSupport.resolve chooses between it and fallback.
     */
    fun description(explicit: String?, fallback: String): String = KDocSupport.resolve(explicit, fallback)

    fun renderKDoc(description: String, indent: String = ""): String = KDocSupport.render(description, indent)

    fun humanize(identifier: String): String = KDocSupport.humanize(identifier)

    fun code(table: TomlTable, key: String, label: String): String = TomlSupport.code(table, key, label)

    fun optionalCode(table: TomlTable, key: String): String? = TomlSupport.optionalCode(table, key)

    /**
     * Any default for an absent key must come from the caller through defaultValue.
     */
    fun boolean(table: TomlTable, key: String, defaultValue: Boolean): Boolean =
        TomlSupport.boolean(table, key, defaultValue)

    /**
     * Unlike boolean above, this takes no default and returns Boolean?, so the caller handles the
     * absent case.
     */
    fun optionalBoolean(table: TomlTable, key: String): Boolean? = TomlSupport.optionalBoolean(table, key)

    fun positiveInt(table: TomlTable, key: String, label: String): Int = TomlSupport.positiveInt(table, key, label)

    /**
     * required defaults to false, and the flag is passed to TomlSupport.stringArray unchanged.
     */
    fun stringArray(
        table: TomlTable,
        key: String,
        label: String,
        required: Boolean = false,
    ): List<String> = TomlSupport.stringArray(table, key, label, required)

    fun tableArray(table: TomlTable, key: String): List<TomlTable> = TomlSupport.tableArray(table, key)

    fun assertUnique(values: List<String>, label: String) = TomlSupport.assertUnique(values, label)

    /**
     * renderKotlinFile and renderKotlinPoetFile take the same packageName, imports and body and
     * differ only in which KotlinRenderSupport function they call. imports defaults to an empty
     * list.
     */
    fun renderKotlinFile(
        packageName: String,
        imports: List<String> = emptyList(),
        body: String,
    ): String = KotlinRenderSupport.renderKotlinFile(packageName, imports, body)

    fun renderKotlinPoetFile(
        packageName: String,
        imports: List<String> = emptyList(),
        body: String,
    ): String = KotlinRenderSupport.renderKotlinPoetFile(packageName, imports, body)
}
