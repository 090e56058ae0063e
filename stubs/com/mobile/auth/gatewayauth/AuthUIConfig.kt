/*
 * Stand-in for the number-auth SDK's page config: what the Builder is given, read by the stand-in
 * pages. The stand-in page has no navigation bar, logo or switch-account entry, so the setters for
 * those keep nothing.
 */
package com.mobile.auth.gatewayauth

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity

class AuthUIConfig private constructor() {
    internal var pageBackground: Drawable? = null
    internal var actIn = arrayOf("", "")
    internal var actOut = arrayOf("", "")
    internal var protocolAction: String? = null
    internal var packageName: String? = null
    internal var statusBarColor = Color.WHITE
    internal var sloganHidden = false
    internal var sloganText = ""
    internal var sloganTextSizeDp = 11
    internal var sloganTextColor = Color.GRAY
    internal var sloganOffsetY = 0
    internal var numberSizeDp = 18
    internal var numberTypeface: Typeface = Typeface.DEFAULT
    internal var numberColor = Color.BLACK
    internal var numberGravity = Gravity.CENTER_HORIZONTAL
    internal var numberOffsetX = 0
    internal var numberOffsetY = 0
    internal var logBtnText = ""
    internal var logBtnTextColor = Color.WHITE
    internal var logBtnTextSizeDp = 16
    internal var logBtnWidth = 0
    internal var logBtnHeight = 44
    internal var logBtnOffsetX = 0
    internal var logBtnOffsetY = 0
    internal var logBtnGravity = Gravity.CENTER_HORIZONTAL
    internal var logBtnBackground: Drawable? = null
    internal var privacyBefore = ""
    internal var privacyTextSizeDp = 12
    internal var privacyMargin = 0
    internal var privacyOffsetY = 0
    internal var protocolGravity = Gravity.LEFT
    internal val appPrivacies = arrayOfNulls<Pair<String, String>>(3)
    internal var connectTexts = arrayOf("和")
    internal var operatorIndex = 0
    internal var privacyBaseColor = Color.GRAY
    internal var privacyColor = Color.BLACK
    internal var privacyState = false
    internal var alertTitle = ""
    internal var alertTitleTextSize = 18
    internal var alertContentTextSize = 13
    internal var alertBtnContent = ""
    internal var alertBtnTextColor = Color.WHITE
    internal var alertBtnTextSize = 16
    internal var alertBtnBackground: Drawable? = null
    internal var alertCloseBtnShow = false
    internal var alertCornerRadii = intArrayOf(0, 0, 0, 0)
    internal var alertMaskAlpha = 0.3f
    internal var alertAutoLogin = true

    class Builder {
        private val config = AuthUIConfig()

