// The app's start on this machine, where Robolectric is the Android host: the host's part and no
// more. It starts the HQ and update stand-in, launches LauncherActivity as the launcher icon would,
// lets its update check and route run, and prints the screen it lands on with its visible texts.
// Run it with the README's start command; it is not a test.
package stubs.host

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.dmg.LauncherActivity
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.hq.HqServer
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Unless the command points the app elsewhere (-Dstockease.hq.url=...), it gets its own stand-in.
        if (System.getProperty("stockease.hq.url") == null) HqServer().start().setSystemProperties()
        // The device part Robolectric lacks, which owner authorisation's EncryptedSharedPreferences needs.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        var screen: Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

        val deadline = System.currentTimeMillis() + 15_000
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.let { dialog ->
            println("Dialog: ${shadowOf(dialog).title}\n  ${shadowOf(dialog).message}\n  [Continue]")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        while (true) {
            val next = shadowOf(screen).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            screen = Robolectric.buildActivity(type, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
        }

        println("Screen: ${screen.javaClass.simpleName}")
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) {
            println("  [${view.text.ifEmpty { view.hint ?: "" }}]")
        } else if (view is TextView && view.text.isNotBlank()) {
            println("  ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
