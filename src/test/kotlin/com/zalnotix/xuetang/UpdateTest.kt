package com.zalnotix.xuetang

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalnotix.xuetang.core.data.Repository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    @get:Rule val compose = launchApp()
    private val stub = TestBackend.stub

    /** Publishes version.json values on the stand-in and restarts the activity, which checks again. */
    private fun restartWith(versionCode: Int, minVersionCode: Int) {
        stub.versionCode = versionCode; stub.minVersionCode = minVersionCode
        Repository.dismissUpdate()
        compose.activityRule.scenario.recreate()
    }

    @After fun reset() {
        stub.versionCode = 1; stub.minVersionCode = 1; stub.forceUpdate = true
        Repository.dismissUpdate()
    }

    @Test fun optionalUpdateShowsTheDialogAndLaterDismissesIt() {
        restartWith(versionCode = 2, minVersionCode = 1)
        compose.waitFor("发现新版本 v1.2")
        compose.onNodeWithText("稍后再说").performClick()
        compose.waitUntil(5_000) { Repository.updateState.value == null }
        compose.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
    }

    @Test fun forcedUpdateHasNoLaterDownloadsTheApkAndStartsTheInstaller() {
        restartWith(versionCode = 3, minVersionCode = 2)
        compose.waitFor("立即更新")
        compose.onNodeWithText("稍后再说").assertDoesNotExist()
        compose.onNodeWithText("立即更新").performClick()
        compose.waitFor("安装新版本")
        val apk = compose.activity.getExternalFilesDir("Download")!!.resolve("yiya-update.apk")
        assertEquals(64 * 1024L, apk.length())

        val app = shadowOf(RuntimeEnvironment.getApplication())
        compose.onNodeWithText("安装新版本").performClick()
        // Without permission to install unknown apps, the button opens that Settings screen; once
        // the shadow grants the permission, the same button starts ACTION_INSTALL_PACKAGE.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)

        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("安装新版本").performClick()
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // Dropping the last two path segments leaves only the scheme and the FileProvider
        // authority, so the check does not depend on how the provider names its paths.
        assertEquals("content://com.zalnotix.xuetang.fileprovider", install.data.toString().substringBeforeLast('/').substringBeforeLast('/'))
        // The installer reads the APK through the content URI, so the intent must grant read
        // permission.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * With versionCode 5 but forceUpdate off, no update state is set; with forceUpdate on but
     * versionCode 1, none is set either.
     */
    @Test fun noGateWhenSwitchedOffOrNotNewer() = runBlocking {
        stub.versionCode = 5; stub.minVersionCode = 5; stub.forceUpdate = false
        Repository.checkUpdate()
        assertNull(Repository.updateState.value)
        stub.versionCode = 1; stub.minVersionCode = 1; stub.forceUpdate = true
        Repository.checkUpdate()
        assertNull(Repository.updateState.value)
    }
}
