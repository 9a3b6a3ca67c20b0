/*
 * Checks, under Robolectric, that the settings screen's two remove buttons behave as they should
 * while the app is device owner, and that the admin-enabled broadcast reaches DeviceReceiver and
 * stores the affiliation id it carries. Both tests use the same DevicePolicyManager, through its
 * shadow, and start with the app as device owner.
 */
package com.cyrolix.floraflox

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.widget.Button
import com.cyrolix.floraflox.activities.SettingsActivity
import com.cyrolix.floraflox.device.DeviceReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** SettingsActivity's remove buttons, and DeviceReceiver as the manifest registers it. */
@RunWith(RobolectricTestRunner::class)
class DeviceAdminTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val admin = DeviceReceiver.getComponentName(app)

    @Before
    fun makeOwner() {
        // Runs before every test. DeviceStandIn's clearDeviceOwnerApp refuses any app that is not
        // the owner, so the owner button only succeeds because of this.
        shadowOf(dpm).setDeviceOwner(admin)
    }

    @Test
    fun settingsRemoveAdminAndOwner() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Removing the admin while the app still owns the device ends in this error toast. The
        // owner button is pressed only after it.
        activity.findViewById<Button>(R.id.remove_admin_button).performClick()
        assertEquals("Error trying to remove device owner", ShadowToast.getTextOfLatestToast())
        activity.findViewById<Button>(R.id.remove_owner_button).performClick()
        assertFalse(dpm.isDeviceOwnerApp(app.packageName))
        // No longer the owner: clearing again is refused, and the screen stays up.
        activity.findViewById<Button>(R.id.remove_owner_button).performClick()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun enablingTheAdminStoresTheAffiliationId() {
        val receivers = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName), 0)
        // Exactly one receiver in the package answers ACTION_DEVICE_ADMIN_ENABLED, and it is
        // DeviceReceiver. So the broadcast below reaches it through the manifest alone.
        assertEquals(listOf(DeviceReceiver::class.java.name), receivers.map { it.activityInfo.name })
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
            .setPackage(app.packageName).putExtra("affiliation_id_key", "affiliation-1"))
        // The receiver runs on the main looper, so the looper is idled before the ids are read.
        idleUntil()
        // DeviceStandIn returns a copy of the stored ids, so this compares the set as it was
        // stored.
        assertEquals(setOf("affiliation-1"), dpm.getAffiliationIds(admin))
    }
}
