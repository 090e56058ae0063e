/*
 * Stand-in for the number-auth SDK's PhoneNumberAuthHelper (a sign-in service, not served here).
 * It asks no operator: getLoginToken shows LoginAuthActivity, built from the AuthUIConfig and the
 * registered views, and that page's login button hands out a fresh made-up token once its privacy
 * box is checked. One helper serves an application, as the SDK's instance does.
 */
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import java.util.UUID
import org.json.JSONObject

fun interface UIClickListener {
    fun onClick(code: String, context: Context, jsonObj: String?)
}

/** The SDK's log switch; the stand-in writes no log. */
class Reporter {
    fun setLoggerEnable(enable: Boolean) = Unit
}

class PhoneNumberAuthHelper private constructor(private val application: Context) {
    val reporter = Reporter()
    internal var listener: TokenResultListener? = null
    internal var uiClickListener: UIClickListener? = null
    internal var config = AuthUIConfig.Builder().create()
    internal val registeredViews = linkedMapOf<String, AuthRegisterViewConfig>()
    /** The SDK's pages not yet destroyed: the auth page and its privacy alert. */
    internal val pages = mutableListOf<Activity>()
    internal var authPage: LoginAuthActivity? = null

    /** The stand-in reaches no operator, so it checks no key. */
    fun setAuthSDKInfo(secretInfo: String) = Unit

    /** The stand-in page has one look and one checkbox size. */
    fun setAuthPageUseDayLight(dayLight: Boolean) = Unit

    fun expandAuthPageCheckedScope(expand: Boolean) = Unit

    fun setUIClickListener(listener: UIClickListener) {
        uiClickListener = listener
    }

    fun setAuthListener(listener: TokenResultListener?) {
        this.listener = listener
    }

    fun setAuthUIConfig(config: AuthUIConfig) {
        this.config = config
    }

    fun addAuthRegistViewConfig(id: String, config: AuthRegisterViewConfig) {
        registeredViews[id] = config
    }

    fun removeAuthRegisterViewConfig() = registeredViews.clear()

    fun checkEnvAvailable() = true

    /** Shows the auth page; it reports 600001 once shown. The stand-in keeps no timeout. */
    fun getLoginToken(context: Context, timeout: Int) {
        val intent = Intent(context, LoginAuthActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        (context as? Activity)?.overridePendingTransition(anim(context, config.actIn[0]), anim(context, config.actIn[1]))
    }

    fun quitLoginPage() {
        pages.filterNot(Activity::isFinishing).forEach { page ->
            page.finish()
            page.overridePendingTransition(anim(page, config.actOut[0]), anim(page, config.actOut[1]))
        }
    }

    fun queryCheckBoxIsChecked() = authPage?.protocolChecked == true

    fun setProtocolChecked(checked: Boolean) {
        authPage?.protocolChecked = checked
    }

    private fun anim(context: Context, name: String) =
        context.resources.getIdentifier(name, "anim", context.packageName)

    /**
     * privacyBefore, then the app's protocols with the operator's own at operatorIndex, joined by
     * the connect texts in turn (the last one repeats); tapping a name opens that protocol.
     */
    internal fun protocolText(): CharSequence {
        val protocols = config.appPrivacies.filterNotNull().toMutableList()
        protocols.add(config.operatorIndex.coerceIn(0, protocols.size), OPERATOR_PROTOCOL)
        val text = SpannableStringBuilder(config.privacyBefore)
        protocols.forEachIndexed { index, (name, url) ->
            if (index > 0) text.append(config.connectTexts.run { getOrElse(index - 1) { lastOrNull().orEmpty() } })
            val link = object : ClickableSpan() {
                override fun onClick(widget: View) = openProtocol(widget.context, name, url)

                override fun updateDrawState(paint: TextPaint) {
                    paint.color = config.privacyColor
                }
            }
            text.append(name, link, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    private fun openProtocol(context: Context, name: String, url: String) {
        uiClickListener?.onClick("700004", context, JSONObject().put("url", url).put("name", name).toString())
        val action = config.protocolAction ?: return
        context.startActivity(Intent(action).setPackage(config.packageName).putExtra("url", url).putExtra("name", name))
    }

    internal fun reportToken() {
        listener?.onTokenSuccess(JSONObject().put("code", "600000").put("token", UUID.randomUUID().toString()).toString())
    }

    companion object {
        private val OPERATOR_PROTOCOL = "《天翼账号认证服务条款》" to ""
        internal var instance: PhoneNumberAuthHelper? = null

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper {
            val application = context.applicationContext
            val helper = instance?.takeIf { it.application === application }
                ?: PhoneNumberAuthHelper(application).also { instance = it }
            helper.listener = listener
            return helper
        }
    }
}
