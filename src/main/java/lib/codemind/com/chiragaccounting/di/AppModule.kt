/*
 * Koin module that supplies app-wide singletons: private SharedPreferences, plus a network chain
 * where an OkHttp builder with body logging and one-minute timeouts feeds Retrofit, which builds
 * the ChiragApi. Koin resolves each definition when it is first requested, so one definition can
 * refer to another declared further down.
 */
package lib.codemind.com.chiragaccounting.di

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import lib.codemind.com.chiragaccounting.api.ChiragApi
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

const val PREFERENCE_NAME = "lib.codemind.com.chiragaccounting.preference"

val appModule = module {

    single<SharedPreferences> {
        androidApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    single<ChiragApi> { get<Retrofit>().create(ChiragApi::class.java) }

    single<Retrofit> {
        // Retrofit calls build() on the shared builder, and because this definition is single, it
        // builds only one client.
        Retrofit.Builder().baseUrl(ChiragApi.BASE_URL)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .client(get<OkHttpClient.Builder>().build())
                .build()
    }

    single<HttpLoggingInterceptor> {
        HttpLoggingInterceptor().apply {
            // BODY level logs each request's and response's headers and full body.
            level = HttpLoggingInterceptor.Level.BODY
        }
    }

    single<OkHttpClient.Builder> {
        OkHttpClient.Builder()
                .addInterceptor(get<HttpLoggingInterceptor>())
                .readTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES)
    }
}
