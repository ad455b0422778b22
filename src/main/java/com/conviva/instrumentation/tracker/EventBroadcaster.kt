/*
 * Keeps at most one event callback and a weak reference to a Context, and passes each
 * sendBroadCast action and data map to that callback. register replaces any earlier registration
 * and unRegister clears both fields. All three methods take the same lock, so a send cannot
 * interleave with a registration change. Exceptions are printed rather than thrown to the caller.
 */
package com.conviva.instrumentation.tracker

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Delivers events captured by the instrumentation SDK to the registered callback
 */
object EventBroadcaster {

    const val NETWORK_EVENT = "com.conviva.network.NETWORK_EVENT"
    const val CLICK_EVENT = "com.conviva.events.CLICK_EVENT"

    /**
     * Weak, so holding it here does not keep the Context alive.
     */
    private var contextWkRef: WeakReference<Context>? = null

    private val lock = Object()
    fun register(
        context: Context,
        mCallback: Callback,
    ) {
        try {
            synchronized(lock) {
                try {
                    // Re-enters the same lock, which JVM monitors allow, so this nested call
                    // cannot deadlock.
                    unRegister()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                contextWkRef = WeakReference(context)
                callback = mCallback
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun unRegister() {
        try {
            synchronized(lock) {
                callback = null
                contextWkRef = null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun sendBroadCast(
        intentAction: String,
        data: HashMap<String, Any?>,
    ) {
        try {
            synchronized(lock) {
                // The callback runs on the caller's thread while the lock is held, so a slow
                // callback delays other sends and any registration change; with no callback
                // registered, the event is dropped.
                callback?.onEvent(intentAction, data)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    var callback: Callback? = null

    fun interface Callback {
        fun onEvent(
            intentAction: String,
            data: HashMap<String, Any?>,
        )
    }
}
