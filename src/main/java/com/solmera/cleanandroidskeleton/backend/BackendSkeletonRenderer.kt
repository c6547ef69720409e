/*
 * Generates the text of a multi-module Gradle Kotlin backend, for either Spring or Ktor, as an
 * in-memory list of GeneratedTextFile values; nothing is written to disk here. render resolves
 * each relative path against the target root and fills it from a private template builder.
 * Raw-string builders are interpolated with the base package or service name, while buildString
 * builders add framework-specific lines conditionally. The templates refer to one another by name:
 * plugin ids must match convention file names, the main class must match the server source file
 * name, and build-logic loads the version catalog by a fixed relative path. plan summarises a
 * rendered list and a caller-supplied collision list for a dry run.
 */
package com.solmera.cleanandroidskeleton.backend

import com.solmera.cleanandroidskeleton.core.GeneratedTextFile
import java.nio.file.Path

internal object BackendSkeletonRenderer {
    /**
     * The returned list keeps the order of the add calls below. Spring yields 24 files and Ktor
     * 22, because the HTTP adapter and application.yaml are added only for Spring.
     */
    fun render(root: Path, basePackage: String, serviceName: String, framework: BackendFramework): List<GeneratedTextFile> {
        val files = mutableListOf<GeneratedTextFile>()
        // Turns the dotted package into source-directory segments, e.g. "com.example.app" becomes
        // "com/example/app".
        val packagePath = basePackage.replace('.', '/')
        // Collapses every run of characters outside a-z and 0-9 into one hyphen, then strips
        // hyphens from both ends. For example, "Order Service!" becomes "order service!", then
        // "order-service-", then "order-service". Only the Spring runtime config uses it.
        val serviceSlug = serviceName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

        // trimIndent drops the leading and trailing blank lines of the raw-string templates and
        // their common indentation. Appending "\n" then gives every file exactly one final
        // newline, including buildString output and the .gitignore text, whose own trailing
        // newline trimIndent removes.
        fun add(path: String, content: String) = files.add(GeneratedTextFile(root.resolve(path), content.trimIndent() + "\n"))

        add("settings.gradle.kts", settings(serviceName))
        add("build.gradle.kts", rootBuild(framework))
        // build-logic reads this catalog through "../gradle/libs.versions.toml", so moving it
        // breaks the convention plugins' access to libs.
        add("gradle/libs.versions.toml", versionCatalog(framework))
        add("gradle.properties", "org.gradle.configuration-cache=true\norg.gradle.caching=true")
        add(".gitignore", ".gradle/\n**/build/\n.idea/\n*.iml\n")

        add("build-logic/settings.gradle.kts", BUILD_LOGIC_SETTINGS)
        add("build-logic/build.gradle.kts", buildLogicBuild(framework))
        // Gradle derives a precompiled script plugin's id from its file name without
        // ".gradle.kts". This file therefore becomes the "company.kotlin-library" plugin that the
        // module builds apply.
        add("build-logic/src/main/kotlin/company.kotlin-library.gradle.kts", KOTLIN_LIBRARY_CONVENTION)
        // conventionFile must yield the name whose derived id serverBuild applies,
        // "company.spring-service" or "company.ktor-service".
        add("build-logic/src/main/kotlin/${conventionFile(framework)}",
            serviceConvention(framework))

        add("domain/build.gradle.kts", moduleBuild("company.kotlin-library"))
        add("application/build.gradle.kts", APPLICATION_BUILD)
        add("persistence/build.gradle.kts", PERSISTENCE_BUILD)
        add("server/build.gradle.kts", serverBuild(framework, basePackage))
        add("archtest/build.gradle.kts", architectureBuild(framework))

        add("domain/src/main/kotlin/$packagePath/checklist/domain/Checklist.kt", domainSource(basePackage))
        add("application/src/main/kotlin/$packagePath/checklist/application/CompleteChecklist.kt", applicationSource(basePackage))
        add("persistence/src/main/kotlin/$packagePath/checklist/persistence/InMemoryChecklistStore.kt", persistenceSource(basePackage))
        add("persistence/src/test/kotlin/$packagePath/checklist/persistence/ChecklistStoreContractTest.kt", persistenceContract(basePackage))

        // The file name BackendApplication.kt makes Kotlin compile the top-level main into
        // BackendApplicationKt, which is the mainClass serverBuild sets.
        add("server/src/main/kotlin/$packagePath/BackendApplication.kt", serverSource(framework, basePackage))
        if (framework == BackendFramework.SPRING) add("server/src/main/kotlin/$packagePath/checklist/ChecklistHttpAdapter.kt", springChecklistAdapter(basePackage))
        add("server/src/test/kotlin/$packagePath/BackendApplicationTest.kt", serverTest(framework, basePackage))
        if (framework == BackendFramework.SPRING) add("server/src/main/resources/application.yaml", springRuntimeConfig(serviceSlug))

        add("archtest/src/test/kotlin/$packagePath/ArchitectureTest.kt", architectureTest(framework, basePackage))
        add("README.md", readme(serviceName, framework))
        return files
    }

