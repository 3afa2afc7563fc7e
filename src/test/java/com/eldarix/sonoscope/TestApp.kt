package com.eldarix.sonoscope

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

/**
 * The Application of every Robolectric test (robolectric.properties). Lifecycle keeps one AndroidViewModelFactory,
 * and with it the first test's Application, for the whole JVM; FileProvider keeps its roots (an earlier test's
 * cacheDir) the same way. Forget both so each test's view models and shared files use that test's Application.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Both fields are private statics reached by reflection. If a library renames one,
        // getDeclaredField throws and every test fails at startup.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
