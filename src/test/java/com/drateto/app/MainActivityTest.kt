package com.drateto.app

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.drateto.app.stubs.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchRegistersThePluginsAndPadsTheContentByTheFirstNonZeroBottomInset() {
        val activity = Page().activity
        listOf("VegaBle", "LampBle", "ApkInstaller").forEach { assertNotNull(it, activity.bridge.getPlugin(it)) }
        val content = activity.findViewById<View>(android.R.id.content)!!
        assertEquals(0xFFF0F6FF.toInt(), (content.background as ColorDrawable).color)

        fun bottomPaddingFor(navigation: Int, mandatoryGestures: Int, systemGestures: Int): Int {
            val insets = WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, navigation))
                .setInsets(WindowInsetsCompat.Type.mandatorySystemGestures(), Insets.of(0, 0, 0, mandatoryGestures))
                .setInsets(WindowInsetsCompat.Type.systemGestures(), Insets.of(0, 0, 0, systemGestures))
                .build()
            ViewCompat.dispatchApplyWindowInsets(content, insets)
            return content.paddingBottom
        }
        assertEquals(48, bottomPaddingFor(48, 30, 20))
        assertEquals(30, bottomPaddingFor(0, 30, 20))
        assertEquals(20, bottomPaddingFor(0, 0, 20))
        // All zero while the content reaches the display's bottom: the system's navigation_bar_height.
        val id = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        assertEquals(activity.resources.getDimensionPixelSize(id), bottomPaddingFor(0, 0, 0))
        assertTrue(content.paddingBottom > 0)
    }
}
