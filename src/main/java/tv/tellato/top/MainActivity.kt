/*
 * Shows one button that asks AppUpdater for an update check when pressed, and passes the
 * activity's resume, pause and destroy callbacks on to that same updater. Since the updater is
 * assigned in onCreate, every later callback relies on onCreate having run first.
 */
package tv.tellato.top

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var updater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, not in a field, because it registers result launchers and reads filesDir.
        updater = AppUpdater(this)
        setContentView(Button(this).apply {
            text = "Verificar atualizações"
            setOnClickListener { updater.checkForUpdates(true) }
        })
    }

    override fun onResume() {
        super.onResume()
        updater.onResume()
    }

    override fun onPause() {
        updater.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        updater.close()
        super.onDestroy()
    }
}
