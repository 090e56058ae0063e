/*
 * Stand-in for the number-auth SDK's auth page (a sign-in service, not served here), built from
 * the helper's AuthUIConfig with the app's registered views in its body. Its views are kept in
 * private fields under the names that the app looks up.
 */
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Unlike the SDK's real page, whose login button fetches its token from the operator over mobile
 * data, this page's button passes the tap straight to helper.reportToken when the box is checked,
 * and otherwise starts PrivacyDialogActivity, with no network. It takes every look setting from
 * helper.config, so it needs getLoginToken to have created the helper first, and it stays listed
 * in helper.pages from onCreate to onDestroy.
 */
class LoginAuthActivity : Activity() {
    private lateinit var helper: PhoneNumberAuthHelper
    private lateinit var mMainRelativeLayout: RelativeLayout
    private lateinit var mSloganTV: TextView
    private lateinit var mNumberRL: RelativeLayout
    private lateinit var mMaskNumberTV: TextView
    private lateinit var mLoginRL: RelativeLayout
    private lateinit var mProtocolSelectCB: CheckBox
    private lateinit var mProtocolTV: TextView
    private var shown = false

    internal var protocolChecked: Boolean
        get() = mProtocolSelectCB.isChecked
        set(checked) {
            mProtocolSelectCB.isChecked = checked
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = checkNotNull(PhoneNumberAuthHelper.instance) { "no getLoginToken before the page" }
        helper.pages += this
        helper.authPage = this
        val config = helper.config
        window.statusBarColor = config.statusBarColor
        mMainRelativeLayout = RelativeLayout(this).apply { background = config.pageBackground }

        mSloganTV = label(config.sloganText, config.sloganTextSizeDp, config.sloganTextColor).apply {
            visibility = if (config.sloganHidden) View.GONE else View.VISIBLE
        }
        mMainRelativeLayout.addView(mSloganTV, place(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, config.sloganOffsetY))

        // The operator would give the masked number of the SIM; the stand-in has none.
        mMaskNumberTV = label("138****0000", config.numberSizeDp, config.numberColor).apply { typeface = config.numberTypeface }
        mNumberRL = RelativeLayout(this)
        mNumberRL.addView(mMaskNumberTV, place(WRAP_CONTENT, WRAP_CONTENT, config.numberGravity, config.numberOffsetX, 0))
        mMainRelativeLayout.addView(mNumberRL, place(MATCH_PARENT, WRAP_CONTENT, Gravity.LEFT, 0, config.numberOffsetY))

        mLoginRL = RelativeLayout(this).apply {
            background = config.logBtnBackground
            addView(
                label(config.logBtnText, config.logBtnTextSizeDp, config.logBtnTextColor),
                RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) },
            )
            setOnClickListener { requestLogin() }
        }
        val loginWidth = if (config.logBtnWidth > 0) dp(config.logBtnWidth) else MATCH_PARENT
        mMainRelativeLayout.addView(
            mLoginRL,
            place(loginWidth, dp(config.logBtnHeight), config.logBtnGravity, config.logBtnOffsetX, config.logBtnOffsetY),
        )

        mProtocolSelectCB = CheckBox(this).apply { isChecked = config.privacyState }
        mProtocolTV = label(helper.protocolText(), config.privacyTextSizeDp, config.privacyBaseColor).apply {
            gravity = config.protocolGravity
            movementMethod = LinkMovementMethod.getInstance()
        }
        val privacyRow = LinearLayout(this).apply {
            addView(mProtocolSelectCB)
            addView(mProtocolTV)
        }
        mMainRelativeLayout.addView(
            privacyRow,
            place(MATCH_PARENT, WRAP_CONTENT, Gravity.LEFT, config.privacyMargin, config.privacyOffsetY).apply {
                rightMargin = dp(config.privacyMargin)
            },
        )

        helper.registeredViews.values.forEach { registered ->
            val view = registered.view ?: return@forEach
            (view.parent as? ViewGroup)?.removeView(view)
            view.setOnClickListener { registered.customInterface?.onClick(this) }
            mMainRelativeLayout.addView(view)
        }
        setContentView(mMainRelativeLayout)
    }

    override fun onResume() {
        super.onResume()
        if (!shown) {
            shown = true
            helper.listener?.onTokenSuccess("{\"code\":\"600001\"}")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        helper.uiClickListener?.onClick("700000", this, null)
        helper.listener?.onTokenFailed("{\"code\":\"700000\"}")
        finish()
    }

    override fun onDestroy() {
        helper.pages -= this
        if (helper.authPage === this) helper.authPage = null
        super.onDestroy()
    }

    /** Without consent the privacy alert asks for it first. */
    private fun requestLogin() {
        if (mProtocolSelectCB.isChecked) {
            helper.reportToken()
        } else {
            startActivity(Intent(this, PrivacyDialogActivity::class.java))
        }
    }

    /** Centred across for a centre-horizontal gravity, else x dp from the left; y dp from the top. */
    private fun place(width: Int, height: Int, gravity: Int, x: Int, y: Int) =
        RelativeLayout.LayoutParams(width, height).apply {
            if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            } else {
                leftMargin = dp(x)
            }
            topMargin = dp(y)
        }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
}

/** A text of the SDK's pages, its size in dp. */
internal fun Activity.label(text: CharSequence, sizeDp: Int, color: Int) = TextView(this).apply {
    this.text = text
    setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat())
    setTextColor(color)
}
