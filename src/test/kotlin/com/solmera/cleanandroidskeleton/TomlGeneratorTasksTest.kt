/*
 * Generates a catalog feature with the default layers, plus an empty ui module, in a temporary
 * project. Each TOML-driven generator then runs on the example specs from the working directory's
 * example folder or on small inline specs, and one telling line of each written file is checked.
 * Later cases cover previews of components written earlier or having no state, a missing required
 * key, the overwrite guard, missing modules or spec files, and entries that reference each other
 * wrongly. Error cases compare the exact exception message.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.example.runTask
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.gradle.api.GradleException
import org.junit.jupiter.api.io.TempDir

/** Runs the seven TOML tasks on the example specs, as the README does, in a generated feature. */
class TomlGeneratorTasksTest {
    @TempDir
    lateinit var root: File

    /**
     * These two keys locate the module folders: catalog with the base package gives
     * catalog/<layer>/src/main/java/com/acme/catalog/<layer>.
     */
    private val feature = mapOf("featurePath" to "catalog", "basePackage" to "com.acme")

    private fun withFeatureModules(): File {
        root.resolve("settings.gradle.kts").writeText("rootProject.name = \"demo\"\n")
        // No layers value is given, so the task's default layer set applies; the generators below
        // fail when their target module directory is missing.
        runTask(root, "generateFeatureModule", feature)
        // The ui module is not part of the feature, so generateUiComponents gets its own existing
        // folder with a build file.
        root.resolve("ui").mkdirs()
        root.resolve("ui/build.gradle.kts").writeText("")
        return root
    }

    /**
     * This path resolves against the working directory, so these tests must run from the folder
     * that holds example.
     */
    private fun example(name: String) = File("example/$name").absolutePath

    /**
     * Each call writes to the same spec.toml, replacing any earlier spec, and returns its absolute
     * path.
     */
    private fun spec(toml: String) = root.resolve("spec.toml").apply { writeText(toml) }.absolutePath

    private fun read(path: String) = root.resolve(path).readText()

    /**
     * Returns the message for exact comparison; the test fails if the task does not throw
     * GradleException.
     */
    private fun failure(task: String, values: Map<String, String>) =
        assertFailsWith<GradleException> { runTask(root, task, values) }.message!!

    @Test
    fun `generateDomainCode writes models, repositories and use cases with their defaults`() {
        withFeatureModules()
        // The model's default category and the use case's repository parameter both come from the
        // example domain spec.
        runTask(root, "generateDomainCode", feature + ("domainSpec" to example("domain.toml")))

        val domain = "catalog/domain/src/main/java/com/acme/catalog/domain"
        assertContains(read("$domain/model/Product.kt"), "val category: ProductCategory = ProductCategory.GENERAL,")
        assertContains(read("$domain/model/ProductCategory.kt"), "enum class ProductCategory")
        assertContains(read("$domain/repository/ProductRepository.kt"), "suspend fun product(id: Long): Product?")
        assertContains(read("$domain/usecase/ToggleFavoriteUseCase.kt"), "private val favorites: FavoritesRepository,")
    }

    @Test
    fun `generateDataCode writes entities, DAOs, databases, serializers and repositories`() {
        withFeatureModules()
        // One data spec yields Room entities, DAO queries, a database with its version, a JSON
        // file serializer, and repository implementations of the domain interfaces.
        runTask(root, "generateDataCode", feature + ("dataSpec" to example("data.toml")))

        val data = "catalog/data/src/main/java/com/acme/catalog/data"
        assertContains(read("$data/entity/ProductEntity.kt"), "@Entity(tableName = \"products\")")
        assertContains(read("$data/dao/ProductDao.kt"), "@Query(\"SELECT * FROM products WHERE id = :id\")")
        assertContains(read("$data/database/FavoritesDatabase.kt"), "version = 2")
        assertContains(read("$data/serializer/RecentSearchesSerializer.kt"), "const val FILE_NAME = \"recent_searches.json\"")
        assertContains(read("$data/repository/ProductRepositoryImpl.kt"), ") : ProductRepository {")
    }

    @Test
    fun `generatePresentationCode writes screens, state, events, view models, components and previews`() {
        withFeatureModules()
        // A single presentation spec drives the screen, its state and events, the view model,
        // components and previews.
        runTask(root, "generatePresentationCode", feature + ("presentationSpec" to example("presentation.toml")))

        val main = "catalog/presentation/src/main/java/com/acme/catalog/presentation"
        assertContains(read("$main/CatalogScreen.kt"), "state: CatalogScreenState,")
        assertContains(read("$main/CatalogScreenState.kt"), "val isLoading: Boolean = true,")
        assertContains(read("$main/CatalogScreenViewModel.kt"), "private val useCases: CatalogScreenUseCase,")
        assertContains(read("$main/component/ProductRowComponent.kt"), "internal data class ProductRowComponentState(")
        // Previews go to the debug source set, not main, so they are left out of release builds.
        assertContains(
            read("catalog/presentation/src/debug/java/com/acme/catalog/presentation/CatalogScreenPreview.kt"),
            "CatalogScreenState(isLoading = false),",
        )
    }

