package com.solmera.cleanandroidskeleton

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/** DSL for configuring and running clean Android skeleton generation. */
@Suppress("MemberVisibilityCanBePrivate")
public open class CleanAndroidSkeletonExtension @Inject constructor(objects: ObjectFactory) {
    /** Application package for generated app sources, such as `com.example.app`. */
    public val applicationPackage: Property<String> = objects.property(String::class.java)

    /** Shared/library package for theme and utility sources. Defaults to [applicationPackage]. */
    public val sharedPackage: Property<String> = objects.property(String::class.java)

    /** Prefix for generated Compose theme identifiers, such as `App`. */
    public val themePrefix: Property<String> = objects.property(String::class.java)

    /** Package for generated architecture tests. Defaults to `com.solmera.archtest`. */
    public val archTestPackage: Property<String> = objects.property(String::class.java)

    /** Optional generated feature profile. Defaults to [SkeletonProfile.STANDARD]. */
    public val profile: Property<SkeletonProfile> = objects.property(SkeletonProfile::class.java)

    /** App shell or clean architecture demo. Defaults to `clean-demo`. */
    public val architecturePreset: Property<ArchitecturePreset> =
        objects.property(ArchitecturePreset::class.java)

    /** Repository backend used by `clean-demo`. */
    public val demoStorage: Property<DemoStorage> = objects.property(DemoStorage::class.java)

    /** Whether to add the telemetry module to the starter. */
    public val includeTelemetry: Property<Boolean> = objects.property(Boolean::class.java)

    /** Whether to configure Git to use the generated hooks. */
    public val configureGitHooks: Property<Boolean> = objects.property(Boolean::class.java)

    /** When enabled, prints the source-to-target copy plan without writing files. */
    public val dryRun: Property<Boolean> = objects.property(Boolean::class.java)

    /** Allow template and patched Gradle files to be replaced. */
    public val overwriteExisting: Property<Boolean> = objects.property(Boolean::class.java)

    /** Optional incremental feature-module layers, such as `domain`. */
    public val featureLayers: ListProperty<String> = objects.listProperty(String::class.java)

    /** Storage backend scaffolded inside the feature module. */
    public val featureStorage: Property<FeatureStorage> =
        objects.property(FeatureStorage::class.java)

    /** Scaffold navigation in the feature module. */
    public val featureNavigation: Property<Boolean> = objects.property(Boolean::class.java)

    /** Locale qualifiers for generated resources. */
    public val locales: ListProperty<String> = objects.listProperty(String::class.java)
}
