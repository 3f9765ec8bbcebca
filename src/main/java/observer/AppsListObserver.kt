/*
 * Forwards each new app list from LiveData to the adapter, which re-filters and redraws.
 */
package observer

import adapter.AppsAdapter
import androidx.lifecycle.Observer
import viewmodel.AppInfo

class AppsListObserver(private val adapter: AppsAdapter) : Observer<List<AppInfo>> {
    override fun onChanged(value: List<AppInfo>) {
        adapter.updateApps(value)
    }
}