    /**
     * Only the size of files is reported. Each collision is printed relative to root, so its path
     * must sit under root for relativize to produce a short form.
     */
    fun plan(root: Path, files: List<GeneratedTextFile>, collisions: List<GeneratedTextFile>): String =
        buildString {
            appendLine("Kotlin backend skeleton dry run")
            appendLine("Target: ${root.toAbsolutePath()}")
            appendLine("Files: ${files.size}")
            appendLine("Blocking collisions: ${collisions.size}")
            collisions.forEach { appendLine("- ${root.relativize(it.path)}") }
        }

    /**
     * Including build-logic under pluginManagement is what lets module builds apply the convention
     * plugins by id. FAIL_ON_PROJECT_REPOS makes any module that declares its own repositories
     * fail the build.
     */
    private fun settings(serviceName: String) = """
        pluginManagement {
            includeBuild("build-logic")
            repositories { gradlePluginPortal(); mavenCentral() }
        }
        dependencyResolutionManagement {
            repositoriesMode.set(RepositoriesMode.FAIL_ON_PROJECT_REPOS)
            repositories { mavenCentral() }
        }
        rootProject.name = "${serviceName.lowercase().replace(' ', '-')}"
        include(":domain", ":application", ":persistence", ":server", ":archtest")
        """

    /**
     * Declaring the plugins with apply false resolves them once at the root without applying them
     * to the root project itself.
     */
    private fun rootBuild(framework: BackendFramework) = buildString {
        appendLine("plugins {")
        appendLine("    alias(libs.plugins.kotlin.jvm) apply false")
        if (framework == BackendFramework.SPRING) {
            appendLine("    alias(libs.plugins.kotlin.spring) apply false")
            appendLine("    alias(libs.plugins.spring.boot) apply false")
        }
        appendLine("}")
    }

    /**
     * Entries without a version, such as the Spring starters and the Prometheus registry, rely on
     * the spring-bom platform that the Spring server build imports. The Ktor catalog therefore
     * pins every module itself, logback inline.
     */
    private fun versionCatalog(framework: BackendFramework) = when (framework) {
        BackendFramework.SPRING -> """
                [versions]
                kotlin = "2.4.10"
                spring-boot = "4.1.0"
                spring-modulith = "2.1.0"
                archunit = "1.4.2"
                coroutines = "1.10.2"

                [libraries]
                spring-bom = { module = "org.springframework.boot:spring-boot-dependencies", version.ref = "spring-boot" }
                spring-web = { module = "org.springframework.boot:spring-boot-starter-web" }
                spring-actuator = { module = "org.springframework.boot:spring-boot-starter-actuator" }
                spring-test = { module = "org.springframework.boot:spring-boot-starter-test" }
                spring-modulith-core = { module = "org.springframework.modulith:spring-modulith-core", version.ref = "spring-modulith" }
                archunit-junit5 = { module = "com.tngtech.archunit:archunit-junit5", version.ref = "archunit" }
                coroutines-test = { module = "org.jetbrains.kotlinx:kotlinx-coroutines-test", version.ref = "coroutines" }
                coroutines-reactor = { module = "org.jetbrains.kotlinx:kotlinx-coroutines-reactor", version.ref = "coroutines" }
                micrometer-prometheus = { module = "io.micrometer:micrometer-registry-prometheus" }

                [plugins]
                kotlin-jvm = { id = "org.jetbrains.kotlin.jvm", version.ref = "kotlin" }
                kotlin-spring = { id = "org.jetbrains.kotlin.plugin.spring", version.ref = "kotlin" }
                spring-boot = { id = "org.springframework.boot", version.ref = "spring-boot" }
                """
        BackendFramework.KTOR -> """
                [versions]
                kotlin = "2.4.10"
                ktor = "3.5.1"
                archunit = "1.4.2"
                micrometer = "1.16.3"
                coroutines = "1.10.2"

                [libraries]
                ktor-netty = { module = "io.ktor:ktor-server-netty", version.ref = "ktor" }
                ktor-content-negotiation = { module = "io.ktor:ktor-server-content-negotiation", version.ref = "ktor" }
                ktor-call-logging = { module = "io.ktor:ktor-server-call-logging", version.ref = "ktor" }
                ktor-metrics = { module = "io.ktor:ktor-server-metrics-micrometer", version.ref = "ktor" }
                ktor-test-host = { module = "io.ktor:ktor-server-test-host", version.ref = "ktor" }
                micrometer-core = { module = "io.micrometer:micrometer-core", version.ref = "micrometer" }
                logback = { module = "ch.qos.logback:logback-classic", version = "1.5.32" }
                archunit-junit5 = { module = "com.tngtech.archunit:archunit-junit5", version.ref = "archunit" }
                coroutines-test = { module = "org.jetbrains.kotlinx:kotlinx-coroutines-test", version.ref = "coroutines" }

                [plugins]
                kotlin-jvm = { id = "org.jetbrains.kotlin.jvm", version.ref = "kotlin" }
                """
    }