        fun setPageBackgroundDrawable(drawable: Drawable?) = apply { config.pageBackground = drawable }
        fun setAuthPageActIn(enter: String, exit: String) = apply { config.actIn = arrayOf(enter, exit) }
        fun setAuthPageActOut(enter: String, exit: String) = apply { config.actOut = arrayOf(enter, exit) }
        fun setProtocolAction(action: String) = apply { config.protocolAction = action }
        fun setPackageName(packageName: String) = apply { config.packageName = packageName }
        fun setNavColor(color: Int) = this
        fun setStatusBarColor(color: Int) = apply { config.statusBarColor = color }
        /**
         * The flag is dropped here, so the status bar text keeps the system's look; the SDK uses
         * it to choose dark status bar text.
         */
        fun setLightColor(light: Boolean) = this
        fun setNavHidden(hidden: Boolean) = this
        fun setNavReturnHidden(hidden: Boolean) = this
        fun setLogoHidden(hidden: Boolean) = this
        fun setSloganHidden(hidden: Boolean) = apply { config.sloganHidden = hidden }
        fun setSloganText(text: String) = apply { config.sloganText = text }
        fun setSloganTextSizeDp(size: Int) = apply { config.sloganTextSizeDp = size }
        fun setSloganTextColor(color: Int) = apply { config.sloganTextColor = color }
        fun setSloganOffsetY(offsetY: Int) = apply { config.sloganOffsetY = offsetY }
        fun setNumberSizeDp(size: Int) = apply { config.numberSizeDp = size }
        fun setNumberTypeface(typeface: Typeface) = apply { config.numberTypeface = typeface }
        fun setNumberColor(color: Int) = apply { config.numberColor = color }
        fun setNumberLayoutGravity(gravity: Int) = apply { config.numberGravity = gravity }
        fun setNumberFieldOffsetX(offsetX: Int) = apply { config.numberOffsetX = offsetX }
        fun setNumFieldOffsetY(offsetY: Int) = apply { config.numberOffsetY = offsetY }
        fun setLogBtnText(text: String) = apply { config.logBtnText = text }
        fun setLogBtnTextColor(color: Int) = apply { config.logBtnTextColor = color }
        fun setLogBtnTextSizeDp(size: Int) = apply { config.logBtnTextSizeDp = size }
        fun setLogBtnWidth(width: Int) = apply { config.logBtnWidth = width }
        fun setLogBtnHeight(height: Int) = apply { config.logBtnHeight = height }
        /**
         * The margin is dropped here, so the login button is sized only by its width and offsets;
         * the SDK applies this margin to both sides of the button.
         */
        fun setLogBtnMarginLeftAndRight(margin: Int) = this
        fun setLogBtnOffsetX(offsetX: Int) = apply { config.logBtnOffsetX = offsetX }
        fun setLogBtnOffsetY(offsetY: Int) = apply { config.logBtnOffsetY = offsetY }
        fun setLogBtnLayoutGravity(gravity: Int) = apply { config.logBtnGravity = gravity }
        fun setLogBtnBackgroundDrawable(drawable: Drawable?) = apply { config.logBtnBackground = drawable }
        fun setSwitchAccHidden(hidden: Boolean) = this
        fun setPrivacyBefore(text: String) = apply { config.privacyBefore = text }
        fun setPrivacyTextSizeDp(size: Int) = apply { config.privacyTextSizeDp = size }
        fun setPrivacyMargin(margin: Int) = apply { config.privacyMargin = margin }
        fun setPrivacyOffsetY(offsetY: Int) = apply { config.privacyOffsetY = offsetY }
        fun setProtocolGravity(gravity: Int) = apply { config.protocolGravity = gravity }
        fun setAppPrivacyOne(name: String, url: String) = apply { config.appPrivacies[0] = name to url }
        fun setAppPrivacyTwo(name: String, url: String) = apply { config.appPrivacies[1] = name to url }
        fun setAppPrivacyThree(name: String, url: String) = apply { config.appPrivacies[2] = name to url }
        fun setPrivacyConectTexts(texts: Array<String>) = apply { config.connectTexts = texts }
        fun setPrivacyOperatorIndex(index: Int) = apply { config.operatorIndex = index }
        fun setAppPrivacyColor(baseColor: Int, color: Int) = apply {
            config.privacyBaseColor = baseColor
            config.privacyColor = color
        }
        fun setPrivacyState(checked: Boolean) = apply { config.privacyState = checked }
        fun setPrivacyAlertTitleContent(title: String) = apply { config.alertTitle = title }
        fun setPrivacyAlertTitleTextSize(size: Int) = apply { config.alertTitleTextSize = size }
        fun setPrivacyAlertContentTextSize(size: Int) = apply { config.alertContentTextSize = size }
        fun setPrivacyAlertBtnContent(text: String) = apply { config.alertBtnContent = text }
        fun setPrivacyAlertBtnTextColor(color: Int) = apply { config.alertBtnTextColor = color }
        fun setPrivacyAlertBtnTextSize(size: Int) = apply { config.alertBtnTextSize = size }
        fun setPrivacyAlertBtnBackgroundImgDrawable(drawable: Drawable?) = apply { config.alertBtnBackground = drawable }
        fun setPrivacyAlertCloseBtnShow(show: Boolean) = apply { config.alertCloseBtnShow = show }
        fun setPrivacyAlertCornerRadiusArray(radii: IntArray) = apply { config.alertCornerRadii = radii }
        fun setPrivacyAlertMaskAlpha(alpha: Float) = apply { config.alertMaskAlpha = alpha }
        fun setPrivacyAlertIsNeedAutoLogin(autoLogin: Boolean) = apply { config.alertAutoLogin = autoLogin }
        fun create() = config
    }
}
