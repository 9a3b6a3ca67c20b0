/*
 * Stores and reads an API id and, for each sandbox, a name and an image path in the default shared
 * preferences. The first call caches one SharedPreferences and one Editor in object fields. Later
 * calls reuse both and ignore the context they pass. A sandbox name is keyed by its
 * serialNumberId, and its image path by serialNumberId plus "_image". Saves use commit, which
 * writes synchronously; removals use apply.
 */
package com.cyrolix.floraflox.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object SharedPreferencesUtils {
    /**
     * Every public method initializes this field when it is null. settings is assigned at the same
     * moment, so reads work once any method has run.
     */
    private var editor: SharedPreferences.Editor? = null
    private var settings: SharedPreferences? = null

    fun saveApiIdInPreferences(context: Context?, apiId: String?) {
        if (editor == null) {
            initializeEditor(context)
        }
        // The old value is removed and applied first, and then the new one is committed. Passing
        // putString a null apiId leaves the key absent.
        deleteApiIdFromPreferences(context)
        editor?.putString(Constants.API_ID, apiId)
        editor?.commit()
    }

    private fun deleteApiIdFromPreferences(context: Context?) {
        try {
            if (editor == null) {
                initializeEditor(context)
            }
            // Any exception during removal is swallowed, so callers never see a failure.
            editor?.remove(Constants.API_ID)?.apply()
        } catch (e: Exception) {
        }
    }

    fun getApiIdFromPreference(context: Context?): String {
        if (editor == null) {
            initializeEditor(context)
        }
        // A missing or null value comes back as an empty string, never null.
        return settings?.getString(Constants.API_ID, null)
            ?: ""
    }

    fun saveSandboxName(context: Context, serialNumberId: String, name: String) {
        if (editor == null) {
            initializeEditor(context)
        }
        editor?.putString(serialNumberId, name)
        editor?.commit()
    }

    fun removeSandboxName(context: Context, serialNumberId: String) {
        try {
            if (editor == null) {
                initializeEditor(context)
            }
            editor?.remove(serialNumberId)?.apply()
        } catch (e: Exception) {
        }
    }

    fun getSandboxName(context: Context, serialNumberId: String): String {
        if (editor == null) {
            initializeEditor(context)
        }
        // A sandbox with no stored name reads as "Default name".
        return settings?.getString(serialNumberId, null)
            ?: "Default name"
    }

    fun saveSandboxImagePath(context: Context, serialNumberId: String, imagePath: String?) {
        if (editor == null) {
            initializeEditor(context)
        }
        // For example, serial "A1" is stored under the key "A1_image". A null imagePath removes
        // that key.
        editor?.putString(serialNumberId + "_image", imagePath)
        editor?.commit()
    }

    fun removeSandboxImagePath(context: Context, serialNumberId: String) {
        try {
            if (editor == null) {
                initializeEditor(context)
            }
            editor?.remove(serialNumberId + "_image")?.apply()
        } catch (e: Exception) {
        }
    }

    fun getSandboxImagePath(context: Context, serialNumberId: String): String? {
        if (editor == null) {
            initializeEditor(context)
        }
        // Returns null when no path was stored.
        return settings?.getString(serialNumberId + "_image", null)
    }

    private fun initializeEditor(context: Context?) {
        // Both fields are replaced together, keeping the editor bound to the preferences that
        // reads use.
        settings = PreferenceManager.getDefaultSharedPreferences(context)
        editor = settings?.edit()
    }
}
