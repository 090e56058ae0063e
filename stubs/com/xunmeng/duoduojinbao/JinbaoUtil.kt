/*
 * Stand-in for the Jinbao SDK's JinbaoUtil, which no registry here serves. init keeps the
 * application context and reports success later on the main thread; openPdd asks Android to open
 * the link in a new task, which on a phone takes the app out of the foreground.
 */
package com.xunmeng.duoduojinbao

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

object JinbaoUtil {
    interface IOnInitCallback {
        fun onInitEnd(success: Boolean)
    }

    private var context: Context? = null

    @JvmStatic
    fun init(context: Context, callback: IOnInitCallback) {
        this.context = context.applicationContext
        Handler(Looper.getMainLooper()).post { callback.onInitEnd(true) }
    }

    /** backUrl is the link the PDD app returns to; no PDD app runs here to take it. */
    @JvmStatic
    fun openPdd(url: String, backUrl: String) {
        val context = checkNotNull(context) { "JinbaoUtil.init has not run" }
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
