/*
 * Stand-in for the number-auth SDK's token result: the code and token of a listener's JSON.
 */
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet private constructor(private val code: String?, private val token: String?) {
    fun getCode() = code

    fun getToken() = token

    companion object {
        @JvmStatic
        fun fromJson(json: String): TokenRet = JSONObject(json).let { TokenRet(it.optString("code"), it.optString("token")) }
    }
}
