/*
 * Robolectric tests that run UpdateManager against an in-memory backend stub serving an APK of
 * 700,000 seeded random bytes. check() reads the stub's version manifest, and runDownload()
 * fetches the file, resumes it after a cut and verifies it against the published SHA-256.
 * UpdateInstaller then hands the finished file to the package installer. Each test gets a fresh
 * stub, temp directory and manager with currentVersionCode 10, and the @After method stops the
 * stub and deletes the directory.
 */
package com.eldarix.sonoscope.update

import android.content.Intent
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.service.KeepAliveService
import com.eldarix.sonoscope.stubs.BackendStub
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val stub = BackendStub.start()
    private val apk = Random(7).nextBytes(700_000)
    private val dir: File = Files.createTempDirectory("updates").toFile()
    /**
     * The base URL is passed as a lambda, and retryDelayMs gives 0L for every call, so any wait
     * the manager takes between attempts is zero.
     */
    private val manager = UpdateManager({ stub.baseUrl }, dir, currentVersionCode = 10, retryDelayMs = { 0L })

    @After fun stop() {
        stub.stop()
        dir.deleteRecursively()
    }

    @Test fun checkFindsNewerBuildAndForcesBelowMinSupported() = runBlocking {
        // No release is published yet, so the stub reports update_available false and check()
        // gives null.
        assertEquals(null, manager.check())
        stub.publishUpdate(11, "1.1", apk, minSupported = 11, notes = "Fixes")
        val info = manager.check()!!
        assertEquals(apk.size.toLong(), info.size)
        assertEquals(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, info.sha256)
        // minSupported 11 is above currentVersionCode 10, which makes the update forced.
        assertTrue(info.isForced(manager.currentVersionCode))
        assertTrue(manager.state.value is DownloadState.Available)
    }

    @Test fun resumesCutDownloadAndVerifies() = runBlocking {
        stub.publishUpdate(11, "1.1", apk)
        val info = manager.check()!!
        // The first response ends after 300,000 of 700,000 bytes. The first request sends no Range
        // header, so the stub records only the resumed one, bytes=300000-.
        stub.cutNextDownloadAt(300_000)
        manager.runDownload(info)
        val ready = manager.state.value as DownloadState.Ready
        assertArrayEquals(apk, ready.file.readBytes())
        assertEquals(listOf("bytes=300000-"), stub.rangeRequests)
        assertFalse(manager.partFile(info).exists())
    }

    @Test fun rejectsWrongSha256() = runBlocking {
        stub.publishUpdate(11, "1.1", apk)
        val good = manager.check()!!
        // Only sha256 is replaced and the size stays the same, so the download itself succeeds and
        // only verification can fail.
        val bad = UpdateInfo(good.versionCode, good.versionName, good.notes, good.size, "0".repeat(64), good.minSupported)
        manager.runDownload(bad)
        val failed = manager.state.value as DownloadState.Failed
        assertEquals(DownloadState.Reason.Verify, failed.reason)
        assertFalse(manager.apkFile(bad).exists() || manager.partFile(bad).exists())
    }

    @Test fun appManagerDownloadsFromBackendSettingAndInstallsThroughFileProvider() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        SettingsStore.get(app).setBackendUrl(stub.baseUrl)
        val appManager = UpdateInstaller.manager(app)
        // currentVersionCode + 1 keeps the release newer whatever the app's own version is.
        stub.publishUpdate(appManager.currentVersionCode + 1, "2.0", apk)
        appManager.runDownload(appManager.check()!!)
        val ready = appManager.state.value as DownloadState.Ready
        // The file name comes from versionName "2.0", and the file lives under cacheDir/updates.
        assertEquals(File(app.cacheDir, "updates/SonoScope-2.0.apk"), ready.file)
        // The download starts KeepAliveService and stops it again once it ends.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        UpdateInstaller.install(app, ready.file)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file is exposed through the FileProvider authority <packageName>.fileprovider under
        // its "updates" path, not as a file: URI.
        assertEquals("content://${app.packageName}.fileprovider/updates/SonoScope-2.0.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }
}
