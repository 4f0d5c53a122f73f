/*
 * newInstance puts the url into the fragment's arguments, and onCreateView reads it back to load
 * the page. The fragment registers itself as the page's JavaScript bridge. When the page calls
 * setUserId, the fragment stores the id in the injected preferences and may post a pending
 * messaging token through ChiragApi. The host activity must implement
 * OnFragmentInteractionListener: onAttach enforces this, and onBackPressed falls back to it.
 */
package lib.codemind.com.chiragaccounting

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import lib.codemind.com.chiragaccounting.api.ChiragApi
import org.koin.android.ext.android.inject

/**
 * Shows the web app at the passed url; links stay inside the app. The page hands the signed-in
 * user's id to the app through the JavaScript interface "Android".
 */
class WebViewFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null

    /**
     * Koin resolves these lazily on first access, so Koin must be running before setUserId uses
     * them.
     */
    private val chiragApi by inject<ChiragApi>()
    private val preferences by inject<SharedPreferences>()

    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        webView = inflater.inflate(R.layout.fragment_web_view, container, false) as WebView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // Only methods marked @JavascriptInterface, here setUserId, are callable from the page
        // under the name Android.
        webView.addJavascriptInterface(this, "Android")
        // Both !! throw if the fragment was not created through newInstance.
        webView.loadUrl(arguments!!.getString(ARG_URL)!!)
        return webView
    }

    /**
     * Stores the user id, then sends a stored token that the service could not register before.
     */
    @JavascriptInterface
    fun setUserId(userId: String) {
        preferences.edit().putString(USER_ID, userId).apply()
        val token = preferences.getString(FCM_TOKEN, null)
        // There is nothing to send without a stored token, and a token already marked registered
        // is not sent again.
        if (token == null || preferences.getBoolean(FCM_TOKEN_REGISTERED, false))
            return
        // Interface calls arrive on a WebView background thread. The request is awaited in a
        // coroutine on the main dispatcher, and the flag is written after the response.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Sends the version code and name that the version check stored, or 0 and null if
                // they were never stored.
                val response = chiragApi.updateFcmToken(userId, token, preferences.getInt(VERSION_CODE, 0),
                    preferences.getString(VERSION_NAME, null)).await()
                // Only a successful HTTP status sets the flag. A failed call leaves the token to
                // be sent on a later setUserId, and errors are only printed.
                if (response.isSuccessful)
                    preferences.edit().putBoolean(FCM_TOKEN_REGISTERED, true).apply()
            } catch (e: Throwable) {
                println(e.message)
            }
        }
    }

    /** Goes back in the page's history; with none left the host handles back. */
    fun onBackPressed() {
        if (webView.canGoBack())
            webView.goBack()
        else
            listener?.onBack()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onBack()
    }

    companion object {
        /**
         * The url travels in the arguments Bundle, which survives fragment recreation, unlike a
         * constructor parameter.
         */
        @JvmStatic
        fun newInstance(url: String): WebViewFragment = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
            }
        }

        const val ARG_URL: String = "url"
    }
}
