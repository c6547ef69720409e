package com.solmera.cleanandroidskeleton.example

import java.io.File
import java.lang.reflect.ParameterizedType
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for this plugin, since no runnable Gradle is available here: Gradle's own
 * ProjectBuilder builds the root project at PROJECT_DIR, the plugin is applied by its id, each
 * `name=value` is set on the task property of that name (in place of the -P Gradle properties,
 * which ProjectBuilder does not hold), and the task's actions run.
 *
 * Usage: PROJECT_DIR TASK [name=value ...]
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "Usage: PROJECT_DIR TASK [name=value ...]" }
    val values = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=', "") }
    runTask(File(args[0]), args[1], values)
}

fun runTask(projectDir: File, taskName: String, values: Map<String, String> = emptyMap()): Task {
    projectDir.mkdirs()
    val project = ProjectBuilder.builder()
        .withProjectDir(projectDir)
        .withGradleUserHomeDir(File(System.getProperty("java.io.tmpdir"), "clean-skeleton-gradle-user-home"))
        .build()
    project.pluginManager.apply(PLUGIN_ID)
    val task = project.tasks.getByName(taskName)
    values.forEach { (name, value) -> setTaskProperty(task, name, value) }
    task.actions.forEach { it.execute(task) }
    return task
}

const val PLUGIN_ID = "io.github.sarimmehdi.clean-android-skeleton"

@Suppress("UNCHECKED_CAST")
private fun setTaskProperty(task: Task, name: String, value: String) {
    // Gradle's generated subclass drops the generic return type, so it is read from the
    // declaring class.
    val getter = generateSequence<Class<*>>(task.javaClass) { it.superclass }
        .mapNotNull { type -> type.declaredMethods.firstOrNull { it.name == "get" + name.replaceFirstChar(Char::uppercase) } }
        .lastOrNull() ?: error("Task ${task.name} has no property $name.")
    val valueType = (getter.genericReturnType as? ParameterizedType)?.actualTypeArguments?.single() as? Class<*>
    when (val property = getter.invoke(task)) {
        is ListProperty<*> -> (property as ListProperty<String>).set(value.split(',').map(String::trim))
        is Property<*> -> (property as Property<Any>).set(convert(value, valueType ?: String::class.java))
        else -> error("Property $name of task ${task.name} cannot be set from the command line.")
    }
}

private fun convert(value: String, type: Class<*>): Any = when {
    type == Boolean::class.javaObjectType -> value.toBooleanStrict()
    type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
    else -> value
}
