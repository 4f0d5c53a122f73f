/*
 * Declares the app's two Retrofit calls: a GET that answers the latest AppVersion, and a form POST
 * that registers a messaging token with the user id and app version. The form field names are the
 * same constants used as preference keys. Each call returns a Deferred that callers await in a
 * coroutine.
 */
package lib.codemind.com.chiragaccounting.api

import kotlinx.coroutines.Deferred
import lib.codemind.com.chiragaccounting.FCM_TOKEN
import lib.codemind.com.chiragaccounting.USER_ID
import lib.codemind.com.chiragaccounting.VERSION_CODE
import lib.codemind.com.chiragaccounting.VERSION_NAME
import lib.codemind.com.chiragaccounting.dto.AppVersion
import lib.codemind.com.chiragaccounting.url_version_check
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface ChiragApi {

    @GET("app_version_check.php")
    fun versionCode(): Deferred<Response<AppVersion>>

    @FormUrlEncoded
    @POST("update_fcm_token.php")
    fun updateFcmToken(
        @Field(USER_ID) userId: String,
        @Field(FCM_TOKEN) token: String?,
        @Field(VERSION_CODE) versionCode: Int,
        @Field(VERSION_NAME) versionName: String?
    ): Deferred<Response<ResponseBody>>

    /**
     * BASE_URL's getter runs on every read, so a property set by a test applies to whatever reads
     * it afterwards.
     */
    companion object {
        /** The folder of [url_version_check]; the system property api.base.url overrides it. */
        val BASE_URL: String
            get() = System.getProperty("api.base.url") ?: url_version_check.substringBeforeLast('/') + "/"
    }
}
