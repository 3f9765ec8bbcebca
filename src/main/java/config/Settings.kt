/*
 * One in-memory object shared across the process: start-up fills its plain mutable fields, the
 * adapter edits appLimits, and the provider reads them all.
 */
package config

import android.content.SharedPreferences

/**
 * The settings that MainApplication loads at start and ConfigProvider hands to hooked processes.
 */
object Settings {
    val refreshRates = mutableListOf<Int>()
    lateinit var sharedPreferences: SharedPreferences
    var profileRule = JoyoseProfileRule.BLOCK_ALL.value
    var fpsLimit = 0
    var brightness = 0

    /** Package name to its refresh rate limit. */
    val appLimits = mutableMapOf<String, Int>()
}