    /**
     * The plugin artifact versions here repeat the catalog's kotlin and spring-boot values.
     * Changing one side alone leaves build-logic and the catalog on different versions.
     */
    private fun buildLogicBuild(framework: BackendFramework) = buildString {
        appendLine("plugins { `kotlin-dsl` }")
        appendLine("dependencies {")
        appendLine("    implementation(\"org.jetbrains.kotlin:kotlin-gradle-plugin:2.4.10\")")
        if (framework == BackendFramework.SPRING) {
            appendLine("    implementation(\"org.jetbrains.kotlin:kotlin-allopen:2.4.10\")")
            appendLine("    implementation(\"org.springframework.boot:spring-boot-gradle-plugin:4.1.0\")")
        }
        appendLine("}")
    }

    /**
     * Both variants build on the shared library convention and add the application plugin, which
     * the server build relies on for its mainClass setting.
     */
    private fun serviceConvention(framework: BackendFramework) = when (framework) {
        BackendFramework.SPRING -> """
                plugins {
                    id("company.kotlin-library")
                    id("org.jetbrains.kotlin.plugin.spring")
                    id("org.springframework.boot")
                    application
                }
                """
        BackendFramework.KTOR -> """
                plugins {
                    id("company.kotlin-library")
                    application
                }
                """
    }

    /**
     * Used only for domain, which gets no project dependencies and so stays at the bottom of the
     * module graph.
     */
    private fun moduleBuild(pluginId: String) = "plugins { id(\"$pluginId\") }"

    private const val APPLICATION_BUILD = """
        plugins { id("company.kotlin-library") }
        dependencies { implementation(project(":domain")) }
        """

    /**
     * coroutines-test is needed because the contract test runs the suspend store calls inside
     * runTest.
     */
    private const val PERSISTENCE_BUILD = """
        plugins { id("company.kotlin-library") }
        dependencies {
            implementation(project(":domain"))
            testImplementation(libs.coroutines.test)
        }
        """

