package com.veldalix.katzenwetter

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stands in for the device's WebView JavaScript engine, which Robolectric lacks: it keeps the
 * pages that the app loads and answers their isDoneLoading() and setContent() as a loaded page
 * does, later on the main looper.
 */
@Implements(WebView::class)
class DeviceWebView : ShadowWebView() {
    @Implementation
    override fun loadData(data: String?, mimeType: String?, encoding: String?) {
        super.loadData(data, mimeType, encoding)
        page = String(Base64.decode(data, Base64.DEFAULT))
        views.add(this)
    }

    var page = ""
    var polls = 0

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val poll = script!!.contains("isDoneLoading")
        if (poll) polls++
        val answer = if (poll) "$doneLoading" else "true"
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(answer) }
    }

    companion object {
        /** Whether the forecast answer is in; false plays a page that never finishes loading. */
        var doneLoading = true
        val views = mutableListOf<DeviceWebView>()
    }
}
