// Stand-in for the phone's WebView provider, which Robolectric lacks: Robolectric shadows that let
// Capacitor's bridge start, and that record every script the bridge evaluates in the page.
package com.drateto.app.stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Hands every evaluated script on as it is run, where the built-in shadow keeps only the last one. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        onScript(script)
    }

    companion object {
        var onScript: (String) -> Unit = {}
    }
}

/** A service worker controller that takes the bridge's client and has no workers to serve. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkerShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // Android returns the service workers' settings object here, where this stub throws;
            // setServiceWorkerClient below also drops the client it is given.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("no service workers")

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