    private fun serverBuild(framework: BackendFramework, basePackage: String) = when (framework) {
        // The Spring starters and the Prometheus registry carry no version in the catalog; the
        // imported spring-bom platform supplies them. coroutines-reactor lets Spring MVC call
        // the suspend controller.
        BackendFramework.SPRING -> """
                plugins { id("company.spring-service") }
                dependencies {
                    implementation(platform(libs.spring.bom))
                    implementation(project(":domain"))
                    implementation(project(":application"))
                    implementation(project(":persistence"))
                    implementation(libs.spring.web)
                    implementation(libs.spring.actuator)
                    implementation(libs.coroutines.reactor)
                    runtimeOnly(libs.micrometer.prometheus)
                    testImplementation(libs.spring.test)
                }
                application { mainClass.set("$basePackage.BackendApplicationKt") }
                """
        // Micrometer core is declared directly here because the Ktor metrics plugin is given a
        // SimpleMeterRegistry in the server source.
        BackendFramework.KTOR -> """
                plugins { id("company.ktor-service") }
                dependencies {
                    implementation(project(":domain"))
                    implementation(project(":application"))
                    implementation(project(":persistence"))
                    implementation(libs.ktor.netty)
                    implementation(libs.ktor.content.negotiation)
                    implementation(libs.ktor.call.logging)
                    implementation(libs.ktor.metrics)
                    implementation(libs.micrometer.core)
                    runtimeOnly(libs.logback)
                    testImplementation(libs.ktor.test.host)
                }
                application { mainClass.set("$basePackage.BackendApplicationKt") }
                """
    }

    /**
     * archtest depends on server only for tests, putting the compiled classes of all modules on
     * its test classpath for ArchUnit to import. Spring Modulith is added exactly when
     * architectureTest emits the ApplicationModules import and test.
     */
    private fun architectureBuild(framework: BackendFramework) = buildString {
        appendLine("plugins { id(\"company.kotlin-library\") }")
        appendLine("dependencies {")
        appendLine("    testImplementation(project(\":server\"))")
        appendLine("    testImplementation(libs.archunit.junit5)")
        if (framework == BackendFramework.SPRING) appendLine("    testImplementation(libs.spring.modulith.core)")
        appendLine("}")
    }

    /**
     * The domain holds the model and the ChecklistStore port and imports nothing beyond java.util.
     * This is what the architecture test's "domain" rule checks.
     */
    private fun domainSource(basePackage: String) = """
        package $basePackage.checklist.domain

        import java.util.UUID

        @JvmInline value class ChecklistId(val value: UUID)
        data class Checklist(val id: ChecklistId, val completed: Boolean = false) {
            fun complete(): Checklist = copy(completed = true)
        }
        interface ChecklistStore {
            suspend fun find(id: ChecklistId): Checklist?
            suspend fun save(checklist: Checklist)
        }
        """

    /**
     * invoke loads, marks complete and saves. A missing id makes requireNotNull throw
     * IllegalArgumentException with "Checklist not found", and nothing is saved.
     */
    private fun applicationSource(basePackage: String) = """
        package $basePackage.checklist.application

        import $basePackage.checklist.domain.ChecklistId
        import $basePackage.checklist.domain.ChecklistStore

        class CompleteChecklist(private val store: ChecklistStore) {
            suspend operator fun invoke(id: ChecklistId) {
                val checklist = requireNotNull(store.find(id)) { "Checklist not found" }
                store.save(checklist.complete())
            }
        }
        """

    /**
     * save overwrites any entry with the same id, so saving a completed copy replaces the earlier
     * state. Contents live only as long as the store instance.
     */
    private fun persistenceSource(basePackage: String) = """
        package $basePackage.checklist.persistence

        import $basePackage.checklist.domain.Checklist
        import $basePackage.checklist.domain.ChecklistId
        import $basePackage.checklist.domain.ChecklistStore
        import java.util.concurrent.ConcurrentHashMap

        class InMemoryChecklistStore : ChecklistStore {
            private val entries = ConcurrentHashMap<ChecklistId, Checklist>()
            override suspend fun find(id: ChecklistId): Checklist? = entries[id]
            override suspend fun save(checklist: Checklist) { entries[checklist.id] = checklist }
        }
        """

    /**
     * It round-trips a freshly generated id through save and find, relying on Checklist and
     * ChecklistId equality by value.
     */
    private fun persistenceContract(basePackage: String) = """
        package $basePackage.checklist.persistence

        import $basePackage.checklist.domain.Checklist
        import $basePackage.checklist.domain.ChecklistId
        import java.util.UUID
        import kotlin.test.Test
        import kotlin.test.assertEquals
        import kotlinx.coroutines.test.runTest

        class ChecklistStoreContractTest {
            @Test fun `saved checklist can be loaded`() = runTest {
                val store = InMemoryChecklistStore()
                val expected = Checklist(ChecklistId(UUID.randomUUID()))
                store.save(expected)
                assertEquals(expected, store.find(expected.id))
            }
        }
        """