    @Test
    fun `generateDiCode writes Koin modules and navigation`() {
        withFeatureModules()
        // Koin modules land in the di module; the data module binds the repository implementation
        // to the DAO of the database singleton.
        runTask(root, "generateDiCode", feature + ("diSpec" to example("di.toml")))

        val di = "catalog/di/src/main/java/com/acme/catalog/di"
        assertContains(read("$di/CatalogModule.kt"), "navigation<CatalogRoute> {")
        assertContains(read("$di/CatalogDataModule.kt"), "single<ProductRepository> { ProductRepositoryImpl(get<CatalogDatabase>().dao()) }")
    }

    @Test
    fun `generateScreenshotCode writes screenshot tests`() {
        withFeatureModules()
        // Each screen gets its own test class, using device configs taken from the spec.
        runTask(root, "generateScreenshotCode", feature + ("screenshotSpec" to example("screenshot.toml")))

        val tests = "catalog/screenshot/src/test/java/com/acme/catalog/screenshot"
        assertContains(read("$tests/CatalogScreenshotTest.kt"), "data class CatalogScreenshotCase(")
        assertContains(read("$tests/ProductDetailScreenshotTest.kt"), "DeviceConfig.PIXEL_5")
    }

    @Test
    fun `generateUiComponents writes components and previews`() {
        withFeatureModules()
        // No featurePath is given because ui components go to the shared ui module under the base
        // package's ui.component.
        runTask(root, "generateUiComponents", mapOf("basePackage" to "com.acme", "uiSpec" to example("ui.toml")))

        assertContains(read("ui/src/main/java/com/acme/ui/component/ProductCardComponent.kt"), "data class ProductCardComponentState(")
        assertContains(read("ui/src/debug/java/com/acme/ui/component/SectionHeaderComponentPreview.kt"), "import com.acme.ui.theme.AppTheme")
    }

    @Test
    fun `generateFeatureContractTests writes one suite per layer`() {
        withFeatureModules()
        // Domain and di contracts are unit tests, while the Room DAO contract goes to androidTest
        // and runs with the Android JUnit runner.
        runTask(root, "generateFeatureContractTests", feature + ("contractTestSpec" to example("contract-tests.toml")))

        assertContains(read("catalog/domain/src/test/java/com/acme/catalog/domain/contract/ToggleFavoriteUseCaseContract.kt"), "// When")
        assertContains(read("catalog/data/src/androidTest/java/com/acme/catalog/data/contract/room/ProductDaoContract.kt"), "@RunWith(AndroidJUnit4::class)")
        assertContains(read("catalog/di/src/test/java/com/acme/catalog/di/contract/CatalogModuleContract.kt"), "abstract class CatalogModuleContract : org.koin.test.KoinTest {")
    }

    @Test
    fun `a ui preview may name a component already written to the base package`() {
        withFeatureModules()
        // The first run writes only the component; the second spec has only a preview, so the
        // component must be found among files already written.
        runTask(root, "generateUiComponents", mapOf("basePackage" to "com.acme", "uiSpec" to spec("[ui.component.ProfileCardComponent]\n")))
        val previewOnly = spec("[ui.preview.ProfileCardComponent]\nthemeImport = \"com.acme.ui.theme.AppTheme\"\nthemeComposable = \"AppTheme\"\n")

        runTask(root, "generateUiComponents", mapOf("basePackage" to "com.acme", "uiSpec" to previewOnly))

        // With no state to pass, the preview gets only a placeholder comment instead of a call.
        assertContains(read("ui/src/debug/java/com/acme/ui/component/ProfileCardComponentPreview.kt"), "// Add a representative call to ProfileCardComponent here.")
    }

    @Test
    fun `a preview without a state leaves a stateful component uncalled`() {
        withFeatureModules()
        // The component takes a state type, but the preview supplies no state value, so no call is
        // generated.
        val component = "[ui.component.ProfileCardComponent]\nstateType = \"ProfileCardComponentState\"\nincludeState = true\n"
        val preview = "[ui.preview.ProfileCardComponent]\nthemeImport = \"com.acme.ui.theme.AppTheme\"\nthemeComposable = \"AppTheme\"\n"

        runTask(root, "generateUiComponents", mapOf("basePackage" to "com.acme", "uiSpec" to spec(component + preview)))

        val written = read("ui/src/debug/java/com/acme/ui/component/ProfileCardComponentPreview.kt")
        assertEquals(false, written.contains("state = state"))
        assertContains(written, "// Add a representative call to ProfileCardComponent here.")
    }

