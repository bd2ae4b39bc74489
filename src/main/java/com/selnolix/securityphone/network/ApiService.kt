/*
 * Configures one OkHttpClient (10-second connect, write and read timeouts, logging,
 * RetryInterceptor(3)) and two Retrofit instances that share it, both with RxJava2 call adapters
 * and Gson using Json.instance. create builds service interfaces against baseUrl and mqttCreate
 * against the MQTT host, and both store their results in the same SERVICES map. Setting
 * securityphone.api sends both Retrofits to that URL.
 */
package com.selnolix.securityphone.network

import com.selnolix.securityphone.network.json.Json
import com.selnolix.securityphone.support.RetryInterceptor
import com.parkingwang.okhttp3.LogInterceptor.LogInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiService {

    private const val TIMEOUT_SECONDS = 10L
    const val BASE_URL_DEBUG = "http://staging.service.example/"
    const val BASE_URL_RELEASE = " https://api.service.example/"
    const val BASE_MQTT_URL_RELEASE = "https://broker.service.example"

    /**
     * The system property "securityphone.api" points both base URLs at another server (e.g. a
     * stand-in on this machine); without it the release hosts are used.
     */
    private val apiOverride: String? = System.getProperty("securityphone.api")

    /**
     * Evaluated once when the object initialises, so later changes to the property reach neither
     * this value nor either Retrofit.
     */
    val baseUrl = apiOverride ?: BASE_URL_RELEASE

    private val retrofit: Retrofit
    private val mqttRetrofit: Retrofit
    /**
     * Keyed by interface class and shared by create and mqttCreate, so the latest call for a class
     * replaces its entry.
     */
    private val SERVICES = HashMap<Class<*>, Any?>()

    val okHttpClient :  OkHttpClient

    init {

        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        builder.addInterceptor(LogInterceptor())
        builder.addInterceptor(RetryInterceptor(3))
        okHttpClient = builder.build()


        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Json.instance))
            .client(okHttpClient)
            .build()

        mqttRetrofit = Retrofit.Builder()
            .baseUrl(apiOverride ?: BASE_MQTT_URL_RELEASE)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Json.instance))
            .client(okHttpClient)
            .build()
    }



    /**
     * Returns the stored entry only if its runtime class equals clazz; otherwise retrofit builds a
     * new implementation, which is stored under clazz.
     */
    fun <T> create(clazz: Class<T>): T {
        val service = SERVICES[clazz]
        return if (service != null && service.javaClass == clazz) {
            clazz.cast(service)!!
        } else {
            val newService = retrofit.create(clazz)
            SERVICES[clazz] = newService
            clazz.cast(newService)!!
        }

    }

    /**
     * Same lookup as create, but a miss is built with mqttRetrofit.
     */
    fun <T> mqttCreate(clazz: Class<T>): T {
        val service = SERVICES[clazz]
        return if (service != null && service.javaClass == clazz) {
            clazz.cast(service)!!
        } else {
            val newService = mqttRetrofit.create(clazz)
            SERVICES[clazz] = newService
            clazz.cast(newService)!!
        }

    }

}
