/*
 * Maps each push action type to a way of opening its action URL and to the info value sent with
 * the click report. WKBaseOpaHandler's dispatch converts an incoming ActionType with
 * fromActionType, reports the click using getActStatusInfo, then calls run with the URL. The
 * constants keep no state of their own.
 */
package com.dorvitec.business.func.opa

import android.content.Intent
import androidx.core.net.toUri
import com.fenreto.d.A.AndroidCustomData.Action.ActionType
import com.fenreto.e.ActStatus.Info
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkRouter
import com.dorvitec.business.utils.MarketLauncher
import com.dorvitec.business.wwkk

/**
 * Each constant overrides both members of OpaActionSpec. A null info means the click is reported
 * without detail.
 */
enum class OpaAction : OpaActionSpec {
    CUSTOM_TAB {
        override fun getActStatusInfo(): Info? {
            return Info.CLICK_OPEN_URL
        }

        override fun run(actionUrl: String) {
            // Opens the URL through the launcher obtained from wwkk.instance. CUSTOM_TAB and
            // WEBVIEW differ only in which launcher method they call.
            wwkk.instance.getBrowserLauncher().openCustomTab(actionUrl)
        }


    },
    WEBVIEW {
        override fun getActStatusInfo(): Info? {
            return Info.CLICK_OPEN_URL
        }

        override fun run(actionUrl: String) {
            wwkk.instance.getBrowserLauncher().openWebView(actionUrl)
        }

    },
    DEEPLINK {
        override fun run(actionUrl: String) {
            // Routing errors, such as a malformed URI, are caught and printed rather than thrown
            // to the caller.
            try {
                DeepLinkRouter().route(
                    wwkk.instance.getApp().applicationContext, actionUrl.toUri()
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

        }

        override fun getActStatusInfo(): Info? {
            return null
        }

    },
    STORE_LINK {
        override fun run(actionUrl: String) {
            MarketLauncher.instance.openLink(wwkk.instance.getApp(), actionUrl)
        }

        override fun getActStatusInfo(): Info? {
            return null
        }

    },
    PKG_NAME {
        override fun getActStatusInfo(): Info? {
            return Info.CLICK_OPEN_APP
        }

        // Here actionUrl holds a package name, not a URL. When that package has no launch intent,
        // nothing is started.
        override fun run(actionUrl: String) {
            val intent =
                wwkk.instance.getApp().packageManager.getLaunchIntentForPackage(actionUrl)
            intent?.let {
                try {
                    wwkk.instance.getApp().startActivity(it)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

            }

        }

    },
    BROWSER {
        override fun getActStatusInfo(): Info? {
            return Info.CLICK_OPEN_URL
        }

        override fun run(actionUrl: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = actionUrl.toUri()

            try {
                wwkk.instance.getApp().startActivity(intent)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

    },
    OTHER {
        override fun getActStatusInfo(): Info? {
            return null
        }

        // Does nothing. dispatchAction also returns false for this type, even when a URL is
        // present.
        override fun run(actionUrl: String) {

        }

    };


    companion object ActionTypeMapper {
        /**
         * Any ActionType value not listed here falls back to OTHER, so that type opens nothing.
         */
        fun fromActionType(value: ActionType) = when (value) {
            ActionType.CUSTOM_TAB -> CUSTOM_TAB
            ActionType.WEBVIEW -> WEBVIEW
            ActionType.DEEPLINK -> DEEPLINK
            ActionType.STORE_LINK -> STORE_LINK
            ActionType.PKG_NAME -> PKG_NAME
            ActionType.BROWSER -> BROWSER
            ActionType.OTHER -> OTHER
            else -> OTHER
        }
    }

}
