/*
 * Drives a one-tap phone-number login for a Flutter host around PhoneNumberAuthHelper, answering a
 * single pending MethodChannel.Result with a token map, a cancellation or an error map. login()
 * configures the SDK page and requests the token. An application-wide lifecycle callback spots the
 * SDK's own auth and privacy activities by class name, and frame-posted passes then move their
 * views by translation, strip an operator clause and reapply consent. Every SDK and UI callback
 * captures the generation counter and drops itself once it has moved on. suspendNative hands an
 * attempt back to Flutter while keeping the page alive for resumeSuspended, and a hero image is
 * loaded on a daemon thread into a six-hour disk cache. dispose() must be called to unregister the
 * lifecycle callback and run a final discard.
 */
package com.ixvevo.ixvevo_app

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Apart from heroLoadsInFlight, which the loader thread shares under heroCacheLock, the fields
 * have no guard; the public consent and discard entry points re-post themselves to the main looper
 * before touching them.
 */
class AliyunOneClick(
    private val activity: Activity,
    private val channel: MethodChannel,
) {
    /**
     * protocolSession points at the last instance that ran login, so code holding only a slug can
     * reach that instance through dispatchProtocol.
     */
    companion object {
        const val PROTOCOL_ACTION = "com.ixvevo.ixvevo_app.action.OPEN_LOGIN_PROTOCOL"
        /**
         * Limit of 12 * 1024 * 1024 = 12,582,912 bytes, applied both to a cached hero file and to
         * a download in progress.
         */
        private const val HERO_MAX_BYTES = 12 * 1024 * 1024
        /**
         * Six hours in milliseconds (6 * 60 * 60 * 1000 = 21,600,000); a hero younger than this is
         * served without a network refresh.
         */
        private const val HERO_CACHE_MAX_AGE_MS = 6L * 60L * 60L * 1000L
        /**
         * Cleared in dispose only while it still points at this instance, so an older instance
         * never unhooks a newer one.
         */
        private var protocolSession: AliyunOneClick? = null

        /**
         * Goes through openProtocol to suspendNative, which does nothing when there is no session
         * or no pending attempt.
         */
        fun dispatchProtocol(slug: String) {
            protocolSession?.openProtocol(slug)
        }
    }

    /**
     * The SDK instance for the current attempt; clearNativeSession nulls it, so every use is a
     * safe call that skips when absent.
     */
    private var helper: PhoneNumberAuthHelper? = null
    /**
     * The one Flutter result still owed an answer; complete, suspendNative and discard null it
     * before answering, so each result is answered once.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Bumped by login and by every clearNativeSession; callbacks capture the value when created
     * and ignore themselves once it differs.
     */
    private var generation = 0
    /**
     * Nonzero while an attempt has been handed back to Flutter with its auth page kept alive, and
     * then equal to that attempt's generation.
     */
    private var suspendedAttempt = 0
    private var suspendedActivity: Activity? = null
    /**
     * The close button; because it is added into the SDK page, activityOf on it finds the auth
     * activity.
     */
    private var activeAnchor: View? = null
    private var nativeAuthActivity: Activity? = null
    private var activeBackground: LoginBackgroundDrawable? = null
    private var activeLayout: AuthPageLayout? = null
    /**
     * activeBackgroundUrl is what the live background shows and requestedHeroUrl what the memory
     * cache should hold; publishHero checks each separately, so a late load for another URL
     * updates neither.
     */
    private var activeBackgroundUrl = ""
    private var cachedHeroUrl = ""
    private var cachedHero: Bitmap? = null
    /**
     * Wall-clock milliseconds after which the memory copy no longer satisfies ensureHero; zero
     * marks it stale at once.
     */
    private var cachedHeroFreshUntil = 0L
    private var requestedHeroUrl = ""
    private val heroCacheLock = Any()
    /**
     * URLs with a loader thread running; add returning false for a duplicate keeps it to one
     * thread per URL.
     */
    private val heroLoadsInFlight = mutableSetOf<String>()
    /**
     * Every auth activity seen and not yet destroyed, collected so discard can finish all of them.
     */
    private val liveAuthActivities = mutableSetOf<Activity>()
    /**
     * Activities a discard waits on; the drain completes only when none remain undestroyed.
     */
    private val discardTargets = mutableSetOf<Activity>()
    /**
     * Completions of discard calls, all answered together once the targets are gone.
     */
    private val discardCompletions = mutableListOf<MethodChannel.Result>()
    private var discardInProgress = false
    private var discardDrainPosted = false
    private var alignmentPending = false
    private var blankRecoveryUsed = false
    private var blankRecoveryRunning = false
    /**
     * Guards one delayed uncover check at a time; postLayoutAlignmentPending does the same for the
     * global-layout frame callback.
     */
    private var authCoverRecoveryPending = false
    private var postLayoutAlignmentPending = false
    /**
     * True while a third-party provider flow has been handed to Flutter; it keeps the host
     * activity in front when the auth page resumes.
     */
    private var thirdLoginInProgress = false
    /**
     * Once true, every alignment pass and settle loop re-checks the SDK checkbox for this attempt.
     */
    private var consentApproved = false
    private var alignedActivity: Activity? = null
    private var alignedFrame: Rect? = null
    private var numberCardBackgroundHost: View? = null
    private var numberCardBackground: Drawable? = null
    private var observedAuthRoot: View? = null
    private var observedNumberContainer: View? = null
    private var observedNumberText: TextView? = null
    /**
     * Makes each snapshot file name unique within a generation.
     */
    private var snapshotSequence = 0
    private var tokenListener: TokenResultListener? = null
    /**
     * Provider choices kept so blank recovery can rebuild the page with the same icons.
     */
    private var authShowWx = false
    private var authShowQq = false
    private var authShowTb = false
    /**
     * Collapses any burst of global layouts on the auth page into one alignAuthPage on the next
     * animation frame; postLayoutAlignmentPending keeps a single frame callback queued.
     */
    private val authGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val authActivity = nativeAuthActivity ?: return@OnGlobalLayoutListener
        if (activeLayout == null || authActivity.isFinishing || authActivity.isDestroyed) {
            return@OnGlobalLayoutListener
        }
        if (postLayoutAlignmentPending) {
            return@OnGlobalLayoutListener
        }

        postLayoutAlignmentPending = true
        // The activity and layout are checked again in the frame callback because the page may
        // have been replaced, finished or cleared since the layout.
        authActivity.window.decorView.postOnAnimation {
            postLayoutAlignmentPending = false
            if (
                nativeAuthActivity === authActivity &&
                activeLayout != null &&
                !authActivity.isFinishing &&
                !authActivity.isDestroyed
            ) {
                alignAuthPage(authActivity)
            }
        }
    }
    /**
     * Custom views registered with the SDK, keyed by id; alignAuthPage positions them by id, and
     * the edit icon is later moved into the number container.
     */
    private val bodyViews = mutableMapOf<String, View>()
    /**
     * Registered on the application, so it sees the SDK's activities as they are created, resumed
     * and destroyed.
     */
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(target: Activity, savedInstanceState: Bundle?) {
            // Auth activities are told apart by class name and recorded both for alignment and so
            // discard can finish every one.
            if (target.isSdkAuthActivity()) {
                liveAuthActivities.add(target)
                nativeAuthActivity = target
                scheduleAuthAlignment(target)
            } else if (target.isSdkPrivacyDialogActivity()) {
                // The privacy dialog activity is searched for an mProtocolTV field too, over six
                // more frames, so the vendor clause is removed as its text fills in.
                scheduleVendorProtocolCleanup(target, remainingFrames = 6)
            }
        }

        override fun onActivityResumed(target: Activity) {
            if (target.isSdkAuthActivity()) {
                liveAuthActivities.add(target)
                nativeAuthActivity = target

                // When the auth page resumes during a third-party login handed to Flutter, the
                // host is pushed back in front on the next main-thread turn instead of aligning
                // the page; the state is checked again inside the post because it may have changed
                // meanwhile.
                if (
                    thirdLoginInProgress &&
                    suspendedAttempt != 0 &&
                    !discardInProgress
                ) {
                    activity.window.decorView.post {
                        if (
                            thirdLoginInProgress &&
                            suspendedAttempt != 0 &&
                            !discardInProgress
                        ) {
                            runCatching { reorderToFront(activity) }
                        }
                    }
                } else {
                    scheduleAuthAlignment(target)
                }
            } else if (target.isSdkPrivacyDialogActivity()) {
                scheduleVendorProtocolCleanup(target, remainingFrames = 6)
            } else if (target === activity) {
                scheduleAuthPageUncover()
            }
        }

        // Drops every reference to the destroyed activity and lets a running discard re-check
        // whether all its targets are gone.
        override fun onActivityDestroyed(target: Activity) {
            liveAuthActivities.remove(target)
            discardTargets.remove(target)
            // The global-layout listener hangs on this decor view, so it is detached before that
            // tree dies.
            if (observedAuthRoot === target.window.decorView) {
                stopObservingAuthRoot()
            }
            if (nativeAuthActivity === target) nativeAuthActivity = null
            if (discardInProgress) scheduleDiscardDrain()
            if (alignedActivity === target) {
                alignedActivity = null
                alignedFrame = null
                observedNumberContainer = null
                observedNumberText = null
                numberCardBackgroundHost = null
                numberCardBackground = null
            }
        }

        override fun onActivityPaused(target: Activity) {}
        override fun onActivityStarted(target: Activity) {}
        override fun onActivityStopped(target: Activity) {}

        override fun onActivitySaveInstanceState(target: Activity, outState: Bundle) {}
    }

    /**
     * Registration happens once per instance; only dispose undoes it.
     */
    init {
        activity.application.registerActivityLifecycleCallbacks(activityCallbacks)
    }

    private fun Activity.isSdkAuthActivity(): Boolean {
        return javaClass.name == "com.mobile.auth.gatewayauth.LoginAuthActivity"
    }

    private fun Activity.isSdkPrivacyDialogActivity(): Boolean {
        return javaClass.name == "com.mobile.auth.gatewayauth.PrivacyDialogActivity"
    }

    /**
     * Prefers the activity hosting the close anchor, since the anchor lives inside the SDK page.
     * An anchor not yet attached resolves to the host activity, as it was built with that context,
     * so that result is rejected. Falls back to the last tracked auth activity and returns null
     * when neither is alive.
     */
    private fun currentSdkActivity(): Activity? {
        val anchored = activityOf(activeAnchor)
        if (
            anchored != null &&
            anchored !== activity &&
            !anchored.isFinishing &&
            !anchored.isDestroyed
        ) {
            nativeAuthActivity = anchored
            return anchored
        }
        val stored = nativeAuthActivity
        if (stored != null && !stored.isFinishing && !stored.isDestroyed) return stored
        return null
    }

    fun prewarmHero(rawUrl: String): Boolean {
        val url = normalizeHeroUrl(rawUrl)
        if (url.isEmpty()) return false
        requestedHeroUrl = url
        ensureHero(url)
        return true
    }

    /**
     * Entry from Flutter. A suspended attempt is resumed instead of starting a new one. Otherwise
     * earlier sessions are torn down, a new generation is claimed, and result is answered later
     * through complete, fail or suspendNative.
     */
    fun login(
        secretInfo: String,
        backgroundUrl: String,
        showWx: Boolean,
        showQq: Boolean,
        showTb: Boolean,
        result: MethodChannel.Result,
    ) {
        protocolSession = this
        // protocolSession is set before any early return, so a resumed attempt also becomes the
        // protocol target.
        if (resumeSuspended(result)) return
        if (pending != null) {
            result.success(error("-1", "一键登录正在处理中，请稍候"))
            return
        }
        if (secretInfo.isBlank()) {
            result.success(error("-1", "一键登录尚未配置，请使用验证码登录"))
            return
        }

        // This bumps generation and finishes any auth activity from an earlier attempt;
        // ++generation below bumps it again, so attempt differs from every value older listeners
        // captured.
        clearNativeSession(finishSuspended = true)
        val attempt = ++generation
        pending = result
        blankRecoveryUsed = false
        blankRecoveryRunning = false
        consentApproved = false
        authShowWx = showWx
        authShowQq = showQq
        authShowTb = showTb

        try {
            val authListener = object : TokenResultListener {
                override fun onTokenSuccess(json: String) {
                    activity.runOnUiThread {
                        // Drops callbacks from an older attempt, a suspended attempt, an already
                        // answered one, or while blank recovery is tearing down and rebuilding the
                        // page.
                        if (
                            attempt != generation ||
                            suspendedAttempt == attempt ||
                            pending == null ||
                            blankRecoveryRunning
                        ) return@runOnUiThread

                        try {
                            val ret = TokenRet.fromJson(json)
                            // Only 600001 and 600000 act here; 600001 with no live auth activity
                            // falls through, and any other code does nothing in this callback.
                            when (ret.getCode()) {
                                "600001" -> {
                                    val authActivity = currentSdkActivity()
                                    if (authActivity != null) {
                                        scheduleAuthAlignment(authActivity)
                                        return@runOnUiThread
                                    }
                                }
                                "600000" -> {
                                    // A null or blank token counts as failure even under the
                                    // success code.
                                    val token = ret.getToken()?.trim().orEmpty()
                                    if (token.isEmpty()) {
                                        fail(attempt, "-1", "一键登录未返回有效凭证，请使用验证码登录")
                                        return@runOnUiThread
                                    }
                                    // The capture has to come before quitLoginPage while the auth
                                    // views still exist; the path goes back as snapshot, or an
                                    // empty string when capture failed.
                                    val snapshot = captureAuthPage()
                                    helper?.quitLoginPage()
                                    complete(
                                        attempt,
                                        mapOf(
                                            "ok" to true,
                                            "accessToken" to token,
                                            "snapshot" to (snapshot ?: ""),
                                        ),
                                    )
                                    return@runOnUiThread
                                }
                            }
                        } catch (_: Throwable) {
                            fail(attempt, "-1", "一键登录返回异常，请使用验证码登录")
                            return@runOnUiThread
                        }
                    }
                }

                override fun onTokenFailed(json: String) {
                    activity.runOnUiThread {
                        if (
                            attempt != generation ||
                            suspendedAttempt == attempt ||
                            pending == null ||
                            blankRecoveryRunning
                        ) return@runOnUiThread
                        // A payload that cannot be parsed gives an empty code, which reaches the
                        // else branch with a fixed placeholder; take(32) caps a long code in the
                        // message.
                        val code = runCatching { TokenRet.fromJson(json).getCode() }
                            .getOrNull()
                            .orEmpty()
                        // 700001 hands the attempt back with the page kept alive as -3; 700000,
                        // 700010 and 700011 become cancellation -2; 600008 becomes -10; everything
                        // else -1.
                        when (code) {
                            "700001" ->
                                suspendNative(attempt, "-3", "切换验证码登录")
                            "700000",
                            "700010",
                            "700011" -> fail(attempt, "-2", "已取消一键登录")
                            "600008" -> fail(attempt, "-10", "手机号码获取失败")
                            else -> fail(attempt, "-1", "一键登录失败（${code.take(32).ifEmpty { "未知" }}），请使用验证码登录")
                        }
                    }
                }
            }

            // Kept so blank recovery can detach and later reattach the same listener.
            tokenListener = authListener
            val current = PhoneNumberAuthHelper.getInstance(activity, authListener)
            helper = current
            current.reporter.setLoggerEnable(false)
            current.setAuthSDKInfo(secretInfo)
            current.setAuthPageUseDayLight(true)
            current.expandAuthPageCheckedScope(true)
            // UI events share the stale-attempt guard. 700004 carries protocol JSON in extra,
            // which becomes a slug that suspends the attempt, and 700008 records consent.
            current.setUIClickListener { code, _, extra ->
                if (attempt != generation || suspendedAttempt == attempt || pending == null) {
                    return@setUIClickListener
                }
                when (code) {
                    "700000" -> fail(attempt, "-2", "已取消一键登录")
                    "700010" -> fail(attempt, "-2", "已取消一键登录")
                    "700011" -> fail(attempt, "-2", "已取消一键登录")
                    "700001" ->
                        suspendNative(attempt, "-3", "切换验证码登录")
                    "700004" ->
                        protocolSlug(extra).takeIf(String::isNotEmpty)?.let(::openProtocol)
                    "700008" -> setConsent()
                }
            }

            // The first heroForLogin loads a disk copy into memory now; the second call, inside
            // the post, returns that copy or any newer one published in between.
            val normalizedUrl = normalizeHeroUrl(backgroundUrl)
            requestedHeroUrl = normalizedUrl
            activeBackgroundUrl = normalizedUrl
            heroForLogin(normalizedUrl)
            // The page is built one main-thread turn later; the check skips it if another login or
            // a discard has run since.
            activity.window.decorView.post {
                if (attempt == generation && pending != null) {
                    startAuthPage(
                        attempt,
                        current,
                        heroForLogin(normalizedUrl),
                        showWx,
                        showQq,
                        showTb,
                    )
                }
            }
            // The refresh starts after the page is queued; when it finishes, publishHero repaints
            // activeBackground in place.
            ensureHero(normalizedUrl)
        } catch (_: Throwable) {
            fail(attempt, "-1", "一键登录组件启动失败，请使用验证码登录")
        }
    }

    /**
     * Builds the SDK UI config from a layout measured on the host window, registers custom views,
     * then requests the token; blank recovery calls it a second time for the same attempt.
     */
    private fun startAuthPage(
        attempt: Int,
        current: PhoneNumberAuthHelper,
        hero: Bitmap?,
        showWx: Boolean,
        showQq: Boolean,
        showTb: Boolean,
    ) {
        if (attempt != generation) return
        try {
            // Measured on the host activity because the auth activity does not exist yet;
            // alignAuthPage remeasures on the auth window and corrects by translation.
            val layout = authPageLayout(activity)
            activeLayout = layout
            // Clearing these makes the next alignment redraw the background for the new frame.
            alignedActivity = null
            alignedFrame = null
            val density = layout.density
            val screenWidth = layout.widthDp
            val numberY = layout.numberY
            val loginY = layout.loginY
            val privacyY = layout.privacyY
            val thirdY = layout.thirdY
            val sloganY = layout.sloganY
            // Content width in dp is the screen width minus 64 (32 on each side) minus an 18 dp
            // gap. On a 360 dp screen that is 278: the token button gets 72% (200.16, rounded to
            // 200) at offset round(32 + 77.84 + 18) = 128, and the password button 28% (78), so
            // the row ends 32 dp from the right.
            val contentWidth = screenWidth - 64f - 18f
            val thirdPartyGap = 18f
            val oneKeyWidth = contentWidth * 0.72f
            val passwordWidth = (contentWidth * 0.28f).roundToInt()
            // One gradient instance serves both the token button and the privacy alert button.
            val actionBackground = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.rgb(255, 104, 78), Color.rgb(239, 36, 37)),
            ).apply { cornerRadius = 8f * density }
            // Custom views from an earlier build are removed because startAuthPage can run twice
            // for one attempt.
            current.removeAuthRegisterViewConfig()
            // Number field, token button, privacy text and slogan use the dp offsets alignAuthPage
            // later enforces; the SDK's nav bar, logo and switch-account entry are hidden, privacy
            // starts unchecked, and the alert does not log in by itself after consent. also{}
            // keeps the background drawable for later repaints.
            current.setAuthUIConfig(
                AuthUIConfig.Builder()
                    .setPageBackgroundDrawable(pageBackground(hero, numberY, layout.frame).also { activeBackground = it })
                    .setAuthPageActIn("dj_login_from_bottom", "dj_login_hold")
                    .setAuthPageActOut("dj_login_hold", "dj_login_hold")
                    .setProtocolAction(PROTOCOL_ACTION)
                    .setPackageName(activity.packageName)
                    .setNavColor(Color.TRANSPARENT)
                    .setStatusBarColor(Color.WHITE)
                    .setLightColor(true)
                    .setNavHidden(true)
                    .setNavReturnHidden(true)
                    .setLogoHidden(true)
                    .setSloganHidden(false)
                    .setSloganText("阿里云提供号码认证服务，首次登录自动创建账号")
                    .setSloganTextSizeDp(11)
                    .setSloganTextColor(Color.rgb(155, 155, 155))
                    .setSloganOffsetY(sloganY)
                    .setNumberSizeDp(18)
                    .setNumberTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
                    .setNumberColor(Color.rgb(52, 52, 52))
                    .setNumberLayoutGravity(Gravity.LEFT)
                    .setNumberFieldOffsetX(48)
                    .setNumFieldOffsetY(numberY)
                    .setLogBtnText("一键登录")
                    .setLogBtnTextColor(Color.WHITE)
                    .setLogBtnTextSizeDp(16)
                    .setLogBtnWidth(oneKeyWidth.roundToInt())
                    .setLogBtnHeight(44)
                    .setLogBtnMarginLeftAndRight(0)
                    .setLogBtnOffsetX((32f + contentWidth * 0.28f + thirdPartyGap).roundToInt())
                    .setLogBtnOffsetY(loginY)
                    .setLogBtnLayoutGravity(Gravity.LEFT)
                    .setLogBtnBackgroundDrawable(actionBackground)
                    .setSwitchAccHidden(true)
                    .setPrivacyBefore("我已阅读并同意")
                    .setPrivacyTextSizeDp(12)
                    .setPrivacyMargin(32)
                    .setPrivacyOffsetY(privacyY)
                    .setProtocolGravity(Gravity.LEFT)
                    .setAppPrivacyOne("《用户协议》", "https://www.app-site.example/p.html?slug=agreement")
                    .setAppPrivacyTwo("《隐私政策》", "https://www.app-site.example/p.html?slug=privacy")
                    .setAppPrivacyThree("《天翼账号服务与隐私协议》", "https://www.app-site.example/p.html?slug=ctcc")
                    .setPrivacyConectTexts(arrayOf("和", "、"))
                    .setPrivacyOperatorIndex(2)
                    .setAppPrivacyColor(Color.rgb(145, 145, 145), Color.rgb(52, 52, 52))
                    .setPrivacyState(false)
                    .setPrivacyAlertTitleContent("请阅读并同意以下条款")
                    .setPrivacyAlertTitleTextSize(18)
                    .setPrivacyAlertContentTextSize(13)
                    .setPrivacyAlertBtnContent("同意并继续")
                    .setPrivacyAlertBtnTextColor(Color.WHITE)
                    .setPrivacyAlertBtnTextSize(16)
                    .setPrivacyAlertBtnBackgroundImgDrawable(actionBackground)
                    .setPrivacyAlertCloseBtnShow(true)
                    .setPrivacyAlertCornerRadiusArray(intArrayOf(20, 20, 0, 0))
                    .setPrivacyAlertMaskAlpha(0.45f)
                    .setPrivacyAlertIsNeedAutoLogin(false)
                    .create(),
            )
            registerBodyViews(
                current,
                attempt,
                screenWidth,
                numberY,
                loginY,
                thirdY,
                passwordWidth,
                showWx,
                showQq,
                showTb,
            )

            // The token is requested with a 5000 ms timeout, and the blank-page check is armed
            // right after.
            current.checkEnvAvailable()
            current.getLoginToken(activity, 5000)
            scheduleBlankRecovery(attempt)
        } catch (_: Throwable) {
            fail(attempt, "-1", "一键登录组件启动失败，请使用验证码登录")
        }
    }

    // When the host activity resumes over a live auth page, bring the auth page back on top.
    private fun scheduleAuthPageUncover() {
        // Skipped without an open, unsuspended attempt with a built page, or while recovery, a
        // discard or another uncover check is already running.
        if (
            pending == null ||
            suspendedAttempt != 0 ||
            thirdLoginInProgress ||
            activeLayout == null ||
            blankRecoveryRunning ||
            authCoverRecoveryPending ||
            discardInProgress
        ) return

        authCoverRecoveryPending = true
        // After 250 ms the page is reordered forward only if it still has usable content, so a
        // blank or dying page is not brought back.
        activity.window.decorView.postDelayed({
            authCoverRecoveryPending = false
            if (
                pending == null ||
                suspendedAttempt != 0 ||
                thirdLoginInProgress ||
                blankRecoveryRunning ||
                discardInProgress
            ) return@postDelayed

            val authActivity = currentSdkActivity()
            if (
                authActivity != null &&
                !authActivity.isFinishing &&
                !authActivity.isDestroyed &&
                hasUsableAuthContent(authActivity)
            ) {
                runCatching { reorderToFront(authActivity) }
            }
        }, 250L)
    }

    /**
     * Vertical values are dp offsets from the top of frame; frame is in screen pixels.
     */
    private data class AuthPageLayout(
        val frame: Rect,
        val density: Float,
        val widthDp: Float,
        val numberY: Int,
        val loginY: Int,
        val privacyY: Int,
        val thirdY: Int,
        val sloganY: Int,
    )

    /**
     * A shown, sized close anchor inside this activity is enough. Otherwise the SDK activity's
     * private fields must give a non-empty main layout and visible number, login and protocol
     * views.
     */
    private fun hasUsableAuthContent(authActivity: Activity): Boolean {
        val root = authActivity.window.decorView
        val anchor = activeAnchor
        if (
            anchor != null &&
            activityOf(anchor) === authActivity &&
            anchor.isShown &&
            anchor.width > 0 &&
            anchor.height > 0 &&
            root.width > 0 &&
            root.height > 0
        ) {
            return true
        }
        val mainRoot = authActivity.sdkFieldView("mMainRelativeLayout") as? ViewGroup
        val number = authActivity.sdkFieldView("mMaskNumberTV")
        val login = authActivity.sdkView("authsdk_login_view", "mLoginRL")
        val privacy = authActivity.sdkView("authsdk_protocol_view", "mProtocolTV")
        return root.width > 0 &&
            root.height > 0 &&
            mainRoot != null &&
            mainRoot.childCount > 0 &&
            number != null &&
            login != null &&
            privacy != null &&
            number.visibility == View.VISIBLE &&
            login.visibility == View.VISIBLE &&
            privacy.visibility == View.VISIBLE
    }

    /**
     * The page is checked for content 1800 ms after the token request.
     */
    private fun scheduleBlankRecovery(attempt: Int) {
        activity.window.decorView.postDelayed({ recoverBlankAuthPage(attempt) }, 1800L)
    }

    // If the auth page is still blank, restart it once before failing the attempt.
    private fun recoverBlankAuthPage(attempt: Int) {
        // Same guard as the token callbacks; a recovery already running is not started twice.
        if (
            attempt != generation ||
            suspendedAttempt == attempt ||
            pending == null ||
            blankRecoveryRunning
        ) return

        val authActivity = currentSdkActivity()
        if (
            authActivity != null &&
            !authActivity.isFinishing &&
            !authActivity.isDestroyed &&
            hasUsableAuthContent(authActivity)
        ) {
            scheduleAuthAlignment(authActivity)
            return
        }

        // Only one rebuild per attempt; a second blank check fails it.
        if (blankRecoveryUsed) {
            fail(attempt, "-1", "号码认证页加载失败，请重新进入登录")
            return
        }
        val current = helper ?: return
        val listener = tokenListener ?: return
        blankRecoveryUsed = true
        blankRecoveryRunning = true
        try {
            // The listener is detached before quitting so the SDK's quit callbacks cannot settle
            // the attempt, and blankRecoveryRunning blocks token callbacks until the rebuild.
            current.setAuthListener(null)
            current.quitLoginPage()
            nativeAuthActivity = null
            activeAnchor = null
            alignedActivity = null
            alignedFrame = null
            stopObservingAuthRoot()
            // After a 120 ms pause the page is rebuilt; if the attempt has moved on, only the
            // running flag is cleared.
            activity.window.decorView.postDelayed({
                if (
                    attempt != generation ||
                    suspendedAttempt == attempt ||
                    pending == null
                ) {
                    blankRecoveryRunning = false
                    return@postDelayed
                }
                runCatching {
                    // The listener is reattached before startAuthPage so callbacks from the new
                    // page reach this attempt.
                    current.setAuthListener(listener)
                    blankRecoveryRunning = false
                    startAuthPage(
                        attempt,
                        current,
                        heroForLogin(activeBackgroundUrl),
                        authShowWx,
                        authShowQq,
                        authShowTb,
                    )
                }.getOrElse {
                    blankRecoveryRunning = false
                    fail(attempt, "-1", "号码认证页恢复失败，请重新进入登录")
                }
            }, 120L)
        } catch (_: Throwable) {
            blankRecoveryRunning = false
            fail(attempt, "-1", "号码认证页恢复失败，请重新进入登录")
        }
    }

    /**
     * Each view goes into bodyViews and is registered with the SDK under its id, with root view id
     * 0 and a click callback; positions are dp margins in a RelativeLayout that alignAuthPage
     * later corrects.
     */
    private fun registerBodyViews(
        current: PhoneNumberAuthHelper,
        attempt: Int,
        screenWidth: Float,
        numberY: Int,
        loginY: Int,
        thirdY: Int,
        passwordWidth: Int,
        showWx: Boolean,
        showQq: Boolean,
        showTb: Boolean,
    ) {
        fun addBodyView(id: String, view: View, onClick: () -> Unit) {
            bodyViews[id] = view
            current.addAuthRegistViewConfig(
                id,
                AuthRegisterViewConfig.Builder()
                    .setView(view)
                    .setRootViewId(0)
                    .setCustomInterface { onClick() }
                    .build(),
            )
        }

        // Placed 56 dp from the right edge and 20 dp from the top.
        val close = TextView(activity).apply {
            text = "×"
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(52, 52, 52))
            background = circleBackground()
            layoutParams = bodyParams(36, 36, screenWidth - 56f, 20f)
        }
        // The close view is also the anchor currentSdkActivity and hasUsableAuthContent use to
        // find the auth page.
        activeAnchor = close
        addBodyView("dj_close", close) { closeFromUser(attempt) }

        // Sits at the right end of the number row, 20 dp above numberY, until alignEditNumberView
        // reparents it into the SDK number container.
        val edit = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageDrawable(editNumberDrawable())
            layoutParams = bodyParams(40, 40, screenWidth - 76f, numberY - 20f)
        }
        addBodyView("dj_edit_number", edit) {
            suspendNative(attempt, "-3", "切换验证码登录")
        }

        val password = TextView(activity).apply {
            text = "密码登录"
            textSize = 15f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(52, 52, 52))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(6).toFloat()
                setStroke(dp(1), Color.rgb(243, 243, 243))
            }
            layoutParams = bodyParams(passwordWidth, 44, 32f, loginY.toFloat())
        }
        addBodyView("dj_password", password) {
            suspendNative(attempt, "-4", "切换密码登录")
        }

        // Each Triple is registration id, provider type and asset path; tb has no asset and gets a
        // text icon.
        val providers = mutableListOf<Triple<String, String, String?>>()
        if (showWx) {
            providers += Triple("dj_wx", "wx", "assets/icons/share_wechat.png")
        }
        if (showQq) {
            providers += Triple("dj_qq", "qq", "assets/icons/share_qq.png")
        }
        if (showTb) {
            providers += Triple("dj_tb", "tb", null)
        }
        // Icons are 48 dp with 38 dp gaps, centred: two providers make a 134 dp group, so on a 360
        // dp screen they sit at 113 and 199 dp.
        val size = 48
        val gap = 38
        val groupWidth = providers.size * size + (providers.size - 1) * gap
        val startX = (screenWidth - groupWidth) / 2f
        providers.forEachIndexed { index, (id, type, icon) ->
            val triggerCode = when (type) {
                "wx" -> "-5"
                "qq" -> "-6"
                else -> "-7"
            }
            val providerView = providerIcon(type, icon)
            providerView.layoutParams = bodyParams(size, size, startX + index * (size + gap), thirdY.toFloat())
            addBodyView(id, providerView) {
                suspendNative(attempt, triggerCode, "切换第三方登录")
            }
        }
    }

    /**
     * Draws the edit glyph from straight strokes at fixed fractions of the bitmap; the stroke is
     * 4.5% of the size with a 2 px floor, and the size is at least 40 px.
     */
    private fun editNumberDrawable(): Drawable {
        val size = dp(40).coerceAtLeast(40)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(72, 72, 72)
            style = Paint.Style.STROKE
            strokeWidth = maxOf(2f, size * 0.045f)
        }
        val left = size * 0.28f
        val right = size * 0.72f
        val top = size * 0.25f
        val bottom = size * 0.75f
        canvas.drawLine(left, top, size * 0.49f, top, paint)
        canvas.drawLine(left, top, left, bottom, paint)
        canvas.drawLine(left, bottom, right, bottom, paint)
        canvas.drawLine(right, bottom, right, size * 0.54f, paint)
        canvas.drawLine(size * 0.43f, size * 0.65f, right, size * 0.36f, paint)
        canvas.drawLine(size * 0.61f, size * 0.35f, bottom, size * 0.49f, paint)
        canvas.drawLine(size * 0.42f, size * 0.66f, size * 0.52f, size * 0.70f, paint)
        return BitmapDrawable(activity.resources, bitmap)
    }

    /**
     * tb, or an icon with no asset, becomes a text glyph; image icons get 12 dp padding inside the
     * circle and stay empty when the asset fails to decode.
     */
    private fun providerIcon(type: String, assetPath: String?): View {
        if (type == "tb" || assetPath == null) {
            return TextView(activity).apply {
                text = "淘"
                textSize = 21f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                gravity = Gravity.CENTER
                setTextColor(Color.rgb(255, 80, 0))
                background = circleBackground()
            }
        }
        return ImageView(activity).apply {
            background = circleBackground()
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(12), dp(12), dp(12), dp(12))
            assetDrawable(assetPath)?.let(::setImageDrawable)
        }
    }

    /**
     * Converts width, height and the left and top margins from dp to pixels.
     */
    private fun bodyParams(width: Int, height: Int, x: Float, y: Float) =
        RelativeLayout.LayoutParams(dp(width), dp(height)).apply { setMargins(dp(x), dp(y), 0, 0) }

    private fun circleBackground() = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.WHITE)
        setStroke(dp(1), Color.rgb(227, 227, 227))
    }

    /**
     * Reads from the flutter_assets folder of the app's assets; any failure, including a failed
     * decode, gives null.
     */
    private fun assetDrawable(path: String): Drawable? = runCatching {
        activity.assets.open("flutter_assets/$path").use { stream ->
            BitmapFactory.decodeStream(stream)?.let { BitmapDrawable(activity.resources, it) }
        }
    }.getOrNull()

    /**
     * Rounds to the nearest pixel: 36 dp at density 2.75 is 99 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).roundToInt()

    private fun dp(value: Float) = (value * activity.resources.displayMetrics.density).roundToInt()

    /**
     * Only https URLs of at most 2048 characters after trimming pass; everything else becomes
     * empty, which every hero function treats as no hero.
     */
    private fun normalizeHeroUrl(rawUrl: String): String {
        val url = rawUrl.trim()
        if (!url.startsWith("https://") || url.length > 2048) return ""
        return url
    }

    /**
     * The name is the 64-character lowercase hex SHA-256 of the URL plus .img under
     * cacheDir/login_hero, so any URL maps to a fixed-length name with no path characters.
     */
    private fun heroCacheFile(url: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(File(activity.cacheDir, "login_hero"), "$digest.img")
    }

    /**
     * Missing, empty or oversized files are refused; a file that fails to decode or decodes to
     * zero size is deleted so it is not read again. The return inside runCatching leaves the whole
     * function.
     */
    private fun readHeroDisk(url: String): Bitmap? {
        if (url.isEmpty()) return null
        val file = heroCacheFile(url)
        return runCatching {
            if (!file.isFile || file.length() <= 0L || file.length() > HERO_MAX_BYTES) return null
            val bytes = file.readBytes()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?.takeIf { it.width > 0 && it.height > 0 }
                ?: run {
                    file.delete()
                    null
                }
        }.getOrNull()
    }

    /**
     * Memory first, then disk, on the calling thread; a disk hit fills the memory cache and takes
     * its freshness from the file age. A file written 2 hours ago leaves 4, so freshness ends now
     * plus 14,400,000 ms; one older than 6 hours gives 0.
     */
    private fun heroForLogin(url: String): Bitmap? {
        if (url.isEmpty()) return null
        cachedHero?.takeIf { cachedHeroUrl == url }?.let { return it }
        return readHeroDisk(url)?.also { bitmap ->
            cachedHero = bitmap
            cachedHeroUrl = url
            val age = System.currentTimeMillis() - heroCacheFile(url).lastModified()
            cachedHeroFreshUntil = (HERO_CACHE_MAX_AGE_MS - age)
                .takeIf { it > 0L }
                ?.let { System.currentTimeMillis() + it }
                ?: 0L
        }
    }

    /**
     * Returns at once while the memory copy is fresh; otherwise claims the URL in
     * heroLoadsInFlight so only one loader per URL runs.
     */
    private fun ensureHero(rawUrl: String) {
        val url = normalizeHeroUrl(rawUrl)
        if (url.isEmpty()) return
        val now = System.currentTimeMillis()
        if (cachedHeroUrl == url && cachedHero != null && cachedHeroFreshUntil > now) return
        synchronized(heroCacheLock) {
            if (!heroLoadsInFlight.add(url)) return
        }

        // A disk copy, fresh or stale, is published first so the page has something quickly; only
        // a stale or missing copy leads to a download, which is written to disk and published with
        // a full six-hour lifetime.
        Thread({
            try {
                val file = heroCacheFile(url)
                val disk = readHeroDisk(url)
                // now was read before the thread started; a file age outside [0, 6 h), including a
                // modification time in the future, counts as stale.
                val hasFreshDisk = disk != null && now - file.lastModified() in 0L until HERO_CACHE_MAX_AGE_MS
                if (disk != null) {
                    val freshUntil = if (hasFreshDisk) {
                        // A file modified at time T stays fresh until T plus six hours.
                        file.lastModified() + HERO_CACHE_MAX_AGE_MS
                    } else {
                        0L
                    }
                    activity.runOnUiThread {
                        publishHero(url, disk, freshUntil)
                    }
                }
                if (!hasFreshDisk) {
                    val bytes = downloadHeroBytes(url)
                    val downloaded = bytes?.let { data ->
                        BitmapFactory.decodeByteArray(data, 0, data.size)
                    }?.takeIf { it.width > 0 && it.height > 0 }
                    if (bytes != null && downloaded != null) {
                        writeHeroDisk(file, bytes)
                        activity.runOnUiThread {
                            publishHero(url, downloaded, System.currentTimeMillis() + HERO_CACHE_MAX_AGE_MS)
                        }
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // Released in finally, so after any failure a later call can try the URL again.
                synchronized(heroCacheLock) { heroLoadsInFlight.remove(url) }
            }
        }, "AppLoginHero").apply {
            // A daemon thread does not keep the process alive for a slow download.
            isDaemon = true
            start()
        }
    }

    /**
     * Runs on the main thread. The memory cache changes only for the URL last requested, and the
     * live background only for the URL the page uses, so results for an earlier URL are dropped.
     */
    private fun publishHero(url: String, hero: Bitmap, freshUntil: Long) {
        if (requestedHeroUrl == url) {
            cachedHero = hero
            cachedHeroUrl = url
            cachedHeroFreshUntil = freshUntil
        }
        if (activeBackgroundUrl == url) activeBackground?.updateHero(hero)
    }

    // Writes through a temp file, then keeps only the newest few cached images.
    private fun writeHeroDisk(file: File, bytes: ByteArray) {
        // Bytes are synced to a .tmp file and renamed over the target, so a reader never sees a
        // half-written image; a failed rename falls back to copying and deleting the temp. Any
        // failure returns before pruning.
        runCatching {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            FileOutputStream(temp).use { stream ->
                stream.write(bytes)
                stream.fd.sync()
            }
            if (!temp.renameTo(file)) {
                FileInputStream(temp).use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
                temp.delete()
            }
        }.onFailure { return }
        runCatching {
            // Setting lastModified to now makes the freshness math and the pruning order treat
            // this file as newest; the three newest other .img files survive, so at most four
            // remain.
            file.setLastModified(System.currentTimeMillis())
            file.parentFile?.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".img") && it != file }
                ?.sortedWith(LastModifiedDescending())
                ?.drop(3)
                ?.forEach(File::delete)
        }
    }

    /**
     * GET with 2.5 s connect and read timeouts, redirects followed and caches off; a non-2xx
     * reply, any exception or more than HERO_MAX_BYTES gives null.
     */
    private fun downloadHeroBytes(url: String): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 2500
            connection.readTimeout = 2500
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"
            connection.useCaches = false
            // This return and the one in the read loop still run the finally, so the connection is
            // always disconnected.
            if (connection.responseCode !in 200..299) return null
            ByteArrayOutputStream().apply {
                var total = 0
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The running total is checked before each write, so the buffer never
                        // holds more than the limit.
                        if (total > HERO_MAX_BYTES) return null
                        write(buffer, 0, read)
                    }
                }
            }.toByteArray()
        } catch (_: Throwable) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * The window's visible display frame in screen pixels, which excludes the system bars; when
     * empty, the full display size from 0,0 is used.
     */
    private fun authContentFrame(authActivity: Activity): Rect {
        val metrics = authActivity.resources.displayMetrics
        val visible = Rect()
        runCatching {
            authActivity.window.decorView.getWindowVisibleDisplayFrame(visible)
            if (visible.width() > 0 && visible.height() > 0) return Rect(visible)
        }
        return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * For a 2340 px tall frame at density 3, heightDp is 780, heroFraction 0.47 and heroEndY
     * 366.6; numberY = round(352.6) = 353, loginY 397, privacyY 465, thirdY 676, sloganY 732.
     */
    private fun authPageLayout(authActivity: Activity): AuthPageLayout {
        val density = authActivity.resources.displayMetrics.density
        val frame = authContentFrame(authActivity)
        val heightDp = frame.height() / density
        val widthDp = frame.width() / density
        val heroEndY = heightDp * heroFraction(heightDp)
        // renderPageBackground starts its white panel 26 dp above the hero's bottom, so numberY
        // sits 12 dp below that panel's top edge.
        val numberY = (heroEndY - 26f + 12f).roundToInt()
        return AuthPageLayout(
            frame = frame,
            density = density,
            widthDp = widthDp,
            numberY = numberY,
            loginY = numberY + 44,
            privacyY = numberY + 112,
            thirdY = (heightDp - 104f).roundToInt(),
            sloganY = (heightDp - 48f).roundToInt(),
        )
    }

    /**
     * Keeps the shared global-layout listener on one decor view at a time; a new root first
     * detaches the old one.
     */
    private fun observeAuthRoot(authActivity: Activity) {
        val root = authActivity.window.decorView
        if (observedAuthRoot === root) return
        stopObservingAuthRoot()
        observedAuthRoot = root
        root.viewTreeObserver.addOnGlobalLayoutListener(authGlobalLayoutListener)
    }

    private fun stopObservingAuthRoot() {
        val root = observedAuthRoot ?: return
        // ViewTreeObserver methods throw on a dead observer, so removal happens only while it is
        // alive.
        if (root.viewTreeObserver.isAlive) {
            root.viewTreeObserver.removeOnGlobalLayoutListener(authGlobalLayoutListener)
        }
        observedAuthRoot = null
    }

    /**
     * Does nothing until startAuthPage has set activeLayout; all calls before the post runs share
     * one settle loop.
     */
    private fun scheduleAuthAlignment(authActivity: Activity) {
        activeLayout ?: return
        observeAuthRoot(authActivity)
        if (alignmentPending) return
        alignmentPending = true
        authActivity.window.decorView.post {
            alignmentPending = false
            settleAuthAlignment(authActivity, remainingFrames = 12)
        }
    }

    /**
     * Aligns now and on each of the next 12 animation frames, 13 passes in all, so views the SDK
     * moves a few frames later are caught; stops once the activity is no longer the tracked auth
     * page.
     */
    private fun settleAuthAlignment(authActivity: Activity, remainingFrames: Int) {
        if (
            nativeAuthActivity !== authActivity ||
            authActivity.isFinishing ||
            authActivity.isDestroyed
        ) return
        alignAuthPage(authActivity)
        if (remainingFrames > 0) {
            authActivity.window.decorView.postOnAnimation {
                settleAuthAlignment(authActivity, remainingFrames - 1)
            }
        }
    }

    /**
     * Six remaining frames means seven passes in all.
     */
    private fun scheduleVendorProtocolCleanup(authActivity: Activity, remainingFrames: Int) {
        if (authActivity.isFinishing || authActivity.isDestroyed) return
        stripVendorProtocol(authActivity.sdkFieldView("mProtocolTV") as? TextView)
        if (remainingFrames > 0) {
            authActivity.window.decorView.postOnAnimation {
                scheduleVendorProtocolCleanup(authActivity, remainingFrames - 1)
            }
        }
    }

    // Removes the SDK's own operator clause, with its brackets and one separator, from the protocol text.
    private fun stripVendorProtocol(label: TextView?) {
        // For text like ...《A》、《X》 where X is the vendor name, start moves back over 《 and then
        // over 、, and end moves past 》, so the clause and its preceding separator go; when no
        // separator precedes, a following one is taken instead.
        val text = label?.text ?: return
        val original = text.toString()
        val markerStart = original.indexOf(vendorProtocolName)
        if (markerStart < 0) return

        var start = markerStart
        var end = markerStart + vendorProtocolName.length
        if (start > 0 && original[start - 1] == '《') start -= 1
        if (end < original.length && original[end] == '》') end += 1
        if (
            start > 0 &&
            (original[start - 1] == '、' || original[start - 1] == '和')
        ) {
            start -= 1
        } else if (end < original.length && (original[end] == '、' || original[end] == '和')) {
            end += 1
        }
        // The deletion goes through a SpannableStringBuilder built from the current text, so spans
        // on the remaining text stay attached.
        label.text = SpannableStringBuilder(text).delete(start, end)
    }

    /**
     * Recomputes the layout on the auth window, redraws the background only if the frame changed,
     * then moves each SDK and custom view to its dp offset by translation; skipped while the decor
     * view is unmeasured.
     */
    private fun alignAuthPage(authActivity: Activity) {
        val layout = authPageLayout(authActivity)
        val rootView = authActivity.window.decorView
        if (rootView.width <= 0 || rootView.height <= 0) return

        val sameActivity = alignedActivity === authActivity
        val sameFrame = sameActivity && alignedFrame == layout.frame
        activeLayout = layout
        if (!sameFrame) {
            activeBackground?.updateLayout(layout.numberY, layout.frame)
        }
        alignNumberView(authActivity, layout)
        authActivity.alignSdkView("authsdk_login_view", "mLoginRL", layout, layout.loginY)
        authActivity.alignSdkView("authsdk_protocol_view", "mProtocolTV", layout, layout.privacyY)
        stripVendorProtocol(authActivity.sdkFieldView("mProtocolTV") as? TextView)
        if (consentApproved) applyConsentChecked(authActivity)
        authActivity.sdkFieldView("mSloganTV")?.alignViewTop(layout, layout.sloganY)
        // The edit icon is handled by alignEditNumberView inside the number container. The close
        // view is raised above its siblings when another stands over it, and its listener rebound
        // to the generation current at that pass.
        bodyViews.forEach { (id, view) ->
            when (id) {
                "dj_edit_number" -> return@forEach
                "dj_password" -> view.alignViewTop(layout, layout.loginY)
                "dj_wx", "dj_qq", "dj_tb" -> view.alignViewTop(layout, layout.thirdY)
                "dj_close" -> {
                    view.preventAncestorClipping(bringToFront = true)
                    view.visibility = View.VISIBLE
                    val closeGeneration = generation
                    view.setOnClickListener { closeFromUser(closeGeneration) }
                    view.alignViewTop(layout, 20)
                }
            }
        }
        alignedActivity = authActivity
        alignedFrame = Rect(layout.frame)
    }

    private fun Activity.alignSdkView(
        idName: String,
        fieldName: String,
        layout: AuthPageLayout,
        dpY: Int,
    ) {
        sdkView(idName, fieldName)?.alignViewTop(layout, dpY)
    }

    /**
     * Tries the SDK's view id in the app package first, then the activity's private field of that
     * name.
     */
    private fun Activity.sdkView(idName: String, fieldName: String): View? {
        val id = resources.getIdentifier(idName, "id", packageName)
        val view = if (id != 0) findViewById<View>(id) else null
        return view ?: sdkFieldView(fieldName)
    }

    /**
     * Forces the SDK number container to a 44 dp card with 36 dp left and 32 dp right padding and
     * an inset background, with its top 20 dp above numberY, then stretches the number text to
     * fill it. Properties are written only when they differ because this runs from layout-change
     * listeners, and setting layoutParams always requests another layout.
     */
    private fun alignNumberView(authActivity: Activity, layout: AuthPageLayout) {
        val container = authActivity.sdkView("authsdk_number_view", "mNumberRL") ?: return
        container.preventAncestorClipping()
        val containerHeight = (44f * layout.density).roundToInt()
        val params = container.layoutParams
        if (params.height != containerHeight) {
            params.height = containerHeight
            container.layoutParams = params
        }
        val leftPadding = dp(36)
        val rightPadding = dp(32)
        if (
            container.paddingLeft != leftPadding ||
            container.paddingTop != 0 ||
            container.paddingRight != rightPadding ||
            container.paddingBottom != 0
        ) {
            container.setPadding(leftPadding, 0, rightPadding, 0)
        }
        // A fresh card background is installed when the container is new or its background no
        // longer matches, which also repairs one the SDK has replaced.
        if (
            numberCardBackgroundHost !== container ||
            container.background !== numberCardBackground
        ) {
            val backgroundContent = GradientDrawable().apply {
                setColor(Color.rgb(253, 253, 253))
                cornerRadius = 6f * layout.density
                setStroke(dp(1), Color.rgb(242, 242, 242))
            }
            // The 32 dp side insets draw the card 32 dp inside the container's left and right
            // edges.
            val shadowInset = dp(32)
            container.background = InsetDrawable(backgroundContent, shadowInset, 0, shadowInset, 0)
            numberCardBackground = container.background
            numberCardBackgroundHost = container
        }
        (container as? RelativeLayout)?.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        container.alignViewTop(layout, layout.numberY - 20)

        // Falls back to a visible text found inside the container; with none, only the container
        // listener and the edit icon are set up.
        val maskNumber = authActivity.sdkFieldView("mMaskNumberTV") as? TextView
            ?: container.findVisibleNumberText()
            ?: run {
                observeNumberLayout(authActivity, container, null)
                alignEditNumberView(container)
                return
            }
        observeNumberLayout(authActivity, container, maskNumber)
        maskNumber.preventAncestorClipping()
        maskNumber.includeFontPadding = false
        maskNumber.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        maskNumber.translationY = 0f
        // 48 dp of right padding keeps the number clear of the 40 dp edit icon with its 8 dp end
        // margin.
        val switchReserved = dp(48)
        if (
            maskNumber.paddingLeft != 0 ||
            maskNumber.paddingTop != 0 ||
            maskNumber.paddingRight != switchReserved ||
            maskNumber.paddingBottom != 0
        ) {
            maskNumber.setPadding(0, 0, switchReserved, 0)
        }
        val layoutParams = maskNumber.layoutParams
        var layoutChanged = false
        if (layoutParams.width != RelativeLayout.LayoutParams.MATCH_PARENT) {
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
            layoutChanged = true
        }
        if (layoutParams.height != RelativeLayout.LayoutParams.MATCH_PARENT) {
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
            layoutChanged = true
        }
        if (
            layoutParams is ViewGroup.MarginLayoutParams &&
            (layoutParams.topMargin != 0 || layoutParams.bottomMargin != 0)
        ) {
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = 0
            layoutChanged = true
        }
        if (layoutChanged) maskNumber.layoutParams = layoutParams
        alignEditNumberView(container)
    }

    /**
     * Moves the edit icon from wherever the SDK placed it into the number container, end-aligned
     * and vertically centred, so it follows the card; its click reads generation when tapped.
     */
    private fun alignEditNumberView(container: View) {
        val relativeContainer = container as? RelativeLayout ?: return
        val edit = bodyViews["dj_edit_number"] ?: return
        if (edit.parent !== relativeContainer) {
            (edit.parent as? ViewGroup)?.removeView(edit)
            relativeContainer.addView(
                edit,
                RelativeLayout.LayoutParams(dp(40), dp(40)).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    marginEnd = dp(8)
                },
            )
        }
        edit.translationY = 0f
        edit.visibility = View.VISIBLE
        edit.isClickable = true
        edit.setOnClickListener { suspendNative(generation, "-3", "切换验证码登录") }
        edit.preventAncestorClipping()
        // Raised to the top of the container only when it is not already the last child.
        if (
            relativeContainer.childCount > 0 &&
            relativeContainer.getChildAt(relativeContainer.childCount - 1) !== edit
        ) {
            edit.bringToFront()
        }
        edit.invalidate()
    }

    /**
     * One layout-change listener per container and per number view realigns the number row
     * whenever it is laid out again; the observed fields stop a second listener landing on the
     * same view.
     */
    private fun observeNumberLayout(
        authActivity: Activity,
        container: View,
        maskNumber: TextView?,
    ) {
        if (observedNumberContainer !== container) {
            observedNumberContainer = container
            container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (
                    nativeAuthActivity !== authActivity ||
                    authActivity.isFinishing ||
                    authActivity.isDestroyed
                ) return@addOnLayoutChangeListener
                alignNumberView(authActivity, authPageLayout(authActivity))
            }
        }
        if (observedNumberText !== maskNumber) {
            observedNumberText = maskNumber
            maskNumber?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (
                    nativeAuthActivity !== authActivity ||
                    authActivity.isFinishing ||
                    authActivity.isDestroyed
                ) return@addOnLayoutChangeListener
                alignNumberView(authActivity, authPageLayout(authActivity))
            }
        }
    }

    /**
     * Collects visible, non-blank text views depth first, not descending into a text view; the
     * first holding a digit wins, otherwise the longest text, or null when none.
     */
    private fun View.findVisibleNumberText(): TextView? {
        val visibleCandidates = mutableListOf<TextView>()
        fun collect(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) {
                visibleCandidates += view
                return
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) collect(view.getChildAt(index))
            }
        }

        collect(this)
        return visibleCandidates.firstOrNull { view ->
            view.text.any { character -> character.isDigit() }
        } ?: visibleCandidates.maxByOrNull { view -> view.text.length }
    }

    /**
     * Reflection over the activity class's declared fields, so only fields declared by that exact
     * class are found; any failure or a non-View value gives null.
     */
    private fun Activity.sdkFieldView(name: String): View? = runCatching {
        val field = javaClass.getDeclaredField(name)
        field.isAccessible = true
        field.get(this) as? View
    }.getOrNull()

    /**
     * The screen y the view would have with zero translation: the parent's screen top plus the
     * view's layout top, minus the parent's scroll. With no parent view, the current translation
     * is subtracted from the measured position.
     */
    private fun untranslatedScreenTop(view: View): Int {
        val location = IntArray(2)
        val parent = view.parent
        val top: Int
        val scrollY: Int
        if (parent is View) {
            parent.getLocationOnScreen(location)
            top = location[1] + view.top
            scrollY = parent.scrollY
        } else {
            view.getLocationOnScreen(location)
            top = location[1]
            scrollY = view.translationY.roundToInt()
        }
        return top - scrollY
    }

    /**
     * translationY becomes the gap between wanted and untranslated top, so repeated calls settle
     * rather than add up: a view laid out at 500 px that should be at 530 gets 30 whatever its
     * current translation.
     */
    private fun View.setViewScreenTop(desiredTop: Int) {
        val delta = (desiredTop - untranslatedScreenTop(this)).toFloat()
        if (translationY == delta) return
        translationY = delta
    }

    /**
     * A dp offset from the frame top becomes a screen pixel y: frame top 80 px, dpY 353 at density
     * 3 gives 80 + 1059 = 1139.
     */
    private fun View.alignViewTop(layout: AuthPageLayout, dpY: Int) {
        setViewScreenTop(layout.frame.top + (dpY * layout.density).roundToInt())
    }

    /**
     * Turns off clipping on every ancestor up to the root, so a view moved by translation outside
     * its parent is still drawn.
     */
    private fun View.preventAncestorClipping(bringToFront: Boolean = false) {
        clipBounds = null
        var current: ViewParent? = parent
        while (current is ViewGroup) {
            current.clipChildren = false
            current.clipToPadding = false
            current.clipBounds = null
            current = current.parent
        }
        // Raising requests another layout, so a view already on top stays where it is.
        if (bringToFront && (parent as? ViewGroup)?.run { getChildAt(childCount - 1) } !== this) {
            this.bringToFront()
            invalidate()
        }
    }

    /**
     * Share of the height given to the hero: 30% below 600 dp, 38% below 700 dp, otherwise 47%.
     */
    private fun heroFraction(heightDp: Float) = when {
        heightDp < 600f -> 0.30f
        heightDp < 700f -> 0.38f
        else -> 0.47f
    }

    private fun pageBackground(
        hero: Bitmap?,
        numberY: Int,
        frame: Rect,
    ): LoginBackgroundDrawable {
        return LoginBackgroundDrawable(hero, numberY, frame)
    }

    /**
     * Paints a full-frame bitmap: the hero centre-cropped into the top band, or a pale fill
     * without one, then a white panel with 28 dp corners from 26 dp above the band's bottom; the
     * panel runs past the bottom by the radius so only its top corners show.
     */
    private fun renderPageBackground(hero: Bitmap?, numberY: Int, frame: Rect): Bitmap {
        val metrics = activity.resources.displayMetrics
        val width = frame.width().coerceAtLeast(1)
        val height = frame.height().coerceAtLeast(1)
        val density = metrics.density
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE)

        val heroPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val heroHeight = (heroFraction(height / density) * height)
            .roundToInt()
            .coerceAtLeast(1)
        if (hero != null && hero.width > 0 && hero.height > 0) {
            // Cover scaling takes the larger ratio so width and band height are both filled; a
            // 1000x500 hero on a 1080 px wide, 1000 px band scales by 2 to 2000x1000, is centred
            // at left -460 and clipped to the band.
            val scale = maxOf(
                width / hero.width.toFloat(),
                heroHeight / hero.height.toFloat(),
            )
            val drawWidth = hero.width * scale
            val drawHeight = hero.height * scale
            val left = (width - drawWidth) / 2f
            canvas.save()
            canvas.clipRect(0, 0, width, heroHeight)
            canvas.drawBitmap(
                hero,
                null,
                RectF(left, 0f, left + drawWidth, drawHeight),
                heroPaint,
            )
            canvas.restore()
        } else {
            // Without a hero the whole canvas gets the pale fill, and the white panel then covers
            // everything below overlapTop.
            canvas.drawColor(Color.rgb(247, 251, 253))
        }

        val overlapTop = heroHeight - 26f * density
        val cornerRadius = 28f * density
        val content = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        canvas.drawRoundRect(
            RectF(0f, overlapTop, width.toFloat(), height + cornerRadius),
            cornerRadius,
            cornerRadius,
            content,
        )
        return output
    }

    /**
     * Keeps the inputs of its bitmap so it can re-render when the hero arrives or the frame
     * changes; each update renders a new bitmap and swaps it in with setBitmap.
     */
    private inner class LoginBackgroundDrawable(
        initialHero: Bitmap?,
        private var numberY: Int,
        private var frame: Rect,
    ) : BitmapDrawable(
        activity.resources,
        renderPageBackground(initialHero, numberY, frame),
    ) {
        private var hero = initialHero

        fun updateHero(newHero: Bitmap) {
            hero = newHero
            setBitmap(renderPageBackground(hero, numberY, frame))
            invalidateSelf()
        }

        fun updateLayout(newNumberY: Int, newFrame: Rect) {
            numberY = newNumberY
            // A copy is stored so later changes to the caller's Rect do not reach the drawable.
            frame = Rect(newFrame)
            setBitmap(renderPageBackground(hero, numberY, frame))
            invalidateSelf()
        }
    }

    /**
     * Draws the auth decor view into a bitmap and writes it as JPEG at quality 88 in cacheDir,
     * named with the generation and a running sequence. Returns the absolute path, or null for no
     * page, an unmeasured root, a failed compress or an exception; a failed file is deleted and
     * the bitmap recycled either way.
     */
    private fun captureAuthPage(authActivity: Activity? = null): String? {
        val current = authActivity ?: currentSdkActivity() ?: return null
        val root = current.window.decorView
        if (root.width <= 0 || root.height <= 0) return null
        var bitmap: Bitmap? = null
        var file: File? = null
        return runCatching {
            bitmap = Bitmap.createBitmap(
                root.width,
                root.height,
                Bitmap.Config.ARGB_8888,
            )
            root.draw(Canvas(bitmap!!))
            file = File(
                activity.cacheDir,
                "dj_login_transition_${generation}_${++snapshotSequence}.jpg",
            )
            FileOutputStream(file!!).use { stream ->
                if (!bitmap!!.compress(Bitmap.CompressFormat.JPEG, 88, stream)) {
                    file!!.delete()
                    return@runCatching null
                }
            }
            file!!.absolutePath
        }.onFailure {
            file?.delete()
        }.getOrNull().also {
            bitmap?.recycle()
        }
    }

    /**
     * Walks ContextWrapper base contexts from the view's root context to the first Activity; the
     * identity check stops on a wrapper whose base is itself.
     */
    private fun activityOf(view: View?): Activity? {
        var current = view?.rootView?.context ?: view?.context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            val next = current.baseContext
            if (next === current) break
            current = next
        }
        return null
    }

    /**
     * Resolves an anim resource by name in the app package, giving 0 when absent, which
     * overridePendingTransition takes as no animation.
     */
    private fun animId(name: String) =
        activity.resources.getIdentifier(name, "anim", activity.packageName)

    // Moves an existing instance of the target activity to the front without a transition.
    private fun reorderToFront(target: Activity) {
        // REORDER_TO_FRONT brings an existing instance forward instead of creating one, and the
        // zero-resource options plus overridePendingTransition(0, 0) suppress the transition.
        val intent = Intent(activity, target.javaClass)
            .addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION,
            )
        activity.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(activity, 0, 0).toBundle(),
        )
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Returns true when it has dealt with the call: a busy pending result is refused, a dead
     * suspended page clears the session and reports it closed, otherwise the new result becomes
     * pending for the same attempt and its page comes back to the front.
     */
    private fun resumeSuspended(result: MethodChannel.Result): Boolean {
        val attempt = suspendedAttempt
        if (attempt <= 0) return false
        if (pending != null) {
            result.success(error("-1", "一键登录正在处理中，请稍候"))
            return true
        }

        val target = suspendedActivity
        if (target == null || target.isFinishing || target.isDestroyed) {
            clearNativeSession(finishSuspended = false)
            result.success(error("-1", "号码认证页已关闭，请重新进入一键登录"))
            return true
        }

        // Clearing suspendedAttempt reopens the guards that ignored this attempt's callbacks while
        // Flutter held it.
        pending = result
        suspendedAttempt = 0
        suspendedActivity = null
        thirdLoginInProgress = false
        try {
            reorderToFront(target)
        } catch (_: Throwable) {
            fail(attempt, "-1", "号码认证页恢复失败，请重新进入一键登录")
        }
        return true
    }

    /**
     * Parses the click extra as JSON and matches by URL slug or protocol title; anything unmatched
     * or unparsable gives an empty string, which the caller ignores.
     */
    private fun protocolSlug(extra: String?): String {
        return try {
            val value = JSONObject(extra ?: "")
            val url = value.optString("url")
            val name = value.optString("name")
            when {
                url.contains("slug=agreement") || name.contains("用户协议") -> "agreement"
                url.contains("slug=privacy") || name.contains("隐私政策") -> "privacy"
                url.contains("slug=ctcc") || name.contains("天翼账号服务与隐私协议") -> "ctcc"
                else -> ""
            }
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Unknown slugs do nothing; generation is read at call time, so the current attempt is
     * suspended and its payload carries the slug.
     */
    private fun openProtocol(slug: String) {
        val code = when (slug) {
            "agreement" -> "-8"
            "privacy" -> "-9"
            "ctcc" -> "-11"
            else -> return
        }
        suspendNative(generation, code, "打开内置协议阅读页", slug)
    }

    // Hands the flow back to Flutter while keeping the auth page alive for a later resume.
    private fun suspendNative(attempt: Int, code: String, message: String, slug: String? = null) {
        // Only the current, not yet suspended attempt can be suspended; without a live page it
        // becomes an ordinary failure carrying the same code.
        if (attempt != generation || suspendedAttempt != 0) return
        val result = pending ?: return
        val authActivity = currentSdkActivity()
        if (authActivity == null || authActivity.isFinishing || authActivity.isDestroyed) {
            fail(attempt, code, message)
            return
        }
        val snapshot = captureAuthPage(authActivity)
        val thirdPartyLogin = code == "-5" || code == "-6" || code == "-7"
        thirdLoginInProgress = thirdPartyLogin
        // The state switches to suspended before the channel call, so SDK callbacks arriving in
        // the meantime are ignored.
        suspendedAttempt = attempt
        suspendedActivity = authActivity
        pending = null
        val payload = error(code, message, snapshot).toMutableMap()
        if (slug != null) payload["slug"] = slug
        // finish runs once, from whichever comes first: Flutter's reply of any kind or the 400 ms
        // timer.
        var settled = false
        fun finish() {
            if (settled) return
            settled = true
            // If discard or a new login undid the suspension before finish ran, the original
            // result is still answered, as a cancellation.
            if (suspendedAttempt != attempt) {
                result.success(error("-2", "已取消一键登录"))
                return
            }
            // The host comes forward before the answer; if that throws, the attempt is restored as
            // pending and failed, so the result is still answered.
            runCatching {
                reorderToFront(activity)
                result.success(payload)
            }.onFailure {
                suspendedAttempt = 0
                suspendedActivity = null
                thirdLoginInProgress = false
                pending = result
                fail(attempt, "-1", "登录页面切换失败，请重试")
            }
        }
        runCatching {
            channel.invokeMethod(
                "prepareTransition",
                mapOf("snapshot" to (snapshot ?: "")),
                object : MethodChannel.Result {
                    override fun success(result: Any?) =
                        activity.runOnUiThread { finish() }

                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?,
                    ) = activity.runOnUiThread { finish() }

                    override fun notImplemented() =
                        activity.runOnUiThread { finish() }
                },
            )
            activity.window.decorView.postDelayed({ finish() }, 400L)
        }.onFailure {
            finish()
        }
    }

    /**
     * Finishes the auth activity with the slide-out animation pair and answers -2; if finishing
     * throws, fail quits the page through the SDK instead.
     */
    private fun closeFromUser(attempt: Int) {
        if (attempt != generation || suspendedAttempt == attempt || pending == null) return
        val authActivity = currentSdkActivity()
        if (authActivity == null || authActivity.isFinishing || authActivity.isDestroyed) {
            fail(attempt, "-2", "已取消一键登录")
            return
        }
        runCatching {
            authActivity.finish()
            authActivity.overridePendingTransition(
                animId("dj_login_hold"),
                animId("dj_login_to_bottom"),
            )
            complete(attempt, error("-2", "已取消一键登录"))
        }.getOrElse {
            fail(attempt, "-2", "已取消一键登录")
        }
    }

    private fun stayOnAuthPage(attempt: Int, message: String) {
        if (attempt != generation || suspendedAttempt == attempt || pending == null) return
        val authActivity = currentSdkActivity()
        if (authActivity == null || authActivity.isFinishing || authActivity.isDestroyed) {
            fail(attempt, "-1", message)
            return
        }
        Toast.makeText(authActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Quits the SDK page before answering; the guard also refuses suspended attempts, which only
     * resumeSuspended, suspendNative's own recovery or discard settle.
     */
    private fun fail(attempt: Int, code: String, message: String) {
        if (attempt != generation || suspendedAttempt == attempt || pending == null) return
        runCatching { helper?.quitLoginPage() }
        complete(attempt, error(code, message))
    }

    /**
     * Checks only generation, not suspension; detaching the listener stops further SDK callbacks
     * reaching this attempt.
     */
    private fun complete(attempt: Int, payload: Map<String, Any>) {
        if (attempt != generation) return
        val result = pending ?: return
        pending = null
        runCatching { helper?.setAuthListener(null) }
        activeAnchor = null
        result.success(payload)
    }

    /**
     * false when there is no helper or the query throws.
     */
    private fun currentConsent(): Boolean =
        runCatching { helper?.queryCheckBoxIsChecked() == true }.getOrDefault(false)

    /**
     * Every failure map carries the checkbox state at that moment, queried from the SDK.
     */
    private fun error(
        code: String,
        message: String,
        snapshot: String? = null,
    ) = mapOf(
        "ok" to false,
        "errorCode" to code,
        "message" to message,
        "snapshot" to (snapshot ?: ""),
        "consent" to currentConsent(),
    )

    /**
     * Invalidates the current attempt by bumping generation and resets all page state. With
     * finishSuspended it also quits the SDK page and finishes the suspended, current and, during a
     * discard, every target activity. pending is left alone, so callers answer or keep it
     * themselves.
     */
    private fun clearNativeSession(finishSuspended: Boolean) {
        generation += 1
        val suspended = suspendedActivity
        val current = if (finishSuspended) currentSdkActivity() else null
        suspendedAttempt = 0
        suspendedActivity = null
        thirdLoginInProgress = false
        runCatching { helper?.setAuthListener(null) }
        if (finishSuspended) runCatching { helper?.quitLoginPage() }
        if (finishSuspended) {
            // distinct keeps an activity listed twice from being finished twice.
            val targets = (listOfNotNull(suspended, current) +
                if (discardInProgress) discardTargets else emptySet())
                .distinct()
            targets.forEach { target ->
                if (!target.isFinishing && !target.isDestroyed) {
                    runCatching {
                        target.finish()
                        target.overridePendingTransition(
                            animId("dj_login_hold"),
                            animId("dj_login_hold"),
                        )
                    }
                }
            }
        }
        nativeAuthActivity = null
        helper = null
        activeBackground = null
        activeBackgroundUrl = ""
        activeAnchor = null
        activeLayout = null
        alignedActivity = null
        alignedFrame = null
        alignmentPending = false
        blankRecoveryRunning = false
        authCoverRecoveryPending = false
        postLayoutAlignmentPending = false
        consentApproved = false
        tokenListener = null
        stopObservingAuthRoot()
        observedNumberContainer = null
        observedNumberText = null
        numberCardBackgroundHost = null
        numberCardBackground = null
        bodyViews.clear()
    }

    /**
     * Matched literally in the protocol text by stripVendorProtocol.
     */
    private val vendorProtocolName = "天翼账号认证服务条款"

    /**
     * Prefers the SDK field, then the resource id, each only when shown and attached; otherwise
     * searches the decor view for a usable checkbox with that id, or any when no id resolved, and
     * finally returns an unusable candidate rather than none.
     */
    private fun protocolCheckBox(authActivity: Activity): CompoundButton? {
        val fieldCheckBox = authActivity.sdkFieldView("mProtocolSelectCB") as? CompoundButton
        var identifiedCheckBox: CompoundButton? = null
        val checkBoxId = authActivity.resources.getIdentifier(
            "authsdk_checkbox_view",
            "id",
            authActivity.packageName,
        )
        if (checkBoxId != 0) {
            (runCatching { authActivity.findViewById<View>(checkBoxId) }
                .getOrNull() as? CompoundButton)
                ?.let { identifiedCheckBox = it }
        }
        if (fieldCheckBox?.isUsableProtocolCheckBox() == true) return fieldCheckBox
        if (identifiedCheckBox?.isUsableProtocolCheckBox() == true) return identifiedCheckBox
        val visible = authActivity.window.decorView
            .findVisibleProtocolCheckBox(checkBoxId)
        return visible ?: fieldCheckBox ?: identifiedCheckBox
    }

    private fun CompoundButton.isUsableProtocolCheckBox(): Boolean {
        return visibility == View.VISIBLE &&
            isShown &&
            windowToken != null
    }

    private fun View.findVisibleProtocolCheckBox(expectedId: Int): CompoundButton? {
        if (
            this is CompoundButton &&
            (expectedId == 0 || id == expectedId) &&
            isUsableProtocolCheckBox()
        ) return this
        if (this !is ViewGroup) return null
        for (index in 0 until childCount) {
            getChildAt(index).findVisibleProtocolCheckBox(expectedId)
                ?.let { return it }
        }
        return null
    }

    /**
     * Checks the widget, tells the SDK, then checks and redraws again so the widget ends checked
     * whatever setProtocolChecked did to it; returns whether it is checked, false with no activity
     * or checkbox.
     */
    private fun applyConsentChecked(authActivity: Activity?): Boolean {
        val checkBox = authActivity?.let { protocolCheckBox(it) }
        checkBox?.apply {
            isChecked = true
            jumpDrawablesToCurrentState()
            refreshDrawableState()
        }
        runCatching { helper?.setProtocolChecked(true) }
        checkBox?.apply {
            isChecked = true
            jumpDrawablesToCurrentState()
            refreshDrawableState()
            invalidate()
            (parent as? View)?.invalidate()
        }
        return checkBox?.isChecked == true
    }

    /**
     * Eight remaining frames means nine passes; each stops once consent is withdrawn or the page
     * changes.
     */
    private fun settleConsentChecked(authActivity: Activity, remainingFrames: Int) {
        if (
            !consentApproved ||
            nativeAuthActivity !== authActivity ||
            authActivity.isFinishing ||
            authActivity.isDestroyed
        ) return

        applyConsentChecked(authActivity)
        if (remainingFrames > 0) {
            authActivity.window.decorView.postOnAnimation {
                settleConsentChecked(authActivity, remainingFrames - 1)
            }
        }
    }

    /**
     * From another thread it re-posts itself and returns false at once; on the main thread it
     * records consent and returns whether the checkbox now reads checked.
     */
    fun setConsent(): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { setConsent() }
            return false
        }
        consentApproved = true
        val authActivity = currentSdkActivity()
        val boxChecked = applyConsentChecked(authActivity)
        authActivity?.let { settleConsentChecked(it, remainingFrames = 8) }
        return boxChecked
    }

    /**
     * With no live page it answers available false. Otherwise it waits two frames, then tries up
     * to four more until the box reads checked, capturing the page only if it did.
     */
    fun setConsentWithSnapshot(result: MethodChannel.Result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { setConsentWithSnapshot(result) }
            return
        }

        consentApproved = true
        val authActivity = currentSdkActivity()
        if (
            authActivity == null ||
            authActivity.isFinishing ||
            authActivity.isDestroyed
        ) {
            result.success(
                mapOf(
                    "available" to false,
                    "checked" to false,
                    "snapshot" to "",
                ),
            )
            return
        }

        applyConsentChecked(authActivity)
        settleConsentChecked(authActivity, remainingFrames = 8)
        authActivity.window.decorView.postOnAnimation {
            if (consentApproved) applyConsentChecked(authActivity)
            authActivity.window.decorView.postOnAnimation {
                finishConsentSnapshot(authActivity, result, remainingFrames = 4)
            }
        }
    }

    private fun finishConsentSnapshot(
        authActivity: Activity,
        result: MethodChannel.Result,
        remainingFrames: Int,
    ) {
        val boxChecked =
            consentApproved && applyConsentChecked(authActivity)
        if (
            !boxChecked &&
            remainingFrames > 0 &&
            consentApproved &&
            nativeAuthActivity === authActivity &&
            !authActivity.isFinishing &&
            !authActivity.isDestroyed
        ) {
            authActivity.window.decorView.postOnAnimation {
                finishConsentSnapshot(
                    authActivity,
                    result,
                    remainingFrames - 1,
                )
            }
            return
        }

        val snapshot = if (boxChecked) {
            captureAuthPage(authActivity) ?: ""
        } else {
            ""
        }
        result.success(
            mapOf(
                "available" to true,
                "checked" to boxChecked,
                "snapshot" to snapshot,
            ),
        )
    }

    /**
     * Answers the pending result with -2, finishes every known SDK activity, and answers each
     * completion with true only after all of those are destroyed; calls during a running discard
     * join the same batch.
     */
    fun discard(completion: MethodChannel.Result? = null) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { discard(completion) }
            return
        }

        completion?.let(discardCompletions::add)
        discardInProgress = true
        // Targets and the cancellation, whose consent is queried from the helper, are gathered
        // before clearNativeSession, which clears the references they come from.
        discardTargets += liveAuthActivities
        discardTargets += listOfNotNull(
            suspendedActivity,
            nativeAuthActivity,
            currentSdkActivity(),
        )
        val authResult = pending
        val cancelled = error("-2", "已取消一键登录")
        pending = null
        clearNativeSession(finishSuspended = true)
        authResult?.success(cancelled)
        scheduleDiscardDrain()
    }

    // Completes pending discard callbacks only after every SDK activity has been destroyed.
    private fun scheduleDiscardDrain() {
        if (!discardInProgress || discardDrainPosted) return
        discardDrainPosted = true
        activity.window.decorView.postOnAnimation {
            discardDrainPosted = false
            if (!discardInProgress) return@postOnAnimation
            // Destroyed activities drop out; onActivityDestroyed also removes them and
            // reschedules, so the drain repeats each frame until the set is empty.
            discardTargets.retainAll { !it.isDestroyed }
            if (discardTargets.isNotEmpty()) {
                scheduleDiscardDrain()
                return@postOnAnimation
            }
            val completions = discardCompletions.toList()
            discardCompletions.clear()
            // Completions run one frame later and discardInProgress clears only then, so a destroy
            // arriving in between still sees the discard.
            activity.window.decorView.postOnAnimation {
                discardInProgress = false
                completions.forEach { completion ->
                    runCatching { completion.success(true) }
                }
            }
        }
    }

    /**
     * Discards first so every open result is answered before the lifecycle callback goes away.
     */
    fun dispose() {
        discard()
        activity.application.unregisterActivityLifecycleCallbacks(activityCallbacks)
        nativeAuthActivity = null
        if (protocolSession === this) protocolSession = null
    }
}
