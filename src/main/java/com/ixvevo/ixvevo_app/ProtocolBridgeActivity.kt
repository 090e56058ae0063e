/*
 * Handles the open-login-protocol action by mapping the url or name extras to a protocol key,
 * forwarding it to AliyunOneClick.dispatchProtocol and closing at once.
 */
package com.ixvevo.ixvevo_app

import android.app.Activity
import android.os.Bundle

class ProtocolBridgeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.action == AliyunOneClick.PROTOCOL_ACTION) {
            val url = intent.getStringExtra("url").orEmpty()
            val name = intent.getStringExtra("name").orEmpty()
            // Checks run in order, so a url containing slug=agreement wins even when the name
            // names another protocol. If nothing matches, nothing is dispatched.
            val key = when {
                url.contains("slug=agreement") || name.contains("用户协议") -> "agreement"
                url.contains("slug=privacy") || name.contains("隐私政策") -> "privacy"
                url.contains("slug=ctcc") || name.contains("天翼账号服务与隐私协议") -> "ctcc"
                else -> ""
            }
            if (key.isNotEmpty()) AliyunOneClick.dispatchProtocol(key)
        }
        finish()
        // Both animations are set to zero so closing shows no transition.
        overridePendingTransition(0, 0)
    }
}
