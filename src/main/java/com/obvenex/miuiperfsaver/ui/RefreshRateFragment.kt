/*
 * Shows the device's apps in a RecyclerView and lets the user search, sort and filter them from
 * the options menu. An AppsViewModel scoped to the activity loads the list, and its LiveData
 * passes each update through AppsListObserver into AppsAdapter. Search text goes straight into the
 * adapter's filter. Sort and filter choices are stored in the "settings" SharedPreferences, which
 * the adapter is also given. After each stored change, invalidateOptionsMenu makes
 * onPrepareOptionsMenu re-read the stored values and re-check the matching menu items.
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

@Suppress("DEPRECATION")
class RefreshRateFragment : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var adapter: AppsAdapter
    private lateinit var appsViewModel: AppsViewModel
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View {
        // Without this call, the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected callbacks are never invoked.
        setHasOptionsMenu(true)
        sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

        // Scoping to the activity keeps the loaded list across recreations of this fragment's view
        // and shares it with anything else using the same activity provider.
        appsViewModel = ViewModelProvider(requireActivity()).get(AppsViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_apps, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.packages)
        adapter = AppsAdapter(requireContext(), sharedPreferences)
        recyclerView.adapter = adapter
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so a
        // recreated view does not stack observers or update a discarded adapter.
        appsViewModel.getApps().observe(viewLifecycleOwner,
            AppsListObserver(adapter))
        // A load starts every time the view is created, and its result reaches the adapter through
        // the observer registered above.
        appsViewModel.load(requireContext())
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.apps, menu)
        // The cast assumes the search item's action view is a SearchView; any other view type
        // throws ClassCastException.
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                adapter.searchQuery = query
                adapter.applyFilter()
                adapter.notifyDataSetChanged()
                return true
            }

            // Both callbacks refilter, so results update on each keystroke and not only on submit;
            // returning true marks the event as handled.
            override fun onQueryTextChange(newText: String): Boolean {
                adapter.searchQuery = newText
                adapter.applyFilter()
                adapter.notifyDataSetChanged()
                return true
            }
        })
    }

    /**
     * Sort order is stored as 0 to 3, the same codes onPrepareOptionsMenu switches on. For
     * example, tapping the package-name item stores 1, and the rebuilt menu then checks that item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_sort_label) {
            sharedPreferences.edit().putInt("preference_sort_order", 0).apply()
            requireActivity().invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_sort_package_name) {
            sharedPreferences.edit().putInt("preference_sort_order", 1).apply()
            requireActivity().invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_sort_install_time) {
            sharedPreferences.edit().putInt("preference_sort_order", 2).apply()
            requireActivity().invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_sort_update_time) {
            sharedPreferences.edit().putInt("preference_sort_order", 3).apply()
            requireActivity().invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_saved_first) {
            // The toggle reads the current value, which defaults to false, and stores its
            // negation, so the first tap on an unset key stores true.
            sharedPreferences.edit().putBoolean("preference_show_saved_first", !sharedPreferences.getBoolean("preference_show_saved_first", false)).apply()
            requireActivity().invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_show_system) {
            sharedPreferences.edit().putBoolean("preference_show_system", !sharedPreferences.getBoolean("preference_show_system", false)).apply()
            requireActivity().invalidateOptionsMenu()
            return true
        } else if (id == R.id.action_refresh) {
            // Refresh reloads the list without touching preferences or invalidating the menu.
            appsViewModel.load(requireContext())
            return true
        }
        // Returning false leaves unrecognised items to other handlers.
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // An unset key reads as 0 and checks the label item; any stored value outside 0 to 3
        // leaves every sort item unchecked.
        when (sharedPreferences.getInt("preference_sort_order", 0)) {
            0 -> menu.findItem(R.id.action_sort_label).isChecked = true
            1 -> menu.findItem(R.id.action_sort_package_name).isChecked = true
            2 -> menu.findItem(R.id.action_sort_install_time).isChecked = true
            3 -> menu.findItem(R.id.action_sort_update_time).isChecked = true
        }
        menu.findItem(R.id.action_saved_first).isChecked = sharedPreferences.getBoolean("preference_show_saved_first", false)
        menu.findItem(R.id.action_show_system).isChecked = sharedPreferences.getBoolean("preference_show_system", false)
    }
}
