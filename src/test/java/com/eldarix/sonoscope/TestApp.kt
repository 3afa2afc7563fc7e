package com.eldarix.sonoscope

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/**
 * The Application of every Robolectric test (robolectric.properties). Lifecycle keeps one AndroidViewModelFactory,
 * and with it the first test's Application, for the whole JVM; forget it so each test's view models use that
 * test's Application (and its files).
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
