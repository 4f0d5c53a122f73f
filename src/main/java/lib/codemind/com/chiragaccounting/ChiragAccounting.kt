/*
 * Sets up the process-wide application object. It opens private shared preferences, publishes
 * itself in the static instance and starts Koin with appModule. The intro flag helpers read and
 * write one boolean through instance, so they only work after onCreate has run.
 */
package lib.codemind.com.chiragaccounting

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import lib.codemind.com.chiragaccounting.di.appModule

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class ChiragAccounting : Application() {

    lateinit var preference : SharedPreferences

    override fun onCreate() {
        super.onCreate()
        preference = getSharedPreferences(PREFERENCE_NAME,
            Context.MODE_PRIVATE)
        instance = this

        startKoin {
            androidContext(this@ChiragAccounting)
            modules(appModule)
        }
    }

    fun isGivenAppIntro() : Boolean =
        instance.preference.getBoolean(APP_LAUNCHING_FIRST_TIME, false)

    fun appIntroCompleted() {
        // apply() writes the flag asynchronously, without blocking the caller.
        instance.preference.edit().putBoolean(APP_LAUNCHING_FIRST_TIME, true).apply()
    }

    companion object {

        private const val PREFERENCE_NAME : String =
            "com.fauxiq.accounting.chirag.preference"

        lateinit var instance: ChiragAccounting

        private const val APP_LAUNCHING_FIRST_TIME : String =
            "App launching for the first time"
    }
}
