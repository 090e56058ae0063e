/*
 * Stand-in for the number-auth SDK's token listener (a sign-in service, not served here).
 */
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(json: String)
    fun onTokenFailed(json: String)
}
