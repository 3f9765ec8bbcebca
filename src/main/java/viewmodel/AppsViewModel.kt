/*
 * Holds the installed-app list in LiveData: load queries the package manager and sets the value,
 * and observers such as AppsListObserver receive it.
 */
package viewmodel

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

data class AppInfo(
    val label: String,
    val packageName: String,
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val system: Boolean
)

class AppsViewModel : ViewModel() {
    private val apps = MutableLiveData<List<AppInfo>>()

    fun getApps(): LiveData<List<AppInfo>> = apps

    /** Reads the installed packages again. */
    fun load(context: Context) {
        val packageManager = context.packageManager
        // Setting value directly needs the main thread and notifies active observers at once.
        apps.value = packageManager.getInstalledPackages(0).map {
            val info = it.applicationInfo
            AppInfo(
                info?.loadLabel(packageManager)?.toString() ?: it.packageName,
                it.packageName,
                it.firstInstallTime,
                it.lastUpdateTime,
                info != null && info.flags and ApplicationInfo.FLAG_SYSTEM != 0
            )
        }
    }
}
