/*
 * Checks a JSON release feed for a newer build of this app, downloads and verifies the APK, then
 * hands it to the system package installer. onResume decides what to do next: it shows a finished
 * download, re-offers a release already found, or starts a throttled check. Network and file work
 * runs on one single-thread executor, and the shared `busy` flag lets only one check, download or
 * install validation run at a time. Results come back to the main thread through `ui`. A finished
 * download is kept as a hash-named APK plus a ready.json manifest, so it survives restarts.
 */
package tv.tellato.top

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class AppUpdater(private val activity: MainActivity) {
    /**
     * The feed address is also passed to every `validate` call, and `connect` compares against it
     * to choose the Accept header.
     */
    private val feed = "https://media.example/api/v2/app/android/latest"
    private val transport = UpdateTransport(feed)
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * This flag is claimed with compareAndSet by checkForUpdates, download and prepareInstall, and
     * is released in each executor task's finally block, so overlapping requests are refused
     * instead of queued.
     */
    private val busy = AtomicBoolean(false)
    /**
     * The Cancel button and close set this flag, and each new download clears it. The download
     * loop polls it between buffer reads.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * This private store holds only the "last-check" timestamp, which is used to throttle
     * automatic checks.
     */
    private val preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    /**
     * The directory is created during construction and holds the `.part` file, the finished `.apk`
     * and ready.json.
     */
    private val directory = File(activity.filesDir, "updates").apply { mkdirs() }
    private val readyManifest = File(directory, "ready.json")
    /**
     * registerForActivityResult must run before the activity is started, so these launchers are
     * created when the object is built. When the user returns from the unknown-sources screen,
     * permission is checked again. Below Android O no such permission exists, so the install
     * always proceeds.
     */
    private val installSettings =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                activity.packageManager.canRequestPackageInstalls()
            ) {
                prepareInstall()
            } else {
                installing = false
                message("Permita a instalação pelo TellaTo para continuar.")
            }
        }
    /**
     * The installer's result is ignored apart from clearing `installing`. Whether the install
     * succeeded is only noticed later, when onResume compares version codes.
     */
    private val installer =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            installing = false
        }
    /**
     * Holds the single dialog currently shown. Every show method refuses to open another while
     * this is non-null, and `show` clears it on dismiss.
     */
    private var dialog: AlertDialog? = null
    /**
     * Holds a release that was found but not yet accepted or declined, so onResume can offer it
     * again after the activity comes back.
     */
    private var candidate: AppUpdate? = null

    // Restores an update that finished downloading in an earlier session.
    private var downloaded: AppUpdate? = try {
        // parse also runs `validate`, so a saved manifest that no longer passes is treated as
        // having no download.
        if (readyManifest.isFile) parse(readyManifest.readText()) else null
    } catch (_: Exception) {
        null
    }
    private var resumed = false
    /**
     * Stays true while the settings screen or the installer is open, so onResume neither cleans up
     * files nor opens dialogs in the middle of an install.
     */
    private var installing = false

    fun onResume() {
        resumed = true
        if (installing) return
        downloaded?.let { update ->
            if (update.versionCode <= installedCode()) {
                apk(update).delete()
                readyManifest.delete()
                downloaded = null
            }
        }
        if (dialog != null) return
        downloaded?.let {
            showReady()
            return
        }
        candidate?.let {
            showAvailable(it)
            return
        }
        // Only reached when nothing is pending. The call is automatic, so the six-hour throttle
        // applies.
        checkForUpdates(false)
    }

    fun onPause() {
        resumed = false
    }

    /**
     * shutdownNow interrupts a running task, and the download loop checks for interruption. The
     * executor cannot accept work afterwards, so this object is finished after close.
     */
    fun close() {
        resumed = false
        cancelled.set(true)
        dialog?.dismiss()
        dialog = null
        executor.shutdownNow()
    }

    fun checkForUpdates(manual: Boolean) {
        if (busy.get()) {
            if (manual) message("Uma verificação ou download já está em andamento.")
            return
        }
        // A manual check with a download already waiting shows the install prompt instead of
        // contacting the feed. Automatic checks continue past this point.
        downloaded?.let {
            if (manual) {
                showReady()
                return
            }
        }
        val now = System.currentTimeMillis()
        // 21,600,000 ms is six hours. Manual checks ignore the throttle. The timestamp is written
        // only after a successful read, so failures do not postpone the next automatic check.
        if (!manual && now - preferences.getLong("last-check", 0L) < 21_600_000L) return
        // Another caller may have taken the flag since the earlier `get`, so the claim is made
        // atomically here.
        if (!busy.compareAndSet(false, true)) return
        if (manual) message("Verificando atualizações…")
        executor.execute {
            try {
                try {
                    // UpdateCheckPolicy decides whether an error earns exactly one retry. A second
                    // failure goes to the outer catch.
                    val update = try {
                        readRelease()
                    } catch (error: Exception) {
                        if (!UpdateCheckPolicy.shouldRetry(error)) throw error
                        readRelease()
                    }
                    preferences.edit().putLong("last-check", System.currentTimeMillis()).apply()
                    // A release is offered only if it is strictly newer. With installed code 41, a
                    // feed version of 41 gives null and 42 gives the update.
                    val available = if (
                        update != null &&
                        update.versionCode > installedCode()
                    ) update else null
                    ui {
                        if (available == null) {
                            if (manual) {
                                message("O TellaTo já está atualizado ou não há nova versão publicada.")
                            }
                        } else if (available.minSdk > Build.VERSION.SDK_INT) {
                            if (manual) message("A nova versão exige uma versão mais recente do Android.")
                        } else {
                            candidate = available
                            if (resumed) showAvailable(available)
                        }
                    }
                } catch (error: Exception) {
                    Log.w("TellaToUpdater", "Update check failed", error)
                    if (manual) ui { message(UpdateCheckPolicy.message(error)) }
                }
            } finally {
                busy.set(false)
            }
        }
    }

    /**
     * A 404 means no published release and returns null. Any other status other than 200 throws
     * UpdateServerException. The body is capped at 64 KiB, and parse or validation errors are
     * wrapped in InvalidUpdateManifestException so the caller can tell them apart.
     */
    private fun readRelease(): AppUpdate? {
        val connection = connect(feed)
        try {
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> Unit
                HttpURLConnection.HTTP_NOT_FOUND -> return null
                else -> throw UpdateServerException(code)
            }
            val bytes = connection.inputStream.use { stream ->
                readBytesLimited(stream, 64 * 1024)
            }
            return try {
                parse(String(bytes, Charsets.UTF_8))
            } catch (error: Exception) {
                throw InvalidUpdateManifestException(error)
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun showAvailable(update: AppUpdate) {
        // Skips the dialog when the activity is in the background or finishing. `candidate` stays
        // set, so onResume can show it later.
        if (!resumed || dialog != null || activity.isFinishing) return
        val alert = AlertDialog.Builder(activity)
            .setTitle("Atualização disponível")
            .setMessage("TellaTo ${update.versionName}\n\n${update.notes.take(1200)}")
            .setPositiveButton("Baixar atualização") { _, _ ->
                candidate = null
                // Both buttons clear `candidate`, so a declined release is not offered again until
                // a later check finds it.
                download(update)
            }
            .setNegativeButton("Agora não") { _, _ -> candidate = null }
            .create()
        show(alert)
        dialog = alert
    }

    private fun download(update: AppUpdate) {
        if (!busy.compareAndSet(false, true)) {
            message("Já existe um download em andamento.")
            return
        }
        // Clears any cancel from a previous download before this one starts.
        cancelled.set(false)
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        val label = TextView(activity).apply { text = "Baixando atualização…" }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(label)
            addView(progressBar)
        }
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("TellaTo ${update.versionName}")
            .setView(content)
            .setNegativeButton("Cancelar") { _, _ -> cancelled.set(true) }
            .setCancelable(false)
            .create()
        // The progress dialog replaces whatever dialog is open, normally the offer that started
        // this download.
        dialog?.dismiss()
        dialog = progressDialog
        show(progressDialog)
        executor.execute {
            // Partial files are named by the expected hash. Any failure deletes the file in the
            // catch block.
            val partial = File(directory, "${update.sha256}.part")
            try {
                val connection = connect(update.downloadUrl)
                try {
                    // A status other than 200 throws, which lands in the catch below and shows the
                    // generic failure message.
                    check(connection.responseCode == HttpURLConnection.HTTP_OK)
                    val digest = MessageDigest.getInstance("SHA-256")
                    var written = 0L
                    var percent = -1
                    connection.inputStream.use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                // Cancel and interruption are checked before each read. The
                                // exception thrown is caught below, and no message is shown when
                                // the user cancelled.
                                check(!cancelled.get() && !Thread.currentThread().isInterrupted) { "Cancelled" }
                                val count = input.read(buffer)
                                if (count < 0) break
                                written += count
                                // The download stops as soon as it exceeds the declared size or
                                // the global APK limit, rather than after the whole stream
                                // arrives.
                                check(written <= update.size && written <= AppUpdate.MAX_APK_SIZE)
                                digest.update(buffer, 0, count)
                                output.write(buffer, 0, count)
                                // With a size of 20,000,000 bytes and 5,000,000 written, the value
                                // is 25. The UI is only updated when the whole percent changes, so
                                // there are at most 101 posts.
                                val value = (written * 100L / update.size).toInt()
                                if (value != percent) {
                                    percent = value
                                    ui {
                                        progressBar.progress = value
                                        label.text = "Baixando atualização… $value%"
                                    }
                                }
                            }
                        }
                    }
                    check(!cancelled.get() && written == update.size)
                    // `hex` produces lowercase digits, so this comparison is exact against the
                    // sha256 string from the manifest.
                    check(digest.digest().hex() == update.sha256)
                } finally {
                    connection.disconnect()
                }
                // The file is validated while it still has its `.part` name. Only a file that
                // passes is renamed to the `.apk` name that prepareInstall looks up.
                validateApk(partial, update)
                check(partial.renameTo(apk(update)))
                // The manifest is written only after the APK is in place, so a restored
                // `downloaded` refers to a file that was fully written.
                readyManifest.writeText(json(update).toString())
                downloaded = update
                ui {
                    progressDialog.dismiss()
                    if (dialog === progressDialog) dialog = null
                    // If the activity is in the background, the prompt waits for onResume, which
                    // calls showReady.
                    if (resumed) showReady()
                }
            } catch (_: Exception) {
                partial.delete()
                ui {
                    progressDialog.dismiss()
                    if (!cancelled.get()) {
                        message("Não foi possível baixar ou validar a atualização. Tente novamente.")
                    }
                }
            } finally {
                busy.set(false)
            }
        }
    }

    /**
     * Does nothing unless a verified download exists and no other dialog is open. "Depois" only
     * dismisses the dialog and keeps `downloaded`, so the prompt comes back on the next resume or
     * manual check.
     */
    private fun showReady() {
        val update = downloaded ?: return
        if (!resumed || dialog != null || activity.isFinishing) return
        val alert = AlertDialog.Builder(activity)
            .setTitle("Atualização pronta")
            .setMessage("Instalar o TellaTo ${update.versionName}? O Android solicitará sua confirmação.")
            .setPositiveButton("Instalar") { _, _ -> requestInstall() }
            .setNegativeButton("Depois", null)
            .create()
        show(alert)
        dialog = alert
    }

    private fun requestInstall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val alert = AlertDialog.Builder(activity)
                .setTitle("Permitir atualização")
                .setMessage("Na próxima tela, permita que o TellaTo instale atualizações. Depois retorne para confirmar a instalação.")
                .setPositiveButton("Abrir configurações") { _, _ ->
                    try {
                        // This is set before launching, so the onResume that follows the settings
                        // screen does nothing. The launcher callback then either continues to
                        // prepareInstall or clears the flag.
                        installing = true
                        installSettings.launch(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}"),
                            ),
                        )
                    } catch (_: ActivityNotFoundException) {
                        installing = false
                        message("Abra as configurações da TV e permita instalar apps pelo TellaTo.")
                    }
                }
                .setNegativeButton("Cancelar", null)
                .create()
            show(alert)
            dialog = alert
            return
        }
        // Below Android O, or when permission is already granted, the install goes straight ahead.
        prepareInstall()
    }

    /**
     * The APK is validated again off the main thread, because it may have sat on disk since an
     * earlier session. The installer intent is then built on the main thread. Holding `busy` keeps
     * a check or download from starting meanwhile.
     */
    private fun prepareInstall() {
        val update = downloaded ?: return
        if (!busy.compareAndSet(false, true)) return
        installing = true
        executor.execute {
            try {
                validateApk(apk(update), update)
                ui {
                    // A content URI is used instead of a file path. The installer reads it through
                    // the grant flag below.
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.updates",
                        apk(update),
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The URI is also set as clip data, so the read grant travels with the intent.
                    intent.clipData = ClipData.newRawUri("TellaTo update", uri)
                    try {
                        installer.launch(intent)
                    } catch (_: ActivityNotFoundException) {
                        installing = false
                        message("Nenhum instalador de aplicativos está disponível nesta TV.")
                    } catch (_: SecurityException) {
                        installing = false
                        message("A TV bloqueou a instalação. Confira a permissão de instalar apps pelo TellaTo.")
                    }
                }
            } catch (_: Exception) {
                // If validation fails, the download is forgotten and its manifest removed, so the
                // next offer requires downloading again.
                downloaded = null
                readyManifest.delete()
                ui {
                    installing = false
                    message("A atualização não pôde ser validada. Baixe-a novamente.")
                }
            } finally {
                busy.set(false)
            }
        }
    }

    /**
     * Runs the checks cheapest first: manifest fields, newer than installed, and the file itself.
     * It then parses the archive and compares its package, version, minimum SDK and signer digests
     * with the installed package.
     */
    private fun validateApk(file: File, update: AppUpdate) {
        update.validate(feed, activity.packageName)
        check(update.versionCode > installedCode())
        update.validateFile(file)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val archive = activity.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("Invalid APK")
        val installed = activity.packageManager.getPackageInfo(activity.packageName, flags)
        // minSdkVersion is only readable from Android N. Otherwise Lollipop is assumed as the
        // archive's minimum.
        val archiveMinSdk = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            archive.applicationInfo != null
        ) {
            archive.applicationInfo!!.minSdkVersion
        } else {
            Build.VERSION_CODES.LOLLIPOP
        }
        update.validateArchive(
            archivePackage = archive.packageName,
            archiveCode = archive.code(),
            archiveName = archive.versionName,
            installedCode = installed.code(),
            archiveMinSdk = archiveMinSdk,
            deviceSdk = Build.VERSION.SDK_INT,
            archiveSigners = archive.signers(),
            installedSigners = installed.signers(),
        )
    }

    /**
     * Reduces each signing certificate to a lowercase SHA-256 hex string. If no signing data is
     * present, an empty set is returned.
     */
    private fun PackageInfo.signers(): Set<String> {
        val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            this.signatures
        } ?: return emptySet()
        return certificates.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).hex()
        }.toSet()
    }

    /**
     * The APK-specific Accept header is sent for any address other than the feed.
     */
    private fun connect(address: String): HttpURLConnection {
        return transport.connect(
            address = address,
            accept = if (address == feed) "application/json" else "application/vnd.android.package-archive",
        )
    }

    /**
     * The check runs before each write. With a 65,536-byte limit, a body of exactly 65,536 bytes
     * passes and one of 65,537 throws.
     */
    private fun readBytesLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            check(output.size() + count <= limit)
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * Every field except notes is required and throws if absent. The parsed result must pass
     * `validate` before it is returned.
     */
    private fun parse(text: String): AppUpdate {
        val json = JSONObject(text)
        val update = AppUpdate(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            packageName = json.getString("packageName"),
            minSdk = json.getInt("minSdk"),
            sha256 = json.getString("sha256"),
            size = json.getLong("size"),
            downloadUrl = json.getString("downloadUrl"),
            notes = json.optString("notes"),
        )
        update.validate(feed, activity.packageName)
        return update
    }

    /**
     * Uses the same keys that parse reads, so ready.json round-trips through parse on the next
     * launch.
     */
    private fun json(update: AppUpdate): JSONObject {
        return JSONObject()
            .put("versionCode", update.versionCode)
            .put("versionName", update.versionName)
            .put("packageName", update.packageName)
            .put("minSdk", update.minSdk)
            .put("sha256", update.sha256)
            .put("size", update.size)
            .put("downloadUrl", update.downloadUrl)
            .put("notes", update.notes)
    }

    /**
     * The name comes from the hash, so each release gets its own file and the `.part` file maps
     * directly onto it.
     */
    private fun apk(update: AppUpdate): File {
        return File(directory, "${update.sha256}.apk")
    }

    /**
     * On Android P and newer, longVersionCode is read so that the major version bits are included.
     */
    @Suppress("DEPRECATION")
    private fun PackageInfo.code(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            versionCode.toLong()
        }
    }

    private fun installedCode(): Long {
        return activity.packageManager.getPackageInfo(activity.packageName, 0).code()
    }

    /**
     * Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than a negative
     * number.
     */
    private fun ByteArray.hex(): String {
        return joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Posted actions are dropped if the activity is finishing or destroyed by the time they run.
     */
    private fun ui(action: () -> Unit) {
        activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) action() }
    }

    /**
     * Toasts are only shown while resumed, so background results produce no message.
     */
    private fun message(text: String) {
        if (resumed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    private fun show(alert: AlertDialog) {
        // `dialog` is cleared only if it still refers to this alert. A replaced dialog being
        // dismissed later does not forget its successor.
        alert.setOnDismissListener {
            if (dialog === alert) dialog = null
        }
        alert.show()
    }

}
