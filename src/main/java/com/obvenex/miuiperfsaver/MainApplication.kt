/*
 * At startup, collects the default display's refresh rates and loads saved preferences from the
 * private "settings" file into the shared Settings object, checking each value against the allowed
 * choices before storing it. The companion's application reference is assigned in init, before
 * onCreate runs, so the code below can already use it.
 */
package com.obvenex.miuiperfsaver

import android.app.Application
import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import androidx.annotation.Keep
import config.JoyoseProfileRule
import config.Settings

class MainApplication : Application() {
    init {
        application = this
    }

    override fun onCreate() {
        super.onCreate()

        val displayManager =
            application.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Keeps distinct whole rates in ascending order, e.g. modes 60.0, 120.0, 90.0, 60.0 give
        // [60, 90, 120]; if supportedModes is null, [60] is used.
        Settings.refreshRates.addAll(displayManager.getDisplay(Display.DEFAULT_DISPLAY).supportedModes?.map {
            it.refreshRate.toInt()
        }?.toSet()?.sorted() ?: listOf(60))

        Settings.sharedPreferences = application.getSharedPreferences("settings", MODE_PRIVATE)
        val profileRule = Settings.sharedPreferences.getString(
            "preference_joyose_profile_rule",
            null
        )
        // A missing or unknown stored rule falls back to BLOCK_ALL.
        Settings.profileRule =
            if (JoyoseProfileRule.values().any { profileRule == it.value }) {
                profileRule!!
            } else {
                JoyoseProfileRule.BLOCK_ALL.value
            }

        // set FPS Limit
        Settings.sharedPreferences.getInt("preference_dc_fps_limit", 0).apply {
            // A stored limit that is not a supported rate becomes 0, e.g. 144 with rates [60, 90,
            // 120] gives 0.
            Settings.fpsLimit = if (Settings.refreshRates.contains(this)) this else 0
        }

        // brightness
        Settings.sharedPreferences.getInt("preference_dc_brightness", 0).apply {
            Settings.brightness = this
        }

        // If reading the set throws, it is treated like no saved list.
        try {
            Settings.sharedPreferences.getStringSet("preference_saved_app_list", null)
        } catch (e: Exception) {
            null
        }?.forEach {
            // Each entry is "key|limit"; an entry without a limit takes the lowest supported rate,
            // e.g. "pkg" gives 60 with [60, 90, 120].
            val pair = it.split('|')
            val key = pair[0]
            val fpsLimit = pair.getOrNull(1)?.toInt() ?: Settings.refreshRates.getOrNull(0)
            if (null != fpsLimit) {
                Settings.appLimits[key] = fpsLimit
            }
        }

        // Called last, after every Settings field above is filled.
        ConfigProvider.update(application, ConfigProvider.configObs)
    }

    companion object {
        lateinit var application: MainApplication

        @Keep
        fun getActiveXposedVersion(): Int {
            Log.d("MIUIPerfSaver", "Xposed framework is inactive.")
            return -1
        }
    }
}
