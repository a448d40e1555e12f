// Stand-in for the app's page (the JavaScript in the WebView, not part of this source) and for the
// person in front of it: it launches MainActivity as the launcher does, posts each call to the
// bridge's "androidBridge" handler as Capacitor's JavaScript does, reads back what the bridge sends
// to window.Capacitor.fromNative(...), and answers the permission prompts.
package com.drateto.app.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.drateto.app.MainActivity
import com.getcapacitor.MessageHandler
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

class Page {
    /** The activity's lifecycle, as the system drives it. */
    val lifecycle: ActivityController<MainActivity>
    val activity: MainActivity
    private val handler: MessageHandler
    private var lastId = 0
    private val listeners = mutableMapOf<String, String>()

    /** Everything the bridge sent to the page, in order. */
    val received = mutableListOf<JSONObject>()
    var onReceive: (JSONObject) -> Unit = {}

    /** Activities that the app started, in order. */
    val started = mutableListOf<Intent>()
    var onStart: (Intent) -> Unit = {}

    /** The person's answers to the coming permission prompts: true grants, false denies. */
    val permissionAnswers = ArrayDeque<Boolean>()

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.android.webview"
            versionName = "120.0.0.0"
        })
        RecordingWebViewShadow.onScript = { script ->
            if (script.startsWith(FROM_NATIVE)) {
                val message = JSONObject(script.removePrefix(FROM_NATIVE).removeSuffix(")"))
                received += message
                onReceive(message)
            }
        }
        lifecycle = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = lifecycle.get()
        val webView = checkNotNull(activity.bridge) { "the bridge did not start" }.webView
        handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    }

    /**
     * Posts one call and waits for its reply (the fromNative message with its callbackId). A
     * listener registration gets no reply: the call returns null once the plugin has taken it.
     */
    fun call(plugin: String, method: String, options: String = "{}", timeoutMs: Long = 30_000): JSONObject? {
        val id = post(plugin, method, options)
        if (method != "addListener") return reply(id, timeoutMs)
        val taken = CountDownLatch(1)
        activity.bridge.execute { taken.countDown() }
        taken.await()
        return null
    }

    /** Posts one call as the page's JavaScript does, and gives its callbackId. */
    fun post(plugin: String, method: String, options: String = "{}"): String {
        val id = (++lastId).toString()
        val opts = JSONObject(options)
        if (method == "addListener") listeners[id] = opts.getString("eventName")
        handler.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", opts).toString(),
        )
        return id
    }

    /** Waits for the reply to the call with this callbackId. */
    fun reply(id: String, timeoutMs: Long = 30_000): JSONObject =
        waitFor(timeoutMs) { received.lastOrNull { it.optString("callbackId") == id } }

    /** The data of each event with this name that the page's listeners got. */
    fun events(name: String): List<JSONObject> =
        received.filter { listeners[it.optString("callbackId")] == name }.map { it.getJSONObject("data") }

    /** The event name a message was sent to, or null for a call's reply. */
    fun eventOf(message: JSONObject): String? = listeners[message.optString("callbackId")]

    /** Lets the app run, as the phone would, until [result] gives a value or the time is up. */
    fun <T> waitFor(timeoutMs: Long = 30_000, result: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            result()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "nothing came within $timeoutMs ms" }
        }
    }

    /** Lets the app run for a while. */
    fun run(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) step()
    }

    private fun step() {
        Thread.sleep(STEP_MS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedActivity }.forEach { started += it; onStart(it) }
        shadowOf(activity).nextStartedActivityForResult?.intent?.let { if (it.action == REQUEST_PERMISSIONS) answer(it) }
    }

    private fun answer(request: Intent) {
        val names = request.getStringArrayExtra(PERMISSION_NAMES)!!
        val grant = permissionAnswers.removeFirstOrNull() ?: false
        if (grant) shadowOf(activity.application).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PERMISSION_NAMES, names)
            .putExtra(PERMISSION_RESULTS, IntArray(names.size) { result })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
    }

    companion object {
        const val STEP_MS = 5L
        const val FROM_NATIVE = "window.Capacitor.fromNative("
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
