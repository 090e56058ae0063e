/*
 * Stand-in for Flutter's binary messenger. No codec and no Dart VM: it carries method calls between
 * the platform handlers of MethodChannel and the Dart side, which the example and the tests play.
 * As in Flutter, each call arrives later on the main thread, a call to a channel without a handler
 * on the other side gets notImplemented, and a reply may be given once only.
 */
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper

class BinaryMessenger(looper: Looper) {
    // Asynchronous, as Flutter's platform task queue: a pending frame's sync barrier does not hold it.
    private val mainThread = Handler.createAsync(looper)
    private val platformHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    internal fun setPlatformHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /** The Dart side: how Dart answers the calls that the platform makes on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** The Dart side: invokes [method] on [channel]'s platform handler; [reply] gets its answer. */
    fun invokeFromDart(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) =
        deliver(channel, MethodCall(method, arguments), reply, toDart = false)

    internal fun deliver(channel: String, call: MethodCall, reply: MethodChannel.Result?, toDart: Boolean) {
        val once = OnceReply(reply)
        mainThread.post {
            val handler = if (toDart) dartHandlers[channel] else platformHandlers[channel]
            if (handler == null) once.notImplemented() else handler.onMethodCall(call, once)
        }
    }

    private class OnceReply(private val reply: MethodChannel.Result?) : MethodChannel.Result {
        private var submitted = false

        private fun submit(answer: MethodChannel.Result.() -> Unit) {
            check(!submitted) { "Reply already submitted" }
            submitted = true
            reply?.answer()
        }

        override fun success(result: Any?) = submit { success(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            submit { error(errorCode, errorMessage, errorDetails) }
        override fun notImplemented() = submit { notImplemented() }
    }
}
