/*
 * Each test calls startStub to point ChiragApi's base url at a fresh server, then launch builds
 * and resumes MainActivity. idleUntil pumps the main looper while HTTP answers come from other
 * threads. stopApp stops Koin and the server after each test so the next Application can start
 * Koin again.
 */
package lib.codemind.com.chiragaccounting

import android.app.ProgressDialog
import android.net.ConnectivityManager
import android.os.Looper
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubApiServer

/** Runs the app against the stub API server; Robolectric makes a new Application per test. */
abstract class StubApiTest {

    lateinit var stub: StubApiServer

    fun startStub(versionCode: Int = 13, versionName: String = "1.3") {
        stub = StubApiServer(versionCode, versionName)
        System.setProperty("api.base.url", stub.start())
    }

    @After
    fun stopApp() {
        stopKoin()
        // Tests that never call startStub leave stub uninitialised.
        if (this::stub.isInitialized) stub.stop()
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun launchAndCheckVersion(): MainActivity = launch().also { idleUntil { versionCheckDone() } }

    fun connectivity(): ConnectivityManager =
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    /** Runs the main looper until [done], since HTTP answers arrive on another thread. */
    fun idleUntil(done: () -> Boolean) {
        // After ten seconds check throws IllegalStateException with the message "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * This is true whenever no ProgressDialog is showing, including before any was shown.
     */
    fun versionCheckDone() = ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing }
}
