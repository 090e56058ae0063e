/*
 * Tests the shop-link channel. open starts an ACTION_VIEW intent for the URL and answers true only
 * once the host pauses, meaning something else took the foreground. It answers false for a URL
 * that is not HTTPS on the shop hosts or their subdomains, and for a second request while one is
 * pending. It also answers false when no activity can take the link, and when no pause comes
 * within the probe time.
 */
package com.ixvevo.ixvevo_app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PddNativeTest {
    private val host = Host()

    private fun open(url: String) = host.send("open", mapOf("url" to url), PDD)

    @Test
    fun linkOpensWhenTheAppLeavesTheForeground() {
        val reply = open("https://mobile.yangkeduo.com/goods.html?goods_id=1")
        idle(100)
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://mobile.yangkeduo.com/goods.html?goods_id=1", intent.dataString)
        // Starting the intent is not enough to answer, so the reply waits for the pause.
        assertFalse(reply.answered)

        host.main.pause()
        assertEquals(true, reply.value)
    }

    @Test
    fun onlyHttpsOnTheShopHostsOrTheirSubdomainsIsOpened() {
        // Refused URLs: plain http, a host that only ends in the shop name without a dot boundary,
        // a host that only starts with a shop domain, and text that is not a URL. Accepted URLs
        // include the bare host and a mixed-case subdomain.
        for (url in listOf("http://mobile.yangkeduo.com/a", "https://evilyangkeduo.com/a", "https://pinduoduo.com.evil.example/a", "::")) {
            assertEquals(url, false, open(url).value)
        }
        for (url in listOf("https://yangkeduo.com/a", "https://m.PINDUODUO.com/a")) {
            val reply = open(url)
            idle(100)
            host.main.pause().resume()
            assertEquals(url, true, reply.value)
        }
    }

    @Test
    fun oneRequestAtATime() {
        val first = open("https://mobile.yangkeduo.com/a")
        assertEquals(false, open("https://mobile.yangkeduo.com/b").value)
        idle(100)
        host.main.pause()
        assertEquals(true, first.value)
    }

    @Test
    fun nothingTakingTheForegroundWithinTheProbeIsFalse() {
        val reply = open("https://mobile.yangkeduo.com/a")
        // Still unanswered at 850 ms and false by 950 ms. A pause after that does not turn the
        // answer into true.
        idle(850)
        assertFalse(reply.answered)
        idle(100)
        assertEquals(false, reply.value)
        host.main.pause()
        assertEquals(false, reply.value)
    }

    @Test
    fun noAppToOpenTheLinkIsFalse() {
        // With this set, Robolectric throws ActivityNotFoundException when no activity resolves
        // the intent.
        shadowOf(host.app).checkActivities(true)
        val reply = open("https://mobile.yangkeduo.com/a")
        idle(30)
        assertEquals(false, reply.value)
    }
}
