/*
 * Serves Settings to other processes as a two-column key/value cursor, built fresh on each query,
 * so it reflects the in-memory values at that moment. update tells registered observers to query
 * again.
 */
package com.obvenex.miuiperfsaver

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import config.Settings

/**
 * Hands the current settings to the hooked processes: each row of a query is a key and its value,
 * the app limits keyed by package name. Read-only.
 */
class ConfigProvider : ContentProvider() {
    /**
     * Nothing to prepare: every query reads Settings directly.
     */
    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = MatrixCursor(arrayOf("key", "value")).apply {
        // Values keep their own types; a reader's getString turns them into text, so an fps_limit
        // of 90 comes back as "90".
        addRow(arrayOf<Any>("profile_rule", Settings.profileRule))
        addRow(arrayOf<Any>("fps_limit", Settings.fpsLimit))
        addRow(arrayOf<Any>("brightness", Settings.brightness))
        // App rows follow the three fixed keys, one row per limit; with no limits the cursor has
        // just three rows.
        Settings.appLimits.forEach { (pkg, limit) -> addRow(arrayOf<Any>(pkg, limit)) }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ) = 0

    companion object {
        val uri: Uri = Uri.parse("content://com.obvenex.miuiperfsaver.config")

        /** The origin of this app's own change notifications. */
        val configObs = object : ContentObserver(null) {}

        /** Tells the readers of the provider to read the settings again. */
        fun update(context: Context, observer: ContentObserver) {
            // Observers registered on uri get onChange; the observer passed in only names where
            // the change came from.
            context.contentResolver.notifyChange(uri, observer)
        }
    }
}
