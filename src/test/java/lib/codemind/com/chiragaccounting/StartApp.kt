package lib.codemind.com.chiragaccounting

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start: launches the app as a tap on its icon would, against the stub API server
 * answering -Dversion.code and -Dversion.name, and prints what the screen shows once the version
 * check is done. Not one of the tests; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : StubApiTest() {

    @Test
    fun start() {
        startStub(System.getProperty("version.code", "13").toInt(), System.getProperty("version.name", "1.3"))
        val activity = launchAndCheckVersion()
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container)
        val screen = when {
            dialog != null -> "Dialog" to dialog.window!!.decorView
            fragment != null -> fragment.javaClass.simpleName to fragment.view!!
            else -> "MainActivity" to activity.window.decorView
        }
        println("Screen: " + screen.first)
        show(screen.second)
    }

    /** Prints the texts on screen; a ViewPager's pages beside the current one are off screen. */
    private fun show(view: View) {
        if (!view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect())) return
        when (view) {
            is WebView -> println("  WebView: " + view.url)
            is TextView -> if (view.text.isNotEmpty()) println("  " + view.text)
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