    private fun serverSource(framework: BackendFramework, basePackage: String) = when (framework) {
        BackendFramework.SPRING -> springServerSource(basePackage)
        BackendFramework.KTOR -> ktorServerSource(basePackage)
    }

    private fun springServerSource(basePackage: String) = """
        package $basePackage

        import org.springframework.boot.autoconfigure.SpringBootApplication
        import org.springframework.boot.runApplication

        @SpringBootApplication class BackendApplication
        fun main(args: Array<String>) { runApplication<BackendApplication>(*args) }
        """

    /**
     * The configuration binds the in-memory store to the ChecklistStore port and builds the use
     * case from it. The controller maps a successful POST to 204 No Content, and Spring converts
     * the path segment to UUID.
     */
    private fun springChecklistAdapter(basePackage: String) = """
        package $basePackage.checklist

        import $basePackage.checklist.application.CompleteChecklist
        import $basePackage.checklist.domain.ChecklistId
        import $basePackage.checklist.domain.ChecklistStore
        import $basePackage.checklist.persistence.InMemoryChecklistStore
        import java.util.UUID
        import org.springframework.context.annotation.Bean
        import org.springframework.context.annotation.Configuration
        import org.springframework.http.HttpStatus
        import org.springframework.web.bind.annotation.PathVariable
        import org.springframework.web.bind.annotation.PostMapping
        import org.springframework.web.bind.annotation.ResponseStatus
        import org.springframework.web.bind.annotation.RestController

        @Configuration class ChecklistConfiguration {
            @Bean fun checklistStore(): ChecklistStore = InMemoryChecklistStore()
            @Bean fun completeChecklist(store: ChecklistStore) = CompleteChecklist(store)
        }

        @RestController class ChecklistController(private val complete: CompleteChecklist) {
            @PostMapping("/checklists/{id}/complete")
            @ResponseStatus(HttpStatus.NO_CONTENT)
            suspend fun complete(@PathVariable id: UUID) { complete(ChecklistId(id)) }
        }
        """

    /**
     * The PORT environment variable selects the port; an unset or non-numeric value such as "abc"
     * falls back to 8080. The module extension holds all wiring, so main and the generated test
     * install the same routes and plugins.
     */
    private fun ktorServerSource(basePackage: String) = """
        package $basePackage

        import $basePackage.checklist.application.CompleteChecklist
        import $basePackage.checklist.domain.ChecklistId
        import $basePackage.checklist.persistence.InMemoryChecklistStore
        import io.ktor.http.HttpStatusCode
        import io.ktor.server.application.Application
        import io.ktor.server.application.call
        import io.ktor.server.application.install
        import io.ktor.server.engine.embeddedServer
        import io.ktor.server.metrics.micrometer.MicrometerMetrics
        import io.ktor.server.netty.Netty
        import io.ktor.server.plugins.calllogging.CallLogging
        import io.ktor.server.response.respond
        import io.ktor.server.response.respondText
        import io.ktor.server.routing.get
        import io.ktor.server.routing.post
        import io.ktor.server.routing.routing
        import io.micrometer.core.instrument.simple.SimpleMeterRegistry
        import java.util.UUID

        fun main() {
            val port = System.getenv("PORT")?.toIntOrNull() ?: 8080
            embeddedServer(Netty, host = "0.0.0.0", port = port, module = Application::module).start(wait = true)
        }
        fun Application.module() {
            val complete = CompleteChecklist(InMemoryChecklistStore())
            install(CallLogging)
            install(MicrometerMetrics) { registry = SimpleMeterRegistry() }
            routing {
                get("/health") { call.respondText("UP") }
                post("/checklists/{id}/complete") {
                    complete(ChecklistId(UUID.fromString(call.parameters["id"])))
                    call.respond(HttpStatusCode.NoContent)
                }
            }
        }
        """

    private fun serverTest(framework: BackendFramework, basePackage: String) = when (framework) {
        BackendFramework.SPRING -> """
                package $basePackage

                import kotlin.test.Test
                import org.springframework.boot.test.context.SpringBootTest

                @SpringBootTest
                class BackendApplicationTest {
                    @Test fun `application composition root starts`() = Unit
                }
                """
        BackendFramework.KTOR -> """
                package $basePackage

                import io.ktor.client.request.get
                import io.ktor.client.statement.bodyAsText
                import io.ktor.http.HttpStatusCode
                import io.ktor.server.testing.testApplication
                import kotlin.test.Test
                import kotlin.test.assertEquals

                class BackendApplicationTest {
                    @Test fun `health endpoint reports readiness`() = testApplication {
                        application { module() }
                        val response = client.get("/health")
                        assertEquals(HttpStatusCode.OK, response.status)
                        assertEquals("UP", response.bodyAsText())
                    }
                }
                """
    }

