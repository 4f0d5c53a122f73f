@file:JvmName("MainActivityKt")

package lib.codemind.com.chiragaccounting

const val base_url = "http://ledger-app.example/mobile_app/"
const val url_version_check = "http://203.0.113.10/mobile_app/apis/app_version_check.php"
const val FCM_TOKEN = "fcm_token"
const val USER_ID = "user_id"
const val FCM_TOKEN_REGISTERED = "fcm_token_registered"
const val VERSION_CODE = "version_code"
const val VERSION_NAME = "version_name"
