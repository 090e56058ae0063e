/*
 * Drives the auth page that a login opens, through the Host harness. Each test sends login over
 * the channel and builds the started LoginAuthActivity by hand. It then taps views or protocol
 * links, or advances the main looper, and checks what Dart was answered and which activities were
 * started. The tests cover protocol links and the bridge activity, consent and its snapshot, page
 * layout and clause trimming, rebuilding a blank page, reordering a live page to the front, and
 * teardown through discard or destroying the host.
 */
package com.ixvevo.ixvevo_app

import android.content.Intent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.mobile.auth.gatewayauth.PrivacyDialogActivity
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthPageTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own MainActivity
     * and engine.
     */
    private val host = Host()

    @Test
    fun protocolLinkSuspendsWithItsSlug() {
        val reply = host.login()
        host.authPage().get().field<TextView>("mProtocolTV").tapLink("《隐私政策》")

        // A protocol link tap answers the pending login with -9 and the link's slug. It also
        // starts both a MainActivity intent and the protocol-action intent, and each
        // nextStartedActivity call pops one of them.
        assertEquals("-9", reply.code)
        assertEquals("privacy", reply.map["slug"])
        assertEquals(MainActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component?.className)
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(AliyunOneClick.PROTOCOL_ACTION, intent.action)
        assertEquals("《隐私政策》", intent.getStringExtra("name"))
        val bridge = Robolectric.buildActivity(ProtocolBridgeActivity::class.java, intent).setup().get()
        // Given that intent, the bridge activity is expected to finish itself at once.
        assertTrue(bridge.isFinishing)
    }

    @Test
    fun bridgeMatchesUrlBeforeName() {
        // Each row holds a url, a link name and the expected code, or null for no answer. An
        // agreement slug in the url wins over a privacy name and gives -8. An empty url falls back
        // to the name and gives -11. When neither matches, the login stays pending.
        for ((url, name, code) in listOf(
            Triple("https://x.example/p.html?slug=agreement", "《隐私政策》", "-8"),
            Triple("", "《天翼账号服务与隐私协议》", "-11"),
            Triple("https://x.example/other", "其他", null),
        )) {
            val reply = host.login()
            val intent = Intent(AliyunOneClick.PROTOCOL_ACTION).putExtra("url", url).putExtra("name", name)
            Robolectric.buildActivity(ProtocolBridgeActivity::class.java, intent).setup()
            assertEquals(name, code, if (reply.answered) reply.code else null)
            // A login left unanswered is discarded, or the next login in the loop would be refused
            // as still in progress.
            if (!reply.answered) host.send("discard")
        }
    }

    @Test
    fun consentChecksThePageBoxAndAnswersWithASnapshot() {
        // With no login started, setConsent answers false. setConsentWithSnapshot reports the page
        // unavailable, unchecked, with an empty snapshot path.
        assertEquals(false, host.send("setConsent").value)
        assertEquals(mapOf("available" to false, "checked" to false, "snapshot" to ""), host.send("setConsentWithSnapshot").value)

        val reply = host.login()
        val auth = host.authPage().get()
        auth.tap("mLoginRL")
        // Tapping login with the box unchecked is expected to open PrivacyDialogActivity, whose
        // protocol text must lack the operator clause.
        val alert = host.started(PrivacyDialogActivity::class.java).get()
        assertFalse(alert.field<TextView>("mProtocolTV").text.contains("天翼账号认证服务条款"))
        alert.tapText("同意并继续")

        // Agreeing in the dialog ticks the page's own checkbox and closes the dialog, but does not
        // go on to log in, so the reply stays open.
        assertTrue(auth.field<CheckBox>("mProtocolSelectCB").isChecked)
        assertTrue(alert.isFinishing)
        assertFalse(reply.answered)
        // The snapshot reply is only read after idle(100), giving the work behind it time to run.
        val snapshot = host.send("setConsentWithSnapshot").also { idle(100) }.map
        assertEquals(true, snapshot["available"])
        assertEquals(true, snapshot["checked"])
        assertTrue((snapshot["snapshot"] as String).endsWith(".jpg"))
    }

    @Test
    fun pageIsAlignedAndLosesTheOperatorClause() {
        host.login()
        val auth = host.authPage().get()
        idle(500)
        val density = auth.resources.displayMetrics.density
        val number = auth.field<ViewGroup>("mNumberRL")

        // The number row is expected to be 44 dp tall with 36 dp of left padding, each rounded to
        // pixels. At density 2.0 that is 88 and 72 px.
        assertEquals((44 * density).roundToInt(), number.height)
        assertEquals((36 * density).roundToInt(), number.paddingLeft)
        assertSame(auth.window.decorView.withText("×")!!.parent, number.parent)
        assertEquals(
            "我已阅读并同意《用户协议》和《隐私政策》、《天翼账号服务与隐私协议》",
            auth.field<TextView>("mProtocolTV").text.toString(),
        )
        // Global layouts are counted over another 500 ms. Zero means nothing keeps adjusting the
        // page frame after frame.
        var layouts = 0
        auth.window.decorView.viewTreeObserver.addOnGlobalLayoutListener { layouts++ }
        idle(500)
        assertEquals("the page settles", 0, layouts)
    }

    @Test
    fun operatorClauseGoesWithOneSeparator() {
        host.login()
        host.authPage().get().tap("mLoginRL")
        val alert = host.started(PrivacyDialogActivity::class.java)
        val text = alert.get().field<TextView>("mProtocolTV")
        // Each pair is the shown text and what should be left. The operator clause goes together
        // with one adjoining separator, 和 before it or 、 after it, or alone when it has no
        // separator.
        for ((shown, left) in listOf(
            "同意《用户协议》和《天翼账号认证服务条款》" to "同意《用户协议》",
            "同意《天翼账号认证服务条款》、《用户协议》" to "同意《用户协议》",
            "同意天翼账号认证服务条款" to "同意",
        )) {
            text.text = shown
            // Pausing and resuming the alert is what makes it rewrite its text, so each new text
            // is set before this.
            alert.pause().resume()
            assertEquals(left, text.text.toString())
        }
    }

    @Test
    fun blankPageIsRebuiltOnceThenFails() {
        val reply = host.login()
        // The page is never built here, so it stays blank. Two LoginAuthActivity starts are
        // expected by 1920 ms, with Dart still unanswered. After another 1800 ms the login fails
        // with the load-failure message.
        idle(1800)
        assertEquals(LoginAuthActivity::class.java.name, shadowOf(host.app).nextStartedActivity?.component?.className)
        idle(120)
        assertEquals(LoginAuthActivity::class.java.name, shadowOf(host.app).nextStartedActivity?.component?.className)
        assertFalse(reply.answered)

        idle(1800)
        assertEquals("号码认证页加载失败，请重新进入登录", reply.map["message"])
    }

    @Test
    fun hostResumingOverALivePageBringsThePageBack() {
        host.login()
        host.authPage()
        // The host is paused and resumed while the page is alive. Within 250 ms the page is
        // expected to be started again with FLAG_ACTIVITY_REORDER_TO_FRONT.
        host.main.pause().resume()
        idle(250)

        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(LoginAuthActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun discardAnswersOnceEveryPageIsDestroyed() {
        val login = host.login()
        val auth = host.authPage()
        // Consent is set before the discard, and the -2 answer carries it as consent true.
        host.send("setConsent")
        val discard = host.send("discard")
        idle(100)

        assertEquals("-2", login.code)
        assertEquals(true, login.map["consent"])
        assertTrue(auth.get().isFinishing)
        // Discard answers only once the page is destroyed. A finishing page is not enough.
        assertFalse(discard.answered)
        destroy(auth)
        assertEquals(true, discard.value)
    }

    @Test
    fun destroyingTheHostDisposesTheLogin() {
        val login = host.login()
        // Goes through MainActivity.onDestroy, which disposes the AliyunOneClick.
        destroy(host.main)

        assertEquals("-2", login.code)
    }
}
