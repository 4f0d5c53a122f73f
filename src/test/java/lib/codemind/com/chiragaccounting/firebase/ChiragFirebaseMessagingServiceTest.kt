/*
 * Tests ChiragFirebaseMessagingService's handling of incoming data messages and new messaging
 * tokens against StubApiServer. Before each test the server starts and version 13 and 1.3 are
 * written to the SharedPreferences held by Koin, so any sent token form carries those values.
 * Token tests either wait for the registered flag, or use assertNothingSent to check that the
 * server received no form and the flag stayed false.
 */
package lib.codemind.com.chiragaccounting.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.SharedPreferences
import kotlin.concurrent.thread
import com.google.firebase.messaging.RemoteMessage
import lib.codemind.com.chiragaccounting.FCM_TOKEN
import lib.codemind.com.chiragaccounting.FCM_TOKEN_REGISTERED
import lib.codemind.com.chiragaccounting.StubApiTest
import lib.codemind.com.chiragaccounting.USER_ID
import lib.codemind.com.chiragaccounting.VERSION_CODE
import lib.codemind.com.chiragaccounting.VERSION_NAME
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChiragFirebaseMessagingServiceTest : StubApiTest() {

    private lateinit var preferences: SharedPreferences

    private fun service() = Robolectric.buildService(ChiragFirebaseMessagingService::class.java).create().get()

    @Before
    fun storeVersion() {
        startStub()
        // The preferences are taken from Koin's global context, the same registration the app's
        // classes inject.
        preferences = GlobalContext.get().get()
        preferences.edit().putInt(VERSION_CODE, 13).putString(VERSION_NAME, "1.3").apply()
    }

    /** Lets a request that should not be made reach the stub before it is checked. */
    private fun assertNothingSent() {
        // A request, if one were made, would run off the main thread, so the sleep gives it time
        // to reach the server; idleUntil { true } then runs the looper once.
        Thread.sleep(300)
        idleUntil { true }
        assertTrue(stub.tokenForms.isEmpty())
        assertFalse(preferences.getBoolean(FCM_TOKEN_REGISTERED, false))
    }

    @Test
    fun dataMessageBecomesNotificationAndOtherMessagesAreSkipped() {
        val service = service()
        // A message with only a bare title entry yields no notification. Only the one whose data
        // entry holds JSON with title and message does, hence single().
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("title", "Sales").build())
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com")
            .addData("data", """{"title":"Sales","message":"Today's sales are in"}""").build())
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Sales", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Today's sales are in", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Notifications", manager.getNotificationChannel(notification.channelId).name)
    }

    @Test
    fun newTokenIsSentWithUserIdAndVersion() {
        preferences.edit().putString(USER_ID, "42").apply()
        service().onNewToken("token-1")
        // The flag is set only after the server answers successfully.
        idleUntil { preferences.getBoolean(FCM_TOKEN_REGISTERED, false) }
        assertEquals(mapOf(USER_ID to "42", FCM_TOKEN to "token-1", VERSION_CODE to "13", VERSION_NAME to "1.3"),
            stub.tokenForms.single())
    }

    @Test
    fun newTokenWithoutUserIdIsKeptUnsent() {
        service().onNewToken("token-1")
        // Without a user id the token is only stored, for WebViewFragment.setUserId to send later.
        assertEquals("token-1", preferences.getString(FCM_TOKEN, null))
        assertNothingSent()
    }

    @Test
    fun newTokenWithoutNetworkShowsToast() {
        preferences.edit().putString(USER_ID, "42").apply()
        shadowOf(connectivity()).setActiveNetworkInfo(null)
        val service = service()
        // onNewToken runs on a worker thread, as messaging callbacks do, and is joined before the
        // toast is awaited on the looper.
        thread { service.onNewToken("token-1") }.join()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // With no active network the service shows this toast, and the token is not sent.
        assertEquals("Oops ! No Internet", ShadowToast.getTextOfLatestToast())
        assertNothingSent()
    }
}
