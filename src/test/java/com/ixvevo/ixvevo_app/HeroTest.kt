/*
 * Tests the hero image cache end to end. An HTTPS server on a free local port serves byte bodies
 * by path and counts hits per path. prewarmHero and login go through Host, and each test checks
 * the cache file and the auth page background's top pixel. The cache file sits under
 * cacheDir/login_hero, named by the SHA-256 hex of the URL plus .img. The tests cover refusing a
 * plain-http URL, repainting when a late download lands, fresh and stale disk copies, a 12 MiB cap
 * and keeping only the four newest files.
 */
package com.ixvevo.ixvevo_app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The hero image, served over HTTPS from 127.0.0.1 with the build's self-signed certificate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeroTest {
    /**
     * Both maps are keyed by request path and written from server threads while the test thread
     * reads them. A path with no body gets a 404, and hits counts every request, 404s included.
     */
    private val bodies = ConcurrentHashMap<String, ByteArray>()
    private val hits = ConcurrentHashMap<String, Int>()
    /**
     * Port 0 makes the system choose a free port. The store named by javax.net.ssl.trustStore is
     * loaded as the server's key material, so the JVM's default client trust accepts the
     * certificate the server presents.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path]
            hits.merge(exchange.requestURI.path, 1, Int::plus)
            // A length of -1 tells HttpExchange there is no response body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }
    /**
     * Declared after the server, so the server is already listening when MainActivity is built.
     */
    private val host = Host()
    private val red = png(Color.RED)

    @After
    fun stop() = server.stop(0)

    private fun png(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Registers the body under path before returning the URL, so a request made right after cannot
     * miss it.
     */
    private fun serve(path: String, body: ByteArray) = "https://127.0.0.1:${server.address.port}$path".also { bodies[path] = body }

    /**
     * Each digest byte becomes two lowercase hex digits, giving a 64-character name before .img.
     */
    private fun cacheFile(url: String) = File(
        File(host.app.cacheDir, "login_hero"),
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) } + ".img",
    )

    /**
     * Each round sleeps 10 ms of real time for background work, then runs 15 ms of main-looper
     * time for posted work. After 1000 rounds, about 10 s of sleeping, it fails with what.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            if (condition()) return
            Thread.sleep(10)
            idle(15)
        }
        throw AssertionError(what)
    }

    private fun prewarm(url: String) = host.send("prewarmHero", mapOf("url" to url)).value

    /**
     * Reads the pixel halfway across and 2 px down from the top of the page body's bitmap
     * background.
     */
    private fun pageTopColour() = host.authPage().get().field<ViewGroup>("mMainRelativeLayout").background
        .let { (it as BitmapDrawable).bitmap.run { getPixel(width / 2, 2) } }

    @Test
    fun prewarmCachesTheHeroAndThePageShowsIt() {
        // A plain-http URL is refused with false, before the server is even set up.
        assertEquals(false, prewarm("http://127.0.0.1/hero.png"))
        val url = serve("/hero.png", red)
        assertEquals(true, prewarm(url))
        waitFor("hero cached") { cacheFile(url).isFile }
        assertArrayEquals(red, cacheFile(url).readBytes())

        host.login(hero = url)
        assertEquals(Color.RED, pageTopColour())
    }

    @Test
    fun pageIsRepaintedWhenTheHeroArrives() {
        val url = serve("/late.png", red)
        host.login(hero = url)
        val page = host.authPage().get()
        // The drawable is fetched once, and waitFor rereads its bitmap. The hero is thus expected
        // to land in that same drawable, not a new one.
        val background = page.field<ViewGroup>("mMainRelativeLayout").background as BitmapDrawable
        waitFor("hero repainted") { background.bitmap.run { getPixel(width / 2, 2) } == Color.RED }
    }

    @Test
    fun freshDiskCopyIsServedAndAStaleOneRefreshed() {
        val url = serve("/fresh.png", red)
        prewarm(url)
        waitFor("downloaded") { cacheFile(url).isFile }

        // A new Host prewarms a copy that is still fresh, so no request is made and the hit count
        // stays 1.
        Host().send("prewarmHero", mapOf("url" to url))
        Thread.sleep(300)
        assertEquals(1, hits["/fresh.png"])

        // Backdating the file by 7 hours makes it stale, so the next prewarm fetches it again.
        cacheFile(url).setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L)
        Host().send("prewarmHero", mapOf("url" to url))
        waitFor("stale copy refreshed") { hits["/fresh.png"] == 2 }
    }

    @Test
    fun heroesOverTwelveMebibytesAreRefused() {
        // 12 × 1024 × 1024 + 1 = 12,582,913 bytes, one byte over the limit.
        val tooBig = ByteArray(12 * 1024 * 1024 + 1)
        val url = serve("/huge.png", tooBig)
        prewarm(url)
        waitFor("download tried") { hits["/huge.png"] == 1 }
        Thread.sleep(300)
        assertFalse(cacheFile(url).exists())

        val small = serve("/small.png", red)
        // An oversized copy on disk is not used: prewarm replaces it with the downloaded PNG of
        // red.size bytes.
        cacheFile(small).apply { parentFile!!.mkdirs() }.writeBytes(tooBig)
        prewarm(small)
        waitFor("oversized disk copy replaced") { cacheFile(small).length() == red.size.toLong() }
    }

    @Test
    fun fourNewestHeroesAreKept() {
        val urls = (1..5).map { serve("/hero$it.png", red) }
        for (url in urls) {
            prewarm(url)
            waitFor("cached $url") { cacheFile(url).isFile }
            // Spaces out the files' modification times so their newest-first order is well
            // defined.
            Thread.sleep(20)
        }
        // After five downloads only the last four files remain, and the first URL's file is gone.
        assertEquals(urls.drop(1).map { cacheFile(it).name }.toSet(), cacheFile(urls[0]).parentFile!!.list()!!.toSet())
    }
}
