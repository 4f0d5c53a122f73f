package lib.codemind.com.chiragaccounting.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.widget.Toast

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import lib.codemind.com.chiragaccounting.FCM_TOKEN
import lib.codemind.com.chiragaccounting.FCM_TOKEN_REGISTERED
import lib.codemind.com.chiragaccounting.R
import lib.codemind.com.chiragaccounting.USER_ID
import lib.codemind.com.chiragaccounting.VERSION_CODE
import lib.codemind.com.chiragaccounting.VERSION_NAME
import lib.codemind.com.chiragaccounting.api.ChiragApi

import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.inject

import retrofit2.HttpException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChiragFirebaseMessagingService: FirebaseMessagingService() {

    private val chiragApi : ChiragApi by inject()
    private val preferences : SharedPreferences by inject()

    private var notificationId = 0 // ID of the notification

    companion object {
        val TAG_TOKEN_REGISTRATION = "Token registration"
        private const val TAG = "FirebaseMessaging"
        private const val CHANNEL_ID = "Notification channel"
    }

    /**
     * The token is stored before registering because registerToken reads it back from preferences
     * rather than taking it as a parameter.
     */
    override fun onNewToken(token: String?) {
        System.out.println("FirebaseMessaging.token:$token")

        // Update token to preferences for further use
        preferences.edit().putString(FCM_TOKEN, token).apply()

        // Register updated token to server
        registerToken()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        System.out.println("FirebaseMessaging.onMessageReceived")

        remoteMessage ?: return

        // The payload must carry a "data" entry holding a JSON object with "title" and "message";
        // a missing key or unparsable text is caught below and no notification is shown.
        try {
            val notificationObject = JSONObject(remoteMessage.data.toString()).getJSONObject("data")
            System.out.println(notificationObject)

            val notificationTitle = notificationObject.getString("title")
            System.out.println("$TAG.Title: $notificationTitle")

            val notificationMessage = notificationObject.getString("message")
            System.out.println("Message: $notificationMessage")

            makeNotification(notificationTitle, notificationMessage)
        } catch (e: JSONException) {
            println(e.message)
        }
    }

    private fun makeNotification(notificationTitle : String, notificationMessage : String) {
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setSound(alarmSound)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // The channel must exist before notify on API 26+ or the notification is dropped; creating
        // it again with the same ID is allowed and keeps user-changed settings.
        createNotificationChannel()

        val notificationManager = NotificationManagerCompat.from(this)
        // The counter is kept in preferences, so IDs go on rising after the service is recreated
        // and a new notification does not replace an earlier one.
        notificationId = preferences.getInt("notification_id", 0) + 1
        preferences.edit().putInt("notification_id", notificationId).apply()
        notificationManager.notify(notificationId, mBuilder.build())
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Register the current FCM token, user id and app version to the API. The related details
     * are read from [SharedPreferences] and success is stored there under "fcm_token_registered"
     */
    private fun registerToken() {

        // A missing network only shows a toast; the token stays stored under "fcm_token" but is
        // not retried here. onNewToken may run on a worker thread, so the toast is shown on main.
        if (!isNetworkAvailable()) {
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(this@ChiragFirebaseMessagingService, "Oops ! No Internet", Toast.LENGTH_SHORT).show()
            }
        } else {
            val token = preferences.getString(FCM_TOKEN, null)
            val userId: String? = preferences.getString(USER_ID, null)
            // 0 and null are sent as-is when the app never stored its version details.
            val versionCode: Int = preferences.getInt(VERSION_CODE, 0)
            val versionName = preferences.getString(VERSION_NAME, null)

            // Without a user id nothing is sent and "fcm_token_registered" stays unchanged, so the
            // token is only sent again on the next onNewToken call.
            if (userId == null) {
                println("$TAG_TOKEN_REGISTRATION: Returning from token registration since user id is null")
                return
            }

            // The request runs on the main dispatcher; await suspends instead of blocking, and the
            // flag below is set only when the server accepted the token.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val response = chiragApi.updateFcmToken(userId, token, versionCode, versionName).await()
                    val responseBody = response.body()
                    println(responseBody)

                    if (response.isSuccessful) {
                        preferences.edit().putBoolean(FCM_TOKEN_REGISTERED, true).apply()
                        println("$TAG_TOKEN_REGISTRATION: Token registered successfully")
                    }

                } catch (e: HttpException) {
                    println(e.message())
                } catch (e: Throwable) {
                    println(e.message)
                }
            }
        }
    }

    /**
     * Does this device have access to network ?
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.activeNetworkInfo
        // A null activeNetworkInfo means no default network, so it counts as offline.
        return nw != null && nw.isConnected
    }
}
