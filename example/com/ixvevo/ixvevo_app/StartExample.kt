/*
 * The start example (mvn -Pexample test): launches MainActivity under Robolectric and plays the
 * Dart side, the user and Android's part. It logs in through the one-tap login channel and prints
 * the reply, then opens a PDD link through the PDD channel and prints that reply.
 * -Dlogin.secret and -Dlogin.hero set the secret and the hero image URL.
 */
package com.ixvevo.ixvevo_app

import android.os.Looper
import android.view.View
import com.mobile.auth.gatewayauth.LoginAuthActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private class Reply : MethodChannel.Result {
        var value: Any? = "(no reply)"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = main.get().flutterEngine!!.dartExecutor.binaryMessenger
        fun send(channel: String, method: String, arguments: Any?) = Reply().also {
            messenger.invokeFromDart("com.ixvevo.ixvevo_app/$channel", method, arguments, it)
            idle(100)
        }

        val login = send(
            "aliyun_one_click",
            "login",
            mapOf(
                "secretInfo" to System.getProperty("login.secret", "example-secret"),
                "backgroundUrl" to System.getProperty("login.hero", ""),
                "showWx" to true,
                "showQq" to true,
            ),
        )
        // Android's part: the SDK started its auth page, which covers MainActivity.
        val page = shadowOf(main.get().application).nextStartedActivity
        val auth = Robolectric.buildActivity(LoginAuthActivity::class.java, page).setup()
        main.pause()
        idle(500)
        println("setConsent: " + send("aliyun_one_click", "setConsent", null).value)
        // The user taps 一键登录.
        val loginButton = LoginAuthActivity::class.java.getDeclaredField("mLoginRL").apply { isAccessible = true }
        (loginButton.get(auth.get()) as View).performClick()
        idle(100)
        println("login: " + login.value)
        // Robolectric deletes its cache folder after the run, so the page's JPEG is kept in target/.
        val snapshot = File((login.value as Map<*, *>)["snapshot"] as String)
        println("auth page snapshot kept as " + snapshot.copyTo(File("target/login-snapshot.jpg"), overwrite = true).absolutePath)

        main.resume()
        val open = send("pdd_native", "open", mapOf("url" to "https://mobile.yangkeduo.com/goods.html?goods_id=1"))
        // Android's part: the PDD app takes the foreground.
        main.pause()
        println("open: " + open.value)
    }
}
