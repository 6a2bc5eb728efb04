/*
 * Delivers messages on the main thread to one settable callback; clear drops queued messages and
 * the callback, so later sends reach nothing until setCallback runs again.
 */
package com.ralreza.library.base

import android.os.*

class YHandler : Handler(Looper.getMainLooper()) {

    interface Callback {
        fun handleMessage(msg: Message)
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun send(what: Int, obj: Any?) = sendMessage(obtainMessage(what, obj))

    fun clear() {
        removeCallbacksAndMessages(null)
        callback = null
    }

    override fun handleMessage(msg: Message) {
        callback?.handleMessage(msg)
    }
}
