/*
 * Shows the installed apps in a RecyclerView, filters them from a search box in the options menu,
 * and keeps a sort order plus two toggles in the "settings" SharedPreferences. onCreateView sets
 * up the preferences handle, the activity-scoped view model and the adapter, then observes the
 * view model's app list and starts a load. The menu callbacks use those fields, so they rely on
 * onCreateView having run first. Picking a menu item writes a preference and invalidates the menu,
 * so onPrepareOptionsMenu reads it back and redraws the check marks.
 */
package com.obvenex.miuiperfsaver.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.obvenex.miuiperfsaver.R

import adapter.AppsAdapter

import observer.AppsListObserver

import viewmodel.AppsViewModel

class AppsFragment : Fragment() {

    lateinit var appsViewModel: AppsViewModel
    lateinit var sharedPreferences: SharedPreferences
    lateinit var adapter: AppsAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Without this call the fragment gets none of the menu callbacks below.
        setHasOptionsMenu(true)
        sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Scoping to the activity lets the view model and its loaded list outlive this fragment's
        // view and be shared within the same activity.
        appsViewModel = ViewModelProvider(requireActivity()).get(AppsViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_apps, container, false)
        val apps: RecyclerView = root.findViewById(R.id.packages)
        adapter = AppsAdapter(requireContext(), sharedPreferences)
        apps.adapter = adapter
        // Binding to viewLifecycleOwner instead of the fragment ties the observer to this view, so
        // a recreated view registers against its own lifecycle.
        appsViewModel.getApps().observe(viewLifecycleOwner, AppsListObserver(adapter))
        // Runs on every view creation, even when the activity-scoped view model already holds a
        // list.
        appsViewModel.load(requireContext())
        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.apps, menu)
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        // Submits and every keystroke both go to the adapter, so filtering happens as the user
        // types; returning true marks the event handled.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                adapter.updateSearch(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.updateSearch(newText)
                return true
            }
        })
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // 0 = label, 1 = package name, 2 = install time, 3 = update time
        val sortOrder = sharedPreferences.getInt("preference_sort_order", 0)
        // A stored value outside 0 to 3 leaves every sort item unchecked.
        when (sortOrder) {
            0 -> menu.findItem(R.id.action_sort_label).isChecked = true
            1 -> menu.findItem(R.id.action_sort_package_name).isChecked = true
            2 -> menu.findItem(R.id.action_sort_install_time).isChecked = true
            3 -> menu.findItem(R.id.action_sort_update_time).isChecked = true
        }
        menu.findItem(R.id.action_saved_first).isChecked =
            sharedPreferences.getBoolean("preference_show_saved_first", false)
        menu.findItem(R.id.action_show_system).isChecked =
            sharedPreferences.getBoolean("preference_show_system", false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sort_label -> sharedPreferences.edit()
                .putInt("preference_sort_order", 0).apply()
            R.id.action_sort_package_name -> sharedPreferences.edit()
                .putInt("preference_sort_order", 1).apply()
            R.id.action_sort_install_time -> sharedPreferences.edit()
                .putInt("preference_sort_order", 2).apply()
            R.id.action_sort_update_time -> sharedPreferences.edit()
                .putInt("preference_sort_order", 3).apply()
            // Reads the current flag and stores its negation, so stored false becomes true and the
            // next tap turns it back to false.
            R.id.action_saved_first -> sharedPreferences.edit()
                .putBoolean(
                    "preference_show_saved_first",
                    !sharedPreferences.getBoolean("preference_show_saved_first", false)
                )
                .apply()
            R.id.action_show_system -> sharedPreferences.edit()
                .putBoolean(
                    "preference_show_system",
                    !sharedPreferences.getBoolean("preference_show_system", false)
                )
                .apply()
            // Returns early and skips the menu invalidation, since refreshing changes no
            // preference.
            R.id.action_refresh -> {
                appsViewModel.load(requireContext())
                return true
            }
            else -> return false
        }
        // apply() has already updated the in-memory preferences, so the onPrepareOptionsMenu pass
        // this triggers reads the new value.
        requireActivity().invalidateOptionsMenu()
        return true
    }
}
