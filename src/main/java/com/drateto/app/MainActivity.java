package com.drateto.app;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.drateto.app.ble.VegaBlePlugin;
import com.drateto.app.lamp.LampBlePlugin;
import com.drateto.app.update.ApkInstallerPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "NavInset";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom Capacitor plugins before super.onCreate().
        registerPlugin(VegaBlePlugin.class);
        registerPlugin(LampBlePlugin.class);
        registerPlugin(ApkInstallerPlugin.class);
        super.onCreate(savedInstanceState);
        applyNavigationBarInset();
    }

    /** Background colour of the content view (#f0f6ff). */
    private static final int APP_BG_COLOR = 0xFFF0F6FF;

    /**
     * Pads the bottom of the content view by the navigation bar inset, falling back
     * to the mandatory system gesture inset and then the system gesture inset.
     * If all of them are 0 but the content view still reaches the display's real
     * bottom, the system resource navigation_bar_height is used instead.
     */
    private void applyNavigationBarInset() {
        final View content = findViewById(android.R.id.content);
        if (content == null) return;

        content.setBackgroundColor(APP_BG_COLOR);

        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            int navInset  = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            int gestureInset = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom;
            int sysInset  = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
            int bottomInset; String bottomSrc;
            // The first non-zero inset wins, in this order; the values are never summed.
            if (navInset > 0)           { bottomInset = navInset;       bottomSrc = "navigationBars"; }
            else if (gestureInset > 0)  { bottomInset = gestureInset;   bottomSrc = "mandatorySystemGestures"; }
            else if (sysInset > 0)      { bottomInset = sysInset;       bottomSrc = "systemGestures"; }
            else                        { bottomInset = 0;              bottomSrc = "无"; }
            boolean fallbackUsed = false;
            // The display-height fallback is tried only when all three insets are 0. Before the
            // content view is laid out its height is 0, so this check normally fails then.
            if (bottomInset == 0 && windowReachesDisplayBottom()) {
                int sysBar = systemNavigationBarHeight();
                if (sysBar > 0) { bottomInset = sysBar; fallbackUsed = true; }
                if (fallbackUsed) bottomSrc = "系统资源 navigation_bar_height（inset 全为 0，判定为定制 ROM）";
            }
            String log = "底部 inset: navigationBars=" + navInset
                    + " mandatorySystemGestures=" + gestureInset
                    + " systemGestures=" + sysInset
                    + (fallbackUsed ? " [已回退]" : "")
                    + " → 采用 " + bottomInset + "px（来源 " + bottomSrc + "）";
            Log.i(TAG, log);
            // Keeps the existing left, top and right padding and replaces only the bottom, so
            // repeated inset dispatches do not add up.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    /** True if the decor content view's bottom edge is at (or near) the display's
     *  real bottom — meaning the system is NOT leaving room for a bottom nav bar. */
    private boolean windowReachesDisplayBottom() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int[] loc = new int[2];
        View cv = findViewById(android.R.id.content);
        if (cv == null) return false;
        cv.getLocationOnScreen(loc);
        int bottom = loc[1] + cv.getHeight();
        // A bottom edge within 2px of the real display height counts as reaching it; for example,
        // with heightPixels 2400, a bottom of 2398 passes and 2397 does not.
        return bottom >= metrics.heightPixels - 2; // within 2px tolerance
    }

    /** System navigation_bar_height in pixels (0 if absent). */
    private int systemNavigationBarHeight() {
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, which gives 0 here and leaves the
        // inset unchanged.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }
}
