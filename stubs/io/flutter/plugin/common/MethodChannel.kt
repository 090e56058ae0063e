/*
 * Stand-in for Flutter's MethodChannel: a named channel on a BinaryMessenger. The platform sets
 * its handler here and calls Dart with invokeMethod.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setPlatformHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) =
        messenger.deliver(name, MethodCall(method, arguments), callback, toDart = true)
}
