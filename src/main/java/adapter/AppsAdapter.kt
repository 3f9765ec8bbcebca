/*
 * Turns the installed-app list into RecyclerView rows and lets the user give each app its own
 * refresh rate limit. updateApps and updateSearch replace the inputs, and applyFilter rebuilds
 * shownApps from them and the stored menu choices. The bind methods read only shownApps. Picking a
 * rate rewrites the saved list in sharedPreferences and Settings.appLimits, then tells the
 * provider's readers. The preference write comes back through the listener, which filters and
 * redraws again.
 */
package adapter

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obvenex.miuiperfsaver.ConfigProvider
import com.obvenex.miuiperfsaver.R
import config.Settings
import viewmodel.AppInfo

class AppsAdapter(
    private val context: Context,
    private val sharedPreferences: SharedPreferences
) : RecyclerView.Adapter<AppsAdapter.ViewHolder>() {
    /**
     * Matched against label and package name, ignoring case; the empty default matches every app.
     */
    var searchQuery = ""
    private var apps = listOf<AppInfo>()
    /**
     * What the list shows; getItemCount and onBindViewHolder positions index into it.
     */
    private var shownApps = listOf<AppInfo>()

    // The menu's choices are stored in sharedPreferences: each re-orders the list at once. Kept in a
    // field, as SharedPreferences holds its listeners weakly.
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        applyFilter()
        notifyDataSetChanged()
    }

    init {
        // Registered once per adapter, so every later write to these preferences, including
        // saveRefreshRate's own, refreshes the list.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.app_label)
        val packageName: TextView = view.findViewById(R.id.app_package_name)
        val refreshRate: TextView = view.findViewById(R.id.app_refresh_rate)
    }

    fun updateApps(apps: List<AppInfo>) {
        this.apps = apps
        applyFilter()
        notifyDataSetChanged()
    }

    fun updateSearch(query: String) {
        searchQuery = query
        applyFilter()
        notifyDataSetChanged()
    }

    /**
     * Keeps the apps whose label or package name holds searchQuery, without system apps unless
     * they are to be shown, in the stored sort order, saved apps first if so chosen.
     */
    fun applyFilter() {
        val showSystem = sharedPreferences.getBoolean("preference_show_system", false)
        val found = apps.filter {
            (showSystem || !it.system) && (it.label.contains(searchQuery, true) ||
                    it.packageName.contains(searchQuery, true))
        }
        // Installs at 1000, 3000 and 2000 come out 3000, 2000, 1000 under order 2. Any value other
        // than 1, 2 or 3 falls back to label order, lowercased so that case does not split it.
        val sorted = when (sharedPreferences.getInt("preference_sort_order", 0)) {
            1 -> found.sortedBy { it.packageName }
            2 -> found.sortedByDescending { it.firstInstallTime }
            3 -> found.sortedByDescending { it.lastUpdateTime }
            else -> found.sortedBy { it.label.lowercase() }
        }
        shownApps = if (sharedPreferences.getBoolean("preference_show_saved_first", false)) {
            // The sort is stable and true sorts above false, so saved apps rise to the top but
            // keep the chosen order within each group.
            sorted.sortedByDescending { Settings.appLimits.containsKey(it.packageName) }
        } else {
            sorted
        }
    }

    override fun getItemCount() = shownApps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = shownApps[position]
        holder.label.text = app.label
        holder.packageName.text = app.packageName
        // Apps without a limit get null, which empties a recycled row that last showed another
        // app's rate.
        holder.refreshRate.text =
            Settings.appLimits[app.packageName]?.let { context.getString(R.string.refresh_rate, it) }
        holder.itemView.setOnClickListener { chooseRefreshRate(app) }
    }

    /** Offers the display's refresh rates and, last, a choice that clears the app's limit. */
    private fun chooseRefreshRate(app: AppInfo) {
        val rates = Settings.refreshRates.toList()
        // Clear is appended last, at index rates.size, where getOrNull gives null; with 60, 90 and
        // 120 Hz, choice 3 clears the limit.
        val items = rates.map { context.getString(R.string.refresh_rate, it) } +
                context.getString(R.string.clear_refresh_rate)
        AlertDialog.Builder(context)
            .setTitle(app.label)
            .setItems(items.toTypedArray()) { _, which ->
                saveRefreshRate(app.packageName, rates.getOrNull(which))
            }
            .show()
    }

    /** Stores "pkg|rate" in place of the app's earlier entry, or removes it when rate is null. */
    private fun saveRefreshRate(packageName: String, rate: Int?) {
        // As at start, a list stored as another type counts as no saved apps.
        val saved = (runCatching {
            // Drops the entry whose text before the first '|' is this package and copies the rest
            // into a new mutable set, so the set read back is not changed in place.
            sharedPreferences.getStringSet("preference_saved_app_list", null)
        }.getOrNull() ?: emptySet()).filterTo(mutableSetOf()) { it.split('|')[0] != packageName }
        if (rate == null) {
            Settings.appLimits.remove(packageName)
        } else {
            saved.add("$packageName|$rate")
            // Kept in step with the stored set, so the provider answers with the new limit at
            // once.
            Settings.appLimits[packageName] = rate
        }
        // The preference listener shows the change in the list.
        sharedPreferences.edit().putStringSet("preference_saved_app_list", saved).apply()
        // Readers registered on the provider's uri query again and get the updated appLimits.
        ConfigProvider.update(context, ConfigProvider.configObs)
    }
}
