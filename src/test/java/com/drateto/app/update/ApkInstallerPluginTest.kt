package com.drateto.app.update

import android.content.Intent
import com.drateto.app.stubs.Page
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkInstallerPluginTest {
    private val apk = ByteArray(3000) { (it * 7).toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
        start()
    }
    private lateinit var page: Page

    @Before
    fun open() {
        page = Page()
    }

    @After
    fun close() = server.stop(0)

    private fun install(path: String?) =
        page.call("ApkInstaller", "install", if (path == null) "{}" else """{"url":"http://127.0.0.1:${server.address.port}$path"}""")!!

    @Test
    fun installHandsTheDownloadedApkToThePackageInstaller() {
        assertEquals(true, install("/app.apk").getBoolean("success"))
        val intent = page.waitFor { page.started.firstOrNull() }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.drateto.app.fileprovider/updates/update.apk", intent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, page.activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun installRejectsAMissingUrlAndAFailedDownload() {
        assertEquals("url required", install(null).getJSONObject("error").getString("message"))
        assertEquals("download failed: HTTP 404", install("/missing.apk").getJSONObject("error").getString("message"))
    }
}
