/*
 * Receives device-admin broadcasts for this app. The user lifecycle callbacks and onDisabled only
 * pass through to the base class and log. onEnabled is the one with an effect: it tags the device
 * with an affiliation id carried in the enabling intent. getComponentName builds the handle that
 * names this receiver.
 */
package com.cyrolix.floraflox.device

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserHandle
import android.util.Log
import com.cyrolix.floraflox.utils.Constants

class DeviceReceiver : DeviceAdminReceiver() {

    override fun onUserAdded(context: Context, intent: Intent, addedUser: UserHandle) {
        super.onUserAdded(context, intent, addedUser)
        Log.i("DeviceReceiver", "DeviceReceiver: onUserAdded")
    }

    override fun onUserStarted(context: Context, intent: Intent, startedUser: UserHandle) {
        super.onUserStarted(context, intent, startedUser)
        Log.i("DeviceReceiver", "DeviceReceiver: onUserStarted")
    }

    override fun onUserStopped(context: Context, intent: Intent, stoppedUser: UserHandle) {
        super.onUserStopped(context, intent, stoppedUser)
        Log.i("DeviceReceiver", "DeviceReceiver: onUserStopped")
    }

    override fun onUserSwitched(context: Context, intent: Intent, switchedUser: UserHandle) {
        super.onUserSwitched(context, intent, switchedUser)
        Log.i("DeviceReceiver", "DeviceReceiver: onUserSwitched")
    }

    override fun onUserRemoved(context: Context, intent: Intent, removedUser: UserHandle) {
        super.onUserRemoved(context, intent, removedUser)
        Log.i("DeviceReceiver", "DeviceReceiver: onUserRemoved")
    }

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.i("DeviceReceiver", "DeviceReceiver: onEnabled")
        // The extra is optional; when it is absent, nothing is set and only the null is logged.
        val affiliationId: String? = intent.getStringExtra(Constants.AFFILIATION_ID_KEY)
        Log.i("DeviceReceiver", "affiliationId: $affiliationId")
        if (affiliationId != null) {
            // getWho gives this receiver's own component and getManager gives the
            // DevicePolicyManager. The id is wrapped in a one-element set, so "abc" becomes
            // {"abc"}.
            getManager(context).setAffiliationIds(getWho(context), HashSet(listOf(affiliationId)))
        }
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Log.i("DeviceReceiver", "DeviceReceiver: onDisabled")
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // Only logs; unlike the other callbacks, it does not call the base implementation.
        Log.i("DeviceReceiver", "DeviceReceiver: onProfileProvisioningComplete")
    }

    companion object {
        fun getComponentName(context: Context): ComponentName {
            // Names the same receiver class that the dpm command in SettingsActivity targets.
            return ComponentName(context.applicationContext, DeviceReceiver::class.java)
        }
    }
}
