/*
 * Robolectric tests drive MainActivity against StubApiServer. They cover the version check with
 * its progress, update and retry dialogs, the no-network dialog, the three-page intro, runtime
 * permissions, the page in WebViewFragment, back navigation and the JavaScript bridge. Most tests
 * call startStub before launch, because BASE_URL reads the property it sets. The helpers top and
 * webView read whatever fragment sits in R.id.container. Intro completion is set through
 * ChiragAccounting.instance before launch to choose which screen follows the version check.
 */
package lib.codemind.com.chiragaccounting

import android.Manifest
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StubApiTest() {

    /**
     * These are the three permissions MainActivity is expected to request, in this order;
     * permissionsAskedThenPageShown compares the requested list to this array.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Granting them on the shadow application makes the activity's permission checks see them as
     * held.
     */
    private fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.container)

    private fun MainActivity.webView() = (top() as WebViewFragment).view as WebView

    /** A later launch: the intro was done and the permissions granted, so the page shows. */
    private fun openPage(): MainActivity {
        startStub()
        grantPermissions()
        ChiragAccounting.instance.appIntroCompleted()
        // The page fragment appears only after the version check answers, so the looper runs until
        // it is on top.
        return launch().also { activity -> idleUntil { activity.top() is WebViewFragment } }
    }

    @Test
    fun startOpensAppWithKoinAndChecksVersion() {
        startStub()
        val activity = launch()
        assertTrue(activity.application is ChiragAccounting)
        assertFalse(activity.supportActionBar!!.isShowing)
        // The progress dialog shows while the version call is pending; versionCheckDone waits for
        // it to close.
        assertTrue(ShadowDialog.getShownDialogs().any { it is ProgressDialog })
        idleUntil { versionCheckDone() }
        // 13 and 1.3 are startStub's defaults, so these asserts show the answered version was
        // stored.
        assertEquals(13, activity.preferences.getInt(VERSION_CODE, 0))
        assertEquals("1.3", activity.preferences.getString(VERSION_NAME, null))
    }

    @Test
    fun newerVersionOffersUpdateInStore() {
        // Serving 14 and 1.4 instead of the defaults brings up the update dialog.
        startStub(14, "1.4")
        val activity = launchAndCheckVersion()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("A new update is available", dialog.findViewById<TextView>(R.id.text).text)
        assertEquals("1.4", dialog.findViewById<TextView>(R.id.version).text)
        dialog.findViewById<View>(R.id.update).performClick()
        assertEquals("market://details?id=lib.codemind.com.chiragaccounting",
            shadowOf(activity).nextStartedActivity.dataString)
        // Opening the store also finishes the activity.
        assertTrue(activity.isFinishing)
    }

    private fun assertRetryOffered() = ShadowDialog.getLatestDialog().let { dialog ->
        assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.retry) != null)
    }

    @Test
    fun failedVersionCallOffersRetry() {
        // No server is started and the url points at port 1 on loopback, so the call fails without
        // any HTTP answer.
        System.setProperty("api.base.url", "http://127.0.0.1:1/")
        launchAndCheckVersion()
        assertRetryOffered()
    }

    @Test
    fun versionServerErrorOffersRetry() {
        startStub()
        // Appending missing/ moves the version call outside the stub's API folder, where its
        // dispatcher answers 404.
        System.setProperty("api.base.url", System.getProperty("api.base.url") + "missing/")
        launchAndCheckVersion()
        assertRetryOffered()
    }

    @Test
    fun noNetworkDialogRetriesWhenNetworkIsBack() {
        startStub()
        // The network is kept so it can be restored before Retry is pressed.
        val network = connectivity().activeNetworkInfo
        shadowOf(connectivity()).setActiveNetworkInfo(null)
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog cannot be dismissed by back or outside taps; only its buttons leave it.
        assertFalse(shadowOf(dialog).isCancelable)
        shadowOf(connectivity()).setActiveNetworkInfo(network)
        dialog.findViewById<View>(R.id.retry).performClick()
        assertFalse(dialog.isShowing)
        // Retry runs the check again, and the intro follows because this fresh application has not
        // completed it.
        idleUntil { activity.top() is AppIntro }
    }

    @Test
    fun noNetworkDialogCancelFinishes() {
        startStub()
        shadowOf(connectivity()).setActiveNetworkInfo(null)
        val activity = launch()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun introPagesToGotItThenLaterLaunchSkipsIt() {
        startStub()
        grantPermissions()
        val activity = launchAndCheckVersion()
        val intro = activity.top()!!.view!!
        val pager = intro.findViewById<ViewPager>(R.id.viewpager)
        val left = intro.findViewById<TextView>(R.id.left_button)
        val right = intro.findViewById<TextView>(R.id.right_button)
        // A ViewPager keeps only the current page and its neighbours as children, so at page 0
        // this lists pages 0 and 1, not all three.
        fun titles() = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<TextView>(R.id.title).text }
        assertEquals(3, pager.adapter!!.count)
        assertEquals(3, intro.findViewById<TabLayout>(R.id.indicator).tabCount)
        assertEquals(setOf("Experience", "Daily Tracking"), titles().toSet())
        assertEquals(listOf("Skip", "Next"), listOf(left.text, right.text))
        right.performClick()
        right.performClick()
        // Two Next clicks reach index 2, the last of three pages, where Skip hides and the right
        // button reads Got it.
        assertEquals(2, pager.currentItem)
        assertTrue("GST reports" in titles())
        assertEquals(View.GONE, left.visibility)
        assertEquals("Got it", right.text)
        right.performClick()
        idleUntil { activity.top() is WebViewFragment }
        assertTrue(ChiragAccounting.instance.isGivenAppIntro())

        // A second launch in the same application reads the stored completion and goes straight to
        // the page.
        val later = launch()
        idleUntil { later.top() is WebViewFragment }
    }

    @Test
    fun introLabelsComeBackAfterPagingBackAndSkipEndsIntro() {
        startStub()
        val activity = launchAndCheckVersion()
        val intro = activity.top()!!.view!!
        val pager = intro.findViewById<ViewPager>(R.id.viewpager)
        val left = intro.findViewById<TextView>(R.id.left_button)
        // Jumping to the last page and back checks that both labels and Skip's visibility are
        // restored.
        pager.currentItem = 2
        pager.currentItem = 1
        assertEquals(View.VISIBLE, left.visibility)
        assertEquals(listOf("Skip", "Next"), listOf(left.text, intro.findViewById<TextView>(R.id.right_button).text))
        left.performClick()
        assertTrue(ChiragAccounting.instance.isGivenAppIntro())
    }

    @Test
    fun permissionsAskedThenPageShown() {
        startStub()
        ChiragAccounting.instance.appIntroCompleted()
        val activity = launchAndCheckVersion()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        grantPermissions()
        // The result is delivered by hand with all three permissions granted, reusing the request
        // code the activity asked with.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val page = shadowOf(activity.webView())
        // base_url is the page the fragment loads once the permissions are held.
        assertEquals(base_url, page.lastLoadedUrl)
        assertTrue(activity.webView().settings.javaScriptEnabled)
        assertTrue(page.webViewClient != null)
    }

    @Test
    fun refusedPermissionShowsToastAndNoPageThenBackCloses() {
        startStub()
        ChiragAccounting.instance.appIntroCompleted()
        val activity = launchAndCheckVersion()
        // A denied result produces the toast and leaves the container empty, so back has no
        // fragment to pass to.
        activity.onRequestPermissionsResult(101, permissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        assertNull(activity.top())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesThroughPageHistoryThenActivity() {
        val activity = openPage()
        // Two history entries give the WebView one step back. The first back returns to base_url;
        // the second finds no history and reaches the activity, after which the container is
        // empty.
        shadowOf(activity.webView()).pushEntryToHistory(base_url)
        shadowOf(activity.webView()).pushEntryToHistory(base_url + "reports")
        activity.onBackPressed()
        assertEquals(base_url, activity.webView().url)
        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(activity.top())
    }

    @Test
    fun pageHandsUserIdAndStoredTokenIsSent() {
        val activity = openPage()
        activity.preferences.edit().putString(FCM_TOKEN, "token-1").apply()
        // The object the page would call as Android is the fragment itself.
        val android = shadowOf(activity.webView()).getJavascriptInterface("Android") as WebViewFragment
        android.setUserId("42")
        // The token call finishes on another thread, so the test waits for the flag that the
        // successful response sets.
        idleUntil { activity.preferences.getBoolean(FCM_TOKEN_REGISTERED, false) }
        assertEquals("42", activity.preferences.getString(USER_ID, null))
        // The version code arrives as the string "13" because the stub decodes the url-encoded
        // form into strings.
        assertEquals(mapOf(USER_ID to "42", FCM_TOKEN to "token-1", VERSION_CODE to "13", VERSION_NAME to "1.3"),
            stub.tokenForms.single())
    }
}
