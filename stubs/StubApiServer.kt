/*
 * Stand-in for the app's API server (the folder of url_version_check), which can't be reached
 * here. It listens on 127.0.0.1: the version check answers the code and name the stub was started
 * with; the token call keeps the form it received and answers it; any other path gets 404.
 * Point the app at it with the system property api.base.url, set to what start() returns.
 */
package stubs

import com.google.gson.Gson
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubApiServer(private val versionCode: Int, private val versionName: String) : Dispatcher() {

    private val server = MockWebServer()

    /** The forms the token call received, oldest first. */
    val tokenForms: MutableList<Map<String, String>> = CopyOnWriteArrayList()

    /** Starts listening and returns the API's base url. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url(API).toString()
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
        API + "app_version_check.php" ->
            json(mapOf("versionCode" to versionCode, "versionName" to versionName))
        API + "update_fcm_token.php" -> {
            tokenForms.add(form(request.body.readUtf8()))
            json(mapOf("status" to "ok"))
        }
        else -> MockResponse().setResponseCode(404)
    }

    private fun json(body: Any) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    private fun form(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }
        .associate { field ->
            val (name, value) = field.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }
            name to value
        }

    companion object {
        const val API = "/mobile_app/apis/"
    }
}
