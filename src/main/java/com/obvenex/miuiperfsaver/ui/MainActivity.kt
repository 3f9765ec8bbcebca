/*
 * Builds the main screen by setting the toolbar as the action bar and taking the navigation
 * controller from the nav host fragment. It links that controller to both the action bar and the
 * drawer's NavigationView. The three listed destinations are treated as top-level, so the action
 * bar shows a drawer button on them instead of an up arrow. The up action then opens the drawer on
 * those screens and goes back elsewhere.
 */
package com.obvenex.miuiperfsaver.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import com.obvenex.miuiperfsaver.R

class MainActivity : AppCompatActivity() {

    private lateinit var mAppBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        with(findViewById<Toolbar>(R.id.toolbar)) {
            setSupportActionBar(this)
        }

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        // drawerLayout is stored as the openable layout, which onSupportNavigateUp reads back.
        mAppBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_apps, R.id.nav_joyose, R.id.nav_about
            ), drawerLayout
        )

        with((supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController) {
            this@MainActivity.setupActionBarWithNavController(this, mAppBarConfiguration)

            navView.setupWithNavController(this)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        val drawer = mAppBarConfiguration.openableLayout
        // On nav_apps, its hierarchy contains a top-level id, so the drawer opens and true is
        // returned. On any other destination, navigateUp is tried instead.
        val handled = navController.let { controller ->
            if (drawer != null && null != controller.currentDestination
                && controller.currentDestination!!.hierarchy.any {
                    mAppBarConfiguration.topLevelDestinations.contains(it.id)
                }
            ) {
                drawer.open()
                true
            } else {
                controller.navigateUp()
            }
        }
        // If navigateUp returns false, the superclass handles the up action.
        return handled || super.onSupportNavigateUp()
    }

}
