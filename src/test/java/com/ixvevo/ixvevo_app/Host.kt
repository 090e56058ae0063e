/*
 * Test harness: one MainActivity under Robolectric, with the Dart side played through its engine's
 * messenger and Android's part (building the activities the app starts) done by hand.
 */
package com.ixvevo.ixvevo_app

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

const val LOGIN = "com.ixvevo.ixvevo_app/aliyun_one_click"
const val PDD = "com.ixvevo.ixvevo_app/pdd_native"

/** Runs the main looper for [millis], a frame (15 ms) at a time, so work posted for a frame runs in it. */
fun idle(millis: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    for (step in 0 until millis step 15) looper.idleFor(minOf(15, millis - step), TimeUnit.MILLISECONDS)
}

/** What Dart got back; [log] records the order of replies and of the calls Dart answered. */
class Reply(private val log: MutableList<String>? = null) : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    val map get() = value as Map<*, *>
    val code get() = map["errorCode"]

    override fun success(result: Any?) {
        answered = true
        value = result
        log?.add("reply ${(result as? Map<*, *>)?.get("errorCode")}")
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("error $errorCode")

    override fun notImplemented() = success("notImplemented")
}

class Host {
    init {
        // Frames come as the clock advances, as on a phone, so per-frame loops can be idled through.
        ShadowChoreographer.setPaused(true)
    }

    val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = main.get().application!!
    val log = mutableListOf<String>()
    private val messenger = main.get().flutterEngine!!.dartExecutor.binaryMessenger

    init {
        idle(100)
        messenger.setDartHandler(LOGIN) { call, result ->
            log += call.method
            log += "snapshot " + (call.argument<String>("snapshot") ?: "")
            result.success(null)
        }
    }

    fun send(method: String, arguments: Any? = null, channel: String = LOGIN) = Reply(log).also {
        messenger.invokeFromDart(channel, method, arguments, it)
        idle()
    }

    fun login(secret: String = "secret", hero: String = "", wx: Boolean = false, qq: Boolean = false, tb: Boolean = false) =
        send("login", mapOf("secretInfo" to secret, "backgroundUrl" to hero, "showWx" to wx, "showQq" to qq, "showTb" to tb))

    /** Android's part: builds the activity that was started last, which must be of [type]. */
    fun <T : Activity> started(type: Class<T>): ActivityController<T> {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().also { idle(100) }
    }

    fun authPage() = started(LoginAuthActivity::class.java)

    /** The listener that the app gave the number-auth SDK, to play the SDK's own callbacks. */
    fun sdkListener(): TokenResultListener = PhoneNumberAuthHelper.instance!!.listener!!
}

fun destroy(page: ActivityController<*>) {
    page.pause().stop().destroy()
    idle(100)
}

@Suppress("UNCHECKED_CAST")
fun <T> Activity.field(name: String): T = javaClass.getDeclaredField(name).run {
    isAccessible = true
    get(this@field) as T
}

fun Activity.tap(field: String) {
    field<View>(field).performClick()
    idle(100)
}

/** The view whose text is [text] on this page, depth first. */
fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

fun Activity.tapText(text: String) {
    window.decorView.withText(text)!!.performClick()
    idle(100)
}

/** Taps the protocol link named [name] in this text view. */
fun TextView.tapLink(name: String) {
    val start = text.indexOf(name)
    (text as Spanned).getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(this)
    idle(100)
}
