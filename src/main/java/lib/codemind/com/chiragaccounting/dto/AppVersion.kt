package lib.codemind.com.chiragaccounting.dto

/** The API's answer to the version check. */
class AppVersion(val versionCode: Int, val versionName: String)
