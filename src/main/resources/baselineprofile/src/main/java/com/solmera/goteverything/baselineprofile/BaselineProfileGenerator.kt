/*
 * Starts from the home screen and cold-starts the app's launch activity while the rule records
 * which code runs, keeping profile rules only for the app's own package.
 */
package com.solmera.goteverything.baselineprofile

import androidx.benchmark.macro.junit4.BaselineProfileRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Records the app's startup path as a baseline profile: ./gradlew :app:generateBaselineProfile */
@RunWith(AndroidJUnit4::class)
class BaselineProfileGenerator {
    @get:Rule
    val rule = BaselineProfileRule()

    @Test
    fun generate() =
        rule.collect(
            packageName = PACKAGE_NAME,
            filterPredicate = { it.startsWith(APP_PROFILE_PREFIX) },
        ) {
            pressHome()
            startActivityAndWait()
        }

    private companion object {
        const val PACKAGE_NAME = "com.solmera.goteverything"
        /**
         * This is the JVM type descriptor form, with a leading L and slashes, matching how profile
         * rules name classes.
         */
        const val APP_PROFILE_PREFIX = "Lcom/solmera/goteverything/"
    }
}
