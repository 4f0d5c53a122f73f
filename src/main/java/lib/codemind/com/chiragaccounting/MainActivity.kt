/*
 * Starts the app by checking the network and then asking the server for the latest version code
 * and name, which are saved to preferences. The result picks one of three screens: an update
 * dialog, a one-time intro fragment, or a web view fragment, which is shown only once the needed
 * runtime permissions are held. Any failure shows a no-internet alert whose retry runs the whole
 * check again and whose cancel closes the activity. The intro callbacks and the permission result
 * both go back through checkPermissionAndLoadPage, so the web view always passes the same
 * permission check.
 */
package lib.codemind.com.chiragaccounting

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import lib.codemind.com.chiragaccounting.api.ChiragApi
import lib.codemind.com.chiragaccounting.dto.AppIntroPages
import lib.codemind.com.chiragaccounting.interfaces.NoNetworkAvailableListener
import lib.codemind.com.chiragaccounting.utils.Utils
import org.koin.android.ext.android.inject
import retrofit2.HttpException

/**
 * Start page passed to the web view fragment by showWebViewFragment.
 */
const val base_url = "http://ledger-app.example/mobile_app/"
const val url_version_check = "http://203.0.113.10/mobile_app/apis/app_version_check.php"
const val FCM_TOKEN = "fcm_token"
const val USER_ID = "user_id"
const val FCM_TOKEN_REGISTERED = "fcm_token_registered"
/**
 * Preference keys; checkVersionForUpdate writes the server's version code and version name under
 * these two.
 */
const val VERSION_CODE = "version_code"
const val VERSION_NAME = "version_name"

