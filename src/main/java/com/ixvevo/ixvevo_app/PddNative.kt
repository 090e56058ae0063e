/*
 * Opens a validated shopping link through the JinbaoUtil SDK for a Flutter method call and answers
 * the Dart side with true or false. Only one request runs at a time. open checks the URL, arms a
 * 4.5-second timeout and initialises the SDK once. invokeOpen then watches for this activity
 * pausing, arms a 0.9-second probe and calls openPdd. Whichever of pause, probe, timeout, init
 * failure or exception comes first calls finish, which replies exactly once and removes the timers
 * and listener.
 */
package com.ixvevo.ixvevo_app

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.xunmeng.duoduojinbao.JinbaoUtil

import io.flutter.plugin.common.MethodChannel

class PddNative(private val activity: MainActivity) {
    /**
     * Per-call state. Callbacks compare it by identity with active, so callbacks left over from an
     * earlier request do nothing.
     */
    private class Request(
        val result: MethodChannel.Result,
        val timeout: Runnable
    ) {
        /**
         * Prevents a second reply, since a MethodChannel.Result may only be answered once.
         */
        var finished = false
        var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
        var launchProbe: Runnable? = null
    }

    private val handler = Handler(Looper.getMainLooper())
    private var active: Request? = null
    /**
     * Set after the first successful init, so later opens skip JinbaoUtil.init.
     */
    private var ready = false

    fun open(url: String, result: MethodChannel.Result) {
        // A second open while one is still pending gets false at once rather than being queued.
        if (!isAllowedPddUrl(url) || active != null) {
            result.success(false)
            return
        }
        var timeout: Runnable? = null
        // The variable is declared first so the lambda can check that it is still the timeout of
        // the active request.
        timeout = Runnable {
            active?.let { request ->
                if (request.timeout === timeout) finish(request, false)
            }
        }
        val request = Request(result, timeout)
        active = request
        // This overall cap covers a slow SDK init as well as the launch itself.
        handler.postDelayed(timeout, 4500)
        try {
            if (ready) {
                invokeOpen(request, url)
                return
            }
            JinbaoUtil.init(activity.applicationContext, object : JinbaoUtil.IOnInitCallback {
                override fun onInitEnd(success: Boolean) {
                    activity.runOnUiThread {
                        // Init may complete after the timeout already answered false, so this case
                        // is ignored.
                        if (active !== request || request.finished) return@runOnUiThread
                        if (success) {
                            ready = true
                            invokeOpen(request, url)
                        } else {
                            finish(request, false)
                        }
                    }
                }
            })
        } catch (_: Throwable) {
            finish(request, false)
        }
    }

    private fun invokeOpen(request: Request, url: String) {
        if (active !== request || request.finished) return
        val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit

            // Our activity going to the background means the PDD app was launched.
            override fun onActivityPaused(activity: Activity) {
                // Pauses of any other activity are ignored.
                if (activity === this@PddNative.activity) finish(request, true)
            }
        }
        // If nothing took the foreground shortly after the call, treat the launch as failed.
        val launchProbe = Runnable {
            if (active === request && !request.finished) finish(request, false)
        }
        request.lifecycleCallbacks = lifecycleCallbacks
        request.launchProbe = launchProbe
        try {
            // The listener is registered before openPdd so that a pause happening during the call
            // is not missed.
            activity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            handler.postDelayed(launchProbe, 900)
            JinbaoUtil.openPdd(url, BACK_URL)
        } catch (_: Throwable) {
            finish(request, false)
        }
    }

    private fun finish(request: Request, opened: Boolean) {
        // The first outcome wins and later triggers return here. Clearing active afterwards allows
        // the next open.
        if (active !== request || request.finished) return
        request.finished = true
        active = null
        handler.removeCallbacks(request.timeout)
        request.launchProbe?.let(handler::removeCallbacks)
        request.lifecycleCallbacks?.let {
            // Failures are swallowed so the reply below is still sent.
            try { activity.application.unregisterActivityLifecycleCallbacks(it) } catch (_: Throwable) {}
        }
        try { request.result.success(opened) } catch (_: Throwable) {}
    }

    /**
     * Accepts only https on an allowed host or a dot-separated subdomain of one. A host that
     * merely ends with the name, without the dot, fails. Parse errors give false.
     */
    private fun isAllowedPddUrl(url: String) = try {
        val parsed = Uri.parse(url)
        val host = parsed.host?.lowercase().orEmpty()
        parsed.scheme == "https" &&
            (host == "yangkeduo.com" || host.endsWith(".yangkeduo.com") || host == "pinduoduo.com" || host.endsWith(".pinduoduo.com"))
    } catch (_: Throwable) { false }

    companion object { private const val BACK_URL = "ixvevo://" }
}
