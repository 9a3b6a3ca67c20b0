// Stand-in for the device's user management, which Robolectric's DevicePolicyManager shadow leaves empty:
// secondary users are the users of Robolectric's ShadowUserManager, created and removed there.
// Registered for every Robolectric run by `shadows=` in src/test/resources/robolectric.properties.
package com.cyrolix.floraflox.stubs

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.PersistableBundle
import android.os.UserHandle
import android.os.UserManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowUserManager
import org.robolectric.util.ReflectionHelpers

@Implements(DevicePolicyManager::class)
class DeviceStandIn : ShadowDevicePolicyManager() {
    private val userManager: UserManager
        get() = RuntimeEnvironment.getApplication().getSystemService(UserManager::class.java)

    @Implementation
    protected fun getSecondaryUsers(admin: ComponentName): List<UserHandle> =
        userManager.getUserHandles(false).filter { !it.isSystem }

    /**
     * Here admin, profileOwner, adminExtras and flags are ignored, and there is no device-owner
     * check. On a device, createAndManageUser throws SecurityException unless a device owner calls
     * it, and it makes profileOwner the new user's profile owner.
     */
    @Implementation
    protected fun createAndManageUser(
        admin: ComponentName,
        name: String,
        profileOwner: ComponentName,
        adminExtras: PersistableBundle?,
        flags: Int,
    ): UserHandle {
        val users = userManager.getUserHandles(false)
        if (users.size >= UserManager.getMaxSupportedUsers()) {
            throw UserManager.UserOperationException(
                "Maximum number of users reached", UserManager.USER_OPERATION_ERROR_MAX_USERS
            )
        }
        val id = maxOf(ShadowUserManager.DEFAULT_SECONDARY_USER_ID, users.maxOf { it.identifier } + 1)
        return shadowOf(userManager).addUser(id, name, ShadowUserManager.FLAG_FULL)
    }

    @Implementation
    protected fun removeUser(admin: ComponentName, userHandle: UserHandle): Boolean =
        userManager.removeUser(userHandle)

    /** The platform hands out a copy of the stored ids. */
    @Implementation
    override fun getAffiliationIds(admin: ComponentName): MutableSet<String> =
        HashSet(super.getAffiliationIds(admin))

    /** As on a device, only the device owner may clear itself. */
    @Implementation
    protected fun clearDeviceOwnerApp(packageName: String) {
        if (!isDeviceOwnerApp(packageName)) throw SecurityException("$packageName is not the device owner")
        ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
    }
}