class MainActivity : AppCompatActivity(), AppIntro.OnFragmentInteractionListener,
                         WebViewFragment.OnFragmentInteractionListener {

    /**
     * Created and shown only on the first version check; retries reuse the same instance without
     * showing it again, and every outcome path dismisses it.
     */
    private lateinit var progressDialog: ProgressDialog

    /**
     * Both are resolved lazily from Koin on first use.
     */
    val chiragApi by inject<ChiragApi>()
    val preferences by inject<SharedPreferences>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setToolbar()
        checkVersionForUpdate()
    }

    private fun checkVersionForUpdate() {
        if (!this::progressDialog.isInitialized) {
            progressDialog = ProgressDialog(this)
            progressDialog.show()
        }
        if (isNetworkAvailable())
            // Runs on the main dispatcher, so await only suspends and the dialog and fragment
            // calls below stay on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // body() is null for an unsuccessful response, which then falls through to the
                    // no-internet alert through the elvis branch.
                    val res = chiragApi.versionCode().await().body()
                    launch(Dispatchers.Main) {
                        progressDialog.dismiss()
                    }
                    // Both values are stored before branching, so they are kept even when the
                    // update dialog ends the activity.
                    res?.let {
                        preferences.edit().putInt(VERSION_CODE, it.versionCode).apply()
                        preferences.edit().putString(VERSION_NAME, it.versionName).apply()
                        // 13 is the version code of this build
                        if (13 < it.versionCode) {
                            // Example: a server version code of 14 shows the update dialog, while
                            // 13 or lower goes on to the intro or the page.
                            showVersionCheckDialog(it.versionName)
                        } else if (!ChiragAccounting.instance.isGivenAppIntro())
                            showAppIntro()
                        else
                            checkPermissionAndLoadPage()

                    } ?: Utils.noInternetAlert(this@MainActivity, retryListener)

                } catch (e: HttpException) {
                    // Thrown by await when the server answers with an HTTP error status.
                    println(e.message())
                    progressDialog.dismiss()
                    Utils.noInternetAlert(this@MainActivity, retryListener)

                } catch (e: Throwable) {
                    // Catches every other failure, such as network or parsing errors, so the user
                    // always gets a retry prompt.
                    println(e.message)
                    progressDialog.dismiss()
                    Utils.noInternetAlert(this@MainActivity, retryListener)
                }
            }
        else {
            // No active connection: skip the request and go straight to the retry prompt.
            Utils.noInternetAlert(this, retryListener)
            progressDialog.dismiss()
        }
    }

    /**
     * Cancel closes the activity; retry starts the whole flow again from the version check.
     */
    private val retryListener = object : NoNetworkAvailableListener {
        override fun onCancel() {
            finish()
        }

        override fun onRetry() {
            checkVersionForUpdate()

        }

    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * The button opens the store app through the market scheme, falls back to the web store page
     * if no app handles that scheme, and then finishes this activity either way.
     */
    fun showVersionCheckDialog(versionName: String) {
        val msg = getString(R.string.new_update_available)
        Utils.showAppUpdateDialog(this, msg, versionName, View.OnClickListener {
            try {
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                        )
                )

            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()

                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                )

            }

            finish()

        })
    }

    /**
     * If permissions are missing, the request is sent and loading resumes from
     * onRequestPermissionsResult.
     */
    fun checkPermissionAndLoadPage() {
        if (checkPermission())
            showWebViewFragment()

    }

    private fun checkPermission(): Boolean {

        // Below API 23, permissions are granted at install time, so there is nothing to ask for.
        return if (Build.VERSION.SDK_INT >= 23) {

            // Collects only the permissions still missing among camera, read storage and write
            // storage.
            val mPermissionResult = ArrayList<String>()
            when {
                (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED) -> mPermissionResult.add(Manifest.permission.CAMERA)
            }
            when {
                (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) -> mPermissionResult.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            when {
                (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) -> mPermissionResult.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (mPermissionResult.isNotEmpty()) {

                ActivityCompat.requestPermissions(
                        this,
                        mPermissionResult.toTypedArray(),
                        PERMISSION_REQUEST_CODE
                )

                // Returning false stops loading the page until the user answers.
                false
            } else {
                true
            }

        } else {
            true
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {

        // The request code is not compared and only the first result is read; on success
        // checkPermissionAndLoadPage checks all three again and asks again for any that are still
        // missing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionAndLoadPage()
        } else {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
        }
    }


    private fun setToolbar() {
        // Hides the action bar so the fragments fill the screen.
        supportActionBar?.hide()
    }

    override fun onBackPressed() {
        // The count check runs first, so backStackEntry is never read on an empty back stack.
        if (supportFragmentManager.backStackEntryCount > 0 && backStackEntry.name == "WebViewFragment")
            // The web view fragment handles back itself and can call onBack to fall back to the
            // default behaviour.
            webViewFragment.onBackPressed()
        else
            super.onBackPressed()
    }

    /**
     * Reads the top back stack entry again on each access.
     */
    private val backStackEntry
        get() = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)

    /**
     * Called by a fragment to run the default back handling without going through the routing in
     * onBackPressed.
     */
    override fun onBack() {
        super.onBackPressed()

    }


    fun showAppIntro() {

        // Replaces whatever is in the container and adds the intro to the back stack under its
        // class name.
        val appIntroFragment = AppIntro.newInstance(getAppIntroPages())
        supportFragmentManager.beginTransaction().replace(R.id.container, appIntroFragment, AppIntro.CLASS_SIMPLE_NAME)
                .addToBackStack(AppIntro.CLASS_SIMPLE_NAME).commit()
    }

    /**
     * A fixed list of three pages, each with a title, text and drawable, in the order they are
     * shown.
     */
    private fun getAppIntroPages(): ArrayList<AppIntroPages> {
        val appIntroPageList = ArrayList<AppIntroPages>()
        appIntroPageList.add(
                AppIntroPages(
                        "Experience",
                        "Experience High quality Graphical reports of your sales and purchase data",
                        R.drawable.app_intro_pages1
                )
        )
        appIntroPageList.add(
                AppIntroPages(
                        "Daily Tracking",
                        "Track daily sales and purchase data on the go.",
                        R.drawable.app_intro_pages2
                )
        )
        appIntroPageList.add(
                AppIntroPages(
                        "GST reports",
                        "Get daily GST collection and Paid data on the go.",
                        R.drawable.app_intro_pages3
                )
        )
        return appIntroPageList
    }


    override fun SkipAndLaunch() {
        // Both callbacks mark the intro as done before loading, so the next launch skips it.
        ChiragAccounting.instance.appIntroCompleted()
        checkPermissionAndLoadPage()
    }

    override fun FinishAndLaunch() {
        ChiragAccounting.instance.appIntroCompleted()
        checkPermissionAndLoadPage()
    }


    companion object {
        private const val TAG = "MainActivity"
        /**
         * Sent with the runtime permission request.
         */
        private const val PERMISSION_REQUEST_CODE = 101

    }

    private fun showWebViewFragment() {

        val webViewFragment = WebViewFragment.newInstance(base_url)
        // The tag and back stack name must match the ones checked in onBackPressed and looked up
        // by webViewFragment.
        supportFragmentManager.beginTransaction().replace(R.id.container, webViewFragment, "WebViewFragment")
                .addToBackStack("WebViewFragment").commit()

    }

    private val webViewFragment
        get() = supportFragmentManager.findFragmentByTag("WebViewFragment") as WebViewFragment
}
