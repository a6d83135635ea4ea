/*
 * Runs MainActivity under Robolectric against a local UpdateServer and checks each update job from
 * the user's side: the offer, download, verification, permission request, install hand-off,
 * restore after restart and cancellation. Each test publishes a release or starts the server
 * before starting the activity, so the check made on start finds it. Background work posts back to
 * the main looper, so every wait pumps that looper through idleUntil. Tests observe the results
 * through dialog titles, toasts, started intents and the files left in the updates directory.
 */
package tv.tellato.top

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Release
import stubs.UpdateServer

/** Each update job through MainActivity, against the update server stand-in on media.example. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    /**
     * Each test gets its own folder, deleted afterwards. publish copies the APK here, so a test
     * that alters the served file never touches target/update.apk.
     */
    @get:Rule
    val temporary = TemporaryFolder()
    /**
     * JUnit builds a new instance for each test, so each test has its own server. It stays unbound
     * until publish or start calls start, and stopServer stops it after every test.
     */
    private val server = UpdateServer(File("target/tls.p12"), "changeit")
    private val packageManager get() = RuntimeEnvironment.getApplication().packageManager
    /**
     * The updates directory holds the verified APK named by its digest and ready.json once a
     * download finishes, and .part files while one is running.
     */
    private val updates get() = File(RuntimeEnvironment.getApplication().filesDir, "updates")

    @Before
    fun installedAppIsSignedLikeTheUpdate() {
        val keys = KeyStore.getInstance("PKCS12")
        File("target/signing.p12").inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val certificate = keys.getCertificate("signing").encoded
        shadowOf(packageManager).getInternalMutablePackageInfo("tv.tellato.top").signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The release's digest and size are computed from the copy at this moment, so any later change
     * to the copy makes the served bytes disagree with the manifest.
     */
    private fun publish(apk: File = File("target/update.apk")): Release {
        val served = apk.copyTo(temporary.newFile(), overwrite = true)
        return Release(served, 2, "1.1.0", "tv.tellato.top", 21, "Correções de reprodução.").also {
            server.release = it
            server.start()
        }
    }

    // Background work posts back to the main looper, which runs only when idled.
    private fun idleUntil(millis: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return condition()
    }

    /**
     * Fails with IllegalStateException "Timed out" if the condition is still false after 20
     * seconds.
     */
    private fun waitFor(condition: () -> Boolean) = check(idleUntil(20_000, condition)) { "Timed out" }

    /**
     * Matches on both isShowing and the title text, so an earlier dialog that is already
     * dismissed, or one with a different title, does not end the wait.
     */
    private fun dialog(title: String): AlertDialog {
        waitFor {
            val latest = ShadowDialog.getLatestDialog() as? AlertDialog
            latest != null && latest.isShowing &&
                latest.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Idles the looper after the click so that work the button's handler posted has run before the
     * test checks anything.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, which is enough for
     * the automatic check to show its offer.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Returns the controller so that callers can go on to pause, destroy or restart the activity
     * after the download.
     */
    private fun download(): ActivityController<MainActivity> = start().also {
        dialog("Atualização disponível").press(AlertDialog.BUTTON_POSITIVE)
        dialog("Atualização pronta")
    }

    private fun manualCheck(expected: String) {
        // Marks the automatic check as just done, so only the button checks.
        RuntimeEnvironment.getApplication().getSharedPreferences("app-updates", Context.MODE_PRIVATE)
            .edit().putLong("last-check", System.currentTimeMillis()).commit()
        // The button is the only content view, so it is the first child of android.R.id.content.
        // The checking toast must appear at once, before the result toast.
        start().get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        assertEquals("Verificando atualizações…", ShadowToast.getTextOfLatestToast())
        waitFor { ShadowToast.getTextOfLatestToast() == expected }
    }

    @Test
    fun manualCheckWithoutServerReportsConnectionFailure() = manualCheck(
        "Não foi possível conectar ao servidor de atualizações. Confira a rede da TV. [CONEXÃO]",
    )

    @Test
    fun manualCheckWithNoReleaseSaysUpToDate() {
        // A server with no release answers 404 to every path, which the app reports as already up
        // to date.
        server.start()
        manualCheck("O TellaTo já está atualizado ou não há nova versão publicada.")
    }

    @Test
    fun automaticCheckOffersUpdateOnceInSixHours() {
        publish()
        val controller = start()
        val offer = dialog("Atualização disponível")
        val message = offer.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals("TellaTo 1.1.0\n\nCorreções de reprodução.", message)
        offer.press(AlertDialog.BUTTON_NEGATIVE)
        // Declining and then resuming within the six-hour window must not offer the update again.
        // After a one-second wait, the latest dialog is still the declined one, now closed.
        controller.pause().resume()
        idleUntil(1_000) { false }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun downloadKeepsOnlyAVerifiedApk() {
        val release = publish()
        download()
        // Exactly two files remain: the APK renamed to its digest and ready.json. No .part file is
        // left behind.
        assertEquals(setOf("${release.sha256}.apk", "ready.json"), updates.list()!!.toSet())
    }

    @Test
    fun downloadOfMismatchedFileFails() {
        val release = publish()
        start()
        val offer = dialog("Atualização disponível")
        // Same size, one byte changed after the manifest was published.
        RandomAccessFile(release.apk, "rw").use { file ->
            file.seek(100)
            val byte = file.read()
            file.seek(100)
            file.write(byte.inv())
        }
        offer.press(AlertDialog.BUTTON_POSITIVE)
        waitFor {
            ShadowToast.getTextOfLatestToast() ==
                "Não foi possível baixar ou validar a atualização. Tente novamente."
        }
        assertEquals(emptyList<String>(), updates.list()!!.toList())
    }

    @Test
    fun installAsksPermissionThenHandsApkToInstaller() {
        publish()
        val activity = download().get()
        dialog("Atualização pronta").press(AlertDialog.BUTTON_POSITIVE)
        dialog("Permitir atualização").press(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:tv.tellato.top", settings.dataString)
        shadowOf(packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val install = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://tv.tellato.top.updates/"))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun finishedDownloadIsRestoredUntilInstalled() {
        // The ready state survives destroying the activity and is shown again by a new one. Once
        // the installed versionCode reaches the release's 2, a pause and resume clears the
        // directory.
        publish()
        download().pause().stop().destroy()
        val controller = start()
        dialog("Atualização pronta")
        shadowOf(packageManager).getInternalMutablePackageInfo("tv.tellato.top").longVersionCode = 2
        controller.pause().resume()
        assertEquals(emptyList<String>(), updates.list()!!.toList())
    }

    @Test
    fun cancelledDownloadLeavesNothingAndSaysNothing() {
        // A large file keeps the download running long enough to be cancelled.
        val large = temporary.newFile().apply { RandomAccessFile(this, "rw").use { it.setLength(100L shl 20) } }
        publish(large)
        start()
        dialog("Atualização disponível").press(AlertDialog.BUTTON_POSITIVE)
        waitFor { updates.list()!!.any { it.endsWith(".part") } }
        dialog("TellaTo 1.1.0").press(AlertDialog.BUTTON_NEGATIVE)
        waitFor { updates.list()!!.isEmpty() }
        // After the directory is empty, waiting another 200 ms with no toast at all shows that
        // cancelling reports nothing.
        idleUntil(200) { false }
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
