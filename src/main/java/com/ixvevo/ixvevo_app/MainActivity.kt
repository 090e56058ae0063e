/*
 * The Flutter host activity. It opens the one-tap login and PDD channels on the engine's messenger,
 * hands their calls to one AliyunOneClick and one PddNative, and disposes the login on destroy.
 */
package com.ixvevo.ixvevo_app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Kept so that onDestroy can dispose the same AliyunOneClick the login channel calls into. It
     * stays null until configureFlutterEngine runs, which is why onDestroy uses a safe call.
     */
    private var aliyunOneClick: AliyunOneClick? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val loginChannel = MethodChannel(messenger, "com.ixvevo.ixvevo_app/aliyun_one_click")
        // AliyunOneClick is handed the login channel itself, so it can also call into Dart on that
        // channel, not only answer the calls it receives.
        val oneClick = AliyunOneClick(this, loginChannel).also { aliyunOneClick = it }
        // Missing arguments get defaults: strings become "" through orEmpty, and a flag counts
        // only if it is an explicit true. prewarmHero and setConsent answer at once with their
        // return value. login, setConsentWithSnapshot and discard take the result and answer it
        // themselves later. Any other method gets notImplemented.
        loginChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "login" -> oneClick.login(
                    call.argument<String>("secretInfo").orEmpty(),
                    call.argument<String>("backgroundUrl").orEmpty(),
                    call.argument<Boolean>("showWx") == true,
                    call.argument<Boolean>("showQq") == true,
                    call.argument<Boolean>("showTb") == true,
                    result,
                )
                "prewarmHero" -> result.success(oneClick.prewarmHero(call.argument<String>("url").orEmpty()))
                "setConsent" -> result.success(oneClick.setConsent())
                "setConsentWithSnapshot" -> oneClick.setConsentWithSnapshot(result)
                "discard" -> oneClick.discard(result)
                else -> result.notImplemented()
            }
        }

        val pddNative = PddNative(this)
        // Only "open" is handled on this channel, and an absent url becomes "".
        MethodChannel(messenger, "com.ixvevo.ixvevo_app/pdd_native").setMethodCallHandler { call, result ->
            if (call.method == "open") pddNative.open(call.argument<String>("url").orEmpty(), result) else result.notImplemented()
        }
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy. AuthPageTest expects a login still pending at this
        // point to be answered with -2.
        aliyunOneClick?.dispose()
        super.onDestroy()
    }
}
