package com.obvenex.miuiperfsaver

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.Display
import config.Settings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/** The device's part, for the start and the tests: the display's modes and the installed apps. */
object Device {
    /**
     * Each rate becomes a mode with ids counting from 1 at one fixed 1080×2400 size, so only the
     * rates differ between modes.
     */
    fun setRefreshRates(vararg rates: Int) = ShadowDisplayManager.setSupportedModes(
        Display.DEFAULT_DISPLAY,
        *rates.mapIndexed { i, rate -> Display.Mode(i + 1, 1080, 2400, rate.toFloat()) }.toTypedArray()
    )

    /** Runs MainApplication.onCreate again, as at a new start, on a display with these rates. */
    fun start(vararg rates: Int = intArrayOf(60, 90, 120)): MainApplication {
        setRefreshRates(*rates)
        // Settings outlives a start, so its lists are emptied first; otherwise a second start
        // would keep the first start's rates and limits.
        Settings.refreshRates.clear()
        Settings.appLimits.clear()
        return MainApplication.application.apply { onCreate() }
    }

    /** Three apps, and a system app, installed in another order than they were updated. */
    fun installSamples(context: Context) {
        // Installed at 3000, 1000 and 2000 and updated at 7000, 9000 and 8000. Newest-install
        // order is therefore Camera, Reader, Maps, and newest-update order is its reverse.
        install(context, "org.example.camera", "Camera", 3000)
        install(context, "com.example.navigation", "Maps", 1000)
        install(context, "net.example.reader", "Reader", 2000)
        install(context, "android.example.settings", "Settings", 4000, system = true)
    }

    /** Installs an app installed at [time] and updated at 10000 - [time]. */
    fun install(context: Context, packageName: String, label: String, time: Long, system: Boolean = false) =
        shadowOf(context.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.firstInstallTime = time
            it.lastUpdateTime = 10000 - time
            it.applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                // loadLabel returns nonLocalizedLabel when it is set, which is how the label
                // reaches AppInfo.
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
}