    @Test
    fun `a missing required key is named`() {
        withFeatureModules()
        // kind is absent from the model table, and the message gives the full dotted key.
        val message = failure("generateDomainCode", feature + ("domainSpec" to spec("[domain.model.Product]\nproperties = []\n")))

        assertEquals("Missing required TOML value domain.model.Product.kind.", message)
    }

    @Test
    fun `a rerun refuses without the overwrite flag and replaces with it`() {
        withFeatureModules()
        val values = feature + ("screenshotSpec" to example("screenshot.toml"))
        runTask(root, "generateScreenshotCode", values)
        val test = root.resolve("catalog/screenshot/src/test/java/com/acme/catalog/screenshot/CatalogScreenshotTest.kt")
        // Replacing the content stands for a hand edit, which the next run must refuse to touch.
        test.writeText("edited")

        assertContains(failure("generateScreenshotCode", values), "Enable the task-specific overwrite property")
        assertEquals("edited", test.readText())

        // Each generator has its own overwrite property; this one is overwriteScreenshotCode.
        runTask(root, "generateScreenshotCode", values + ("overwriteScreenshotCode" to "true"))
        assertContains(test.readText(), "class CatalogScreenshotTest(")
    }

    @Test
    fun `a missing module or spec file fails before anything is written`() {
        // Settings exists but no feature modules do, so the module check fails first.
        root.resolve("settings.gradle.kts").writeText("")
        assertContains(failure("generateDomainCode", feature + ("domainSpec" to example("domain.toml"))), "Required Gradle module directory does not exist")
        withFeatureModules()
        // The modules now exist, but the relative spec path points at no file.
        assertContains(failure("generateDataCode", feature + ("dataSpec" to "missing.toml")), "dataSpec points to a file that does not exist")
        // Feature module generation writes .kts build files and no .kt files, so any .kt file here
        // would come from one of the failed runs.
        assertFalse(root.walk().any { it.extension == "kt" })
    }

    @Test
    fun `entries that do not tie together are refused`() {
        withFeatureModules()
        // The view model names a use cases type that no entry in this spec defines.
        val unknownUseCases = """
            [presentation.screenState.CatalogScreenState]
            properties = [{ name = "title", type = "String", defaultValue = "\"\"" }]
            [presentation.events.CatalogScreenToViewModelEvents]
            entries = [{ name = "Retry", kind = "data_object" }]
            [presentation.viewmodel.CatalogScreenViewModel]
            stateType = "CatalogScreenState"
            eventType = "CatalogScreenToViewModelEvents"
            useCasesType = "MissingScreenUseCase"
            savedStateKey = "k"
            initialState = "CatalogScreenState()"
            resetRoute = "CatalogRoute"
            retryEvent = "Retry"
            errorMessageResource = "R.string.retry"
        """.trimIndent()
        assertEquals(
            "ViewModel CatalogScreenViewModel references unknown useCasesType 'MissingScreenUseCase'.",
            failure("generatePresentationCode", feature + ("presentationSpec" to spec(unknownUseCases))),
        )

        // The database lists an entity that no table entry defines; a DAO entry alone does not
        // satisfy it.
        val unknownEntity = "[data.dao.ProductDao]\n[data.database.CatalogDatabase]\nentities = [\"ProductEntity\"]\ndaos = [\"ProductDao\"]\nversion = 1\ndatabaseName = \"c.db\"\n"
        assertEquals(
            "Database CatalogDatabase references unknown Room entity 'ProductEntity'.",
            failure("generateDataCode", feature + ("dataSpec" to spec(unknownEntity))),
        )

        // Turning Room off while asking for a DAO is refused with the capability key named.
        val contradiction = "[data.capabilities]\nroom = false\n[data.dao.ProductDao]\n"
        assertEquals(
            "data.capabilities.room=false contradicts requested Room files.",
            failure("generateDataCode", feature + ("dataSpec" to spec(contradiction))),
        )

        // Only data, domain, presentation and di are accepted as contract test layers.
        val unknownLayer = "[contractTest.suite.CatalogContract]\nlayer = \"network\"\nabstract = true\n"
        assertEquals(
            "Invalid contractTest.suite.CatalogContract.layer 'network'. Use data or domain or presentation or di.",
            failure("generateFeatureContractTests", feature + ("contractTestSpec" to spec(unknownLayer))),
        )
    }
}
