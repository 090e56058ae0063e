/*
 * Stand-in for the number-auth SDK's registered-view config: an app view placed on the auth page's
 * body, whose click calls its CustomInterface.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.view.View

fun interface CustomInterface {
    fun onClick(context: Context)
}

class AuthRegisterViewConfig private constructor(
    internal val view: View?,
    internal val customInterface: CustomInterface?,
) {
    class Builder {
        private var view: View? = null
        private var customInterface: CustomInterface? = null

        fun setView(view: View) = apply { this.view = view }

        /** The stand-in page has only its body (root view id 0) to hold registered views. */
        fun setRootViewId(rootViewId: Int) = this

        fun setCustomInterface(customInterface: CustomInterface) = apply { this.customInterface = customInterface }

        fun build() = AuthRegisterViewConfig(view, customInterface)
    }
}
