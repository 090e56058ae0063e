/*
 * Covers the one-tap login flow from Dart's side. Each test sends login through Host and builds
 * the auth page. It then taps page views or plays the SDK's callbacks through the listener the app
 * registered, and checks the map Dart gets back: errorCode, message, ok, accessToken or snapshot.
 * Cases include a token with a JPEG page snapshot, refusals and cancels, mapping SDK codes, and
 * hand-back views that suspend the attempt while keeping the page. Also covered are later logins
 * that resume the kept page, and callbacks from older or suspended attempts being ignored.
 */
package com.ixvevo.ixvevo_app

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import com.mobile.auth.gatewayauth.LoginAuthActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    private val host = Host()

    private fun assertJpeg(path: Any?) {
        val bytes = File(path as String).readBytes()
        // A JPEG file starts with the bytes FF D8, and the file must also decode to a bitmap wider
        // than zero.
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width > 0)
    }

    @Test
    fun consentAndOneTapAnswerTokenWithPageSnapshot() {
        val reply = host.login()
        val auth = host.authPage().get()
        val body = auth.field<ViewGroup>("mMainRelativeLayout")
        assertNotNull(body.withText("×"))
        assertNotNull(body.withText("密码登录"))
        assertTrue(body.background.javaClass.name.contains("LoginBackgroundDrawable"))
        // With a page up, setConsent answers true. AuthPageTest shows it answers false when no
        // page exists.
        assertEquals(true, host.send("setConsent").value)

        auth.tap("mLoginRL")

        assertEquals(true, reply.map["ok"])
        assertTrue((reply.map["accessToken"] as String).isNotBlank())
        assertJpeg(reply.map["snapshot"])
        assertTrue(auth.isFinishing)
    }

    @Test
    fun blankSecretAndSecondLoginAreRefused() {
        // A secret of only a space counts as not configured and is answered with -1.
        val blank = host.login(secret = " ")
        assertEquals("-1", blank.code)
        assertTrue((blank.map["message"] as String).startsWith("一键登录尚未配置"))

        val first = host.login()
        val second = host.login()
        // While the first login is pending, a second one is refused at once, and the first stays
        // unanswered.
        assertTrue((second.map["message"] as String).startsWith("一键登录正在处理中"))
        assertFalse(first.answered)
    }

    @Test
    fun closeAndBackCancel() {
        val closed = host.login()
        val auth = host.authPage().get()
        // Both the × view and back press cancel with -2.
        auth.tapText("×")
        assertEquals("-2", closed.code)
        assertTrue(auth.isFinishing)

        val backed = host.login()
        @Suppress("DEPRECATION")
        host.authPage().get().onBackPressed()
        idle()
        assertEquals("-2", backed.code)
    }

    @Test
    fun sdkFailureCodesMapToFlutterCodes() {
        // 700010 and 700011 map to -2 and 600008 maps to -10. Any other code, or text that is not
        // JSON, maps to -1.
        for ((json, code) in listOf(
            """{"code":"700010"}""" to "-2",
            """{"code":"700011"}""" to "-2",
            """{"code":"600008"}""" to "-10",
            """{"code":"600011"}""" to "-1",
            "not json" to "-1",
        )) {
            val reply = host.login()
            host.sdkListener().onTokenFailed(json)
            idle()
            assertEquals(json, code, reply.code)
        }
        val other = host.login()
        host.sdkListener().onTokenFailed("""{"code":"600011"}""")
        idle()
        // For an unmapped code, the message quotes the SDK code.
        assertEquals("一键登录失败（600011），请使用验证码登录", other.map["message"])

        val blankToken = host.login()
        // A success whose token is blank is still answered as a failure with -1.
        host.sdkListener().onTokenSuccess("""{"code":"600000","token":"  "}""")
        idle()
        assertEquals("-1", blankToken.code)
        assertEquals("一键登录未返回有效凭证，请使用验证码登录", blankToken.map["message"])
    }

    @Test
    fun editIconHandsBackToFlutterAfterPrepareTransition() {
        val reply = host.login(wx = true)
        val auth = host.authPage()
        // The number row's second child is the edit icon.
        val icon = auth.get().field<ViewGroup>("mNumberRL").getChildAt(1)

        icon.performClick()
        idle(500)

        assertEquals("-3", reply.code)
        // Dart first gets a prepareTransition call carrying the same snapshot path as the reply,
        // and only then the -3 reply. The page is kept, not finishing, so a later login can resume
        // it.
        assertEquals(listOf("prepareTransition", "snapshot " + reply.map["snapshot"], "reply -3"), host.log)
        assertJpeg(reply.map["snapshot"])
        assertFalse(auth.get().isFinishing)
    }

    @Test
    fun eachHandBackViewSuspendsWithItsCodeAndOnlyFlaggedIconsShow() {
        // With only the qq and tb flags set, the body shows the 淘 text and exactly one ImageView,
        // the qq icon.
        var reply = host.login(qq = true, tb = true)
        val auth = host.authPage().get()
        val body = auth.field<ViewGroup>("mMainRelativeLayout")
        assertNotNull(body.withText("淘"))
        val icons = (0 until body.childCount).map { body.getChildAt(it) }
            .filter { it is ImageView }
        assertEquals(1, icons.size)

        // The pairs are 密码登录 to -4, the icon to -6 and 淘 to -7. After each hand-back a new login
        // resumes the kept page, so the next view is tapped on the same page.
        for ((view, code) in listOf(body.withText("密码登录")!! to "-4", icons[0] to "-6", body.withText("淘")!! to "-7")) {
            view.performClick()
            idle(500)
            assertEquals(code, reply.code)
            reply = host.login()
        }
    }

    @Test
    fun laterLoginResumesTheKeptPageToAToken() {
        host.login()
        val auth = host.authPage().get()
        auth.field<ViewGroup>("mNumberRL").getChildAt(1).performClick()
        idle(500)

        // A login made while a page is kept does not open a new page. It brings the kept one to
        // the front with REORDER_TO_FRONT, and the tap then answers with a token.
        val resumed = host.login()
        val reorder = shadowOf(host.app).nextStartedActivity
        assertEquals(LoginAuthActivity::class.java.name, reorder.component?.className)
        assertTrue(reorder.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        host.send("setConsent")
        auth.tap("mLoginRL")

        assertEquals(true, resumed.map["ok"])
    }

    @Test
    fun resumingADeadPageFails() {
        host.login()
        val auth = host.authPage()
        auth.get().tapText("密码登录")
        idle(500)
        destroy(auth)

        val reply = host.login()
        // The kept page was destroyed, so resuming it fails with the page-closed message. A
        // further login is not refused but stays pending like a fresh start.
        assertEquals("号码认证页已关闭，请重新进入一键登录", reply.map["message"])
        assertFalse(host.login().answered)
    }

    @Test
    fun callbacksOfAnOlderAttemptAreIgnored() {
        val first = host.login()
        // Captured during the first attempt. After discard and a second login, its callbacks must
        // not answer the second login. Only callbacks through the listener in place then count.
        val stale = host.sdkListener()
        host.send("discard")
        assertEquals("-2", first.code)

        val second = host.login()
        stale.onTokenSuccess("""{"code":"600000","token":"old"}""")
        stale.onTokenFailed("""{"code":"600008"}""")
        idle()
        assertFalse(second.answered)

        host.sdkListener().onTokenFailed("""{"code":"600008"}""")
        idle()
        assertEquals("-10", second.code)
    }

    @Test
    fun suspendedAttemptIgnoresSdkCallbacksUntilResumed() {
        val reply = host.login()
        val auth = host.authPage().get()
        auth.tapText("密码登录")
        idle(500)
        // After the 密码登录 hand-back the attempt is suspended, so this failure callback leaves the
        // -4 answer untouched. Once a login resumes it, callbacks are honoured again.
        host.sdkListener().onTokenFailed("""{"code":"700000"}""")
        idle()
        assertEquals("-4", reply.code)

        val resumed = host.login()
        host.sdkListener().onTokenFailed("""{"code":"600008"}""")
        idle()
        assertEquals("-10", resumed.code)
    }

    @Test
    fun protocolWithoutALivePageFailsWithItsCode() {
        val reply = host.login()
        idle()
        // Dispatched with no page built: the answer is -11 with an empty snapshot, and Dart gets
        // no prepareTransition call.
        AliyunOneClick.dispatchProtocol("ctcc")
        assertEquals("-11", reply.code)
        assertEquals("", reply.map["snapshot"])
        assertNull(host.log.firstOrNull { it == "prepareTransition" })
    }
}
