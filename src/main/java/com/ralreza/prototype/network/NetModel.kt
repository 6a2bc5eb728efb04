/*
 * Posts request bytes to a path under the hongbao.server system property on a new thread and
 * parses the reply body as a Reply. Callbacks run on that worker thread, and an exception from any
 * step goes to onFailure.
 */
package com.ralreza.prototype.network

import com.ralreza.prototype.data.proto.HongBaoProto.Reply
import java.net.URL
import kotlin.concurrent.thread

fun interface Cancelable {
    fun cancel()
}

interface NetCallback {
    fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?)
    fun onFailure(e: Exception?)
}

class NetModel {

    fun send(path: String, data: ByteArray?, callback: NetCallback): Cancelable {
        val url = URL(System.getProperty("hongbao.server", "http://localhost:8080/") + path)
        val worker = thread {
            try {
                val connection = url.openConnection().apply { doOutput = true }
                connection.getOutputStream().use { it.write(data ?: ByteArray(0)) }
                val reply = connection.getInputStream().use { Reply.parseFrom(it) }
                callback.onSuccess(reply.code, reply.msg, reply.data.toByteArray(), null)
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
        // Cancelling interrupts the worker thread.
        return Cancelable(worker::interrupt)
    }
}
