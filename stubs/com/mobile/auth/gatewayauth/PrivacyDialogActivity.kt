/*
 * Stand-in for the number-auth SDK's privacy alert (a sign-in service, not served here): a bottom
 * panel with the title, the protocol text (kept in the private field mProtocolTV) and the agree
 * button, which reports UI code 700008, checks the auth page's box and closes.
 */
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class PrivacyDialogActivity : Activity() {
    private lateinit var helper: PhoneNumberAuthHelper
    private lateinit var mProtocolTV: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = checkNotNull(PhoneNumberAuthHelper.instance) { "no getLoginToken before the alert" }
        helper.pages += this
        val config = helper.config
        val density = resources.displayMetrics.density
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(config.alertMaskAlpha)
        val padding = (24 * density).toInt()
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadii = config.alertCornerRadii.flatMap { listOf(it * density, it * density) }.toFloatArray()
            }
        }
        if (config.alertCloseBtnShow) {
            panel.addView(label("×", 24, Color.DKGRAY).apply {
                gravity = Gravity.END
                setOnClickListener { finish() }
            })
        }
        // The title here is always black; the SDK's privacy alert takes its title colour from the
        // config.
        panel.addView(label(config.alertTitle, config.alertTitleTextSize, Color.BLACK))
        mProtocolTV = label(helper.protocolText(), config.alertContentTextSize, config.privacyBaseColor).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }
        panel.addView(mProtocolTV)
        val agree = label(config.alertBtnContent, config.alertBtnTextSize, config.alertBtnTextColor).apply {
            gravity = Gravity.CENTER
            background = config.alertBtnBackground
            setOnClickListener { agree() }
        }
        panel.addView(agree, LinearLayout.LayoutParams(MATCH_PARENT, (44 * density).toInt()))
        setContentView(FrameLayout(this).apply { addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)) })
    }

    override fun onDestroy() {
        helper.pages -= this
        super.onDestroy()
    }

    private fun agree() {
        helper.uiClickListener?.onClick("700008", this, null)
        helper.setProtocolChecked(true)
        finish()
        if (helper.config.alertAutoLogin) helper.reportToken()
    }
}
