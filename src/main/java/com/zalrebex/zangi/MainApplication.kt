/*
 * The Application subclass. onCreate stores the instance, starts the Engine services and registers
 * the network receiver. Its companion gives the context, a main-thread handler and one shared
 * thread pool, each under several names.
 */
package com.zalrebex.zangi

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The application object of both trees. Its context, main-thread handler and executors are reached
 * under each name that the callers use.
 */
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before startServices, because Engine's startup calls getInstance(). A read before
        // onCreate throws.
        instance = this
        Engine.getInstance().startServices()
        // Connectivity broadcasts reach only receivers registered at run time.
        registerReceiver(NetworkChangeReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    companion object {
        private lateinit var instance: MainApplication
        private val handler by lazy { Handler(Looper.getMainLooper()) }
        /**
         * A cached pool makes threads on demand and reuses idle ones, with no upper bound.
         */
        private val pool: ExecutorService by lazy { Executors.newCachedThreadPool() }

        @JvmStatic fun getInstance(): MainApplication = instance
        @JvmStatic fun getMainContext(): Context = instance.applicationContext
        @JvmStatic fun getContext(): Context = getMainContext()
        @JvmStatic fun getAppContext(): Context = getMainContext()
        @JvmStatic fun getMainHandler(): Handler = handler
        /**
         * This returns the background pool, not the main thread. Work run here must post to
         * getMainHandler() to touch views.
         */
        @JvmStatic fun getMainExecutor(): ExecutorService = pool
        @JvmStatic fun getExecutor(): ExecutorService = pool
        @JvmStatic fun getBackgroundExecutor(): ExecutorService = pool

        val mainContext: Context @JvmName("mainContextValue") get() = getMainContext()
        val context: Context @JvmName("contextValue") get() = getMainContext()
        val mainHandler: Handler @JvmName("mainHandlerValue") get() = handler
        val mainExecutor: ExecutorService @JvmName("mainExecutorValue") get() = pool
    }
}