    /**
     * This exposes the actuator health, info, metrics and prometheus endpoints over the web, and
     * enables the health probes.
     */
    private fun springRuntimeConfig(serviceSlug: String) = """
        spring:
          application:
            name: $serviceSlug
        management:
          endpoints:
            web:
              exposure:
                include: health,info,metrics,prometheus
          endpoint:
            health:
              probes:
                enabled: true
        """

    /**
     * The first rule fails if any class in a package containing "domain" depends on Spring or Ktor
     * classes. The classes checked are those imported from the base package.
     */
    private fun architectureTest(framework: BackendFramework, basePackage: String) = buildString {
        appendLine("package $basePackage")
        appendLine()
        appendLine("import com.tngtech.archunit.core.importer.ClassFileImporter")
        appendLine("import com.tngtech.archunit.lang.syntax.ArchRuleDefinition.noClasses")
        appendLine("import kotlin.test.Test")
        if (framework == BackendFramework.SPRING) {
            appendLine("import org.springframework.modulith.core.ApplicationModules")
        }
        appendLine()
        appendLine("class ArchitectureTest {")
        appendLine("    @Test fun `domain remains framework independent`() {")
        appendLine("        noClasses().that().resideInAPackage(\"..domain..\")")
        appendLine("            .should().dependOnClassesThat().resideInAnyPackage(\"org.springframework..\", \"io.ktor..\")")
        appendLine("            .check(ClassFileImporter().importPackages(\"$basePackage\"))")
        appendLine("    }")
        if (framework == BackendFramework.SPRING) {
            appendLine("    @Test fun `spring modules obey declared boundaries`() {")
            appendLine("        ApplicationModules.of(BackendApplication::class.java).verify()")
            appendLine("    }")
        }
        appendLine("}")
    }

    /**
     * framework.name.lowercase() gives "spring" or "ktor" in the heading line.
     */
    private fun readme(serviceName: String, framework: BackendFramework) = """
        # $serviceName

        Generated ${framework.name.lowercase()} clean-architecture foundation.

        Modules:
        - `domain`: framework-independent model and outbound ports.
        - `application`: use cases.
        - `persistence`: outbound adapters and reusable contract tests.
        - `server`: HTTP adapter, composition root and operational endpoints.
        - `archtest`: dependency-policy verification.

        Before production, replace the in-memory adapter with PostgreSQL plus migrations and
        Testcontainers, configure authentication and secrets, define an OpenAPI contract, add
        deployment manifests, and choose concrete metrics/tracing exporters.
        """

    /**
     * These names must stay in step with the ids in serverBuild's plugins blocks.
     */
    private fun conventionFile(framework: BackendFramework): String = when (framework) {
        BackendFramework.SPRING -> "company.spring-service.gradle.kts"
        BackendFramework.KTOR -> "company.ktor-service.gradle.kts"
    }

    /**
     * The libs catalog is created here from the root project's file so that the convention scripts
     * can share its definitions.
     */
    private const val BUILD_LOGIC_SETTINGS = """
        pluginManagement { repositories { gradlePluginPortal(); mavenCentral() } }
        dependencyResolutionManagement {
            repositories { gradlePluginPortal(); mavenCentral() }
            versionCatalogs { create("libs") { from(files("../gradle/libs.versions.toml")) } }
        }
        rootProject.name = "build-logic"
        """

    /**
     * kotlin("jvm") needs no version because build-logic already depends on kotlin-gradle-plugin.
     * useJUnitPlatform is required for the test-junit5 tests to run.
     */
    private const val KOTLIN_LIBRARY_CONVENTION = """
        plugins { kotlin("jvm") }
        kotlin { jvmToolchain(21) }
        tasks.withType<Test>().configureEach { useJUnitPlatform() }
        dependencies { testImplementation(kotlin("test-junit5")) }
        """
}
