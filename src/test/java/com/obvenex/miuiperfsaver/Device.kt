package com.obvenex.miuiperfsaver

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.Display
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/** The device's part, for the start and the tests: the display's modes and the installed apps. */
object Device {
    fun setRefreshRates(vararg rates: Int) = ShadowDisplayManager.setSupportedModes(
        Display.DEFAULT_DISPLAY,
        *rates.mapIndexed { i, rate -> Display.Mode(i + 1, 1080, 2400, rate.toFloat()) }.toTypedArray()
    )

    /** Installs an app whose install time is [time] and update time twice that. */
    fun install(context: Context, packageName: String, label: String, time: Long, system: Boolean = false) =
        shadowOf(context.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.firstInstallTime = time
            it.lastUpdateTime = time * 2
            it.applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
}
