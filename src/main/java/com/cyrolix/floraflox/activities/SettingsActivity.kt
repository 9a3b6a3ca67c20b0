/*
 * Offers two buttons that strip this app's device-admin powers. removeAdmin runs the dpm shell
 * command against the app's DeviceReceiver component, logs every line of its standard output and
 * then its standard error, and shows a toast with the outcome. removeOwner calls removeAdmin,
 * clears device ownership through DevicePolicyManager, and then calls removeAdmin again.
 */
package com.cyrolix.floraflox.activities

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cyrolix.floraflox.R
import java.io.BufferedReader
import java.io.InputStreamReader

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned only in removeOwner, right before its first use; reading it anywhere earlier would
     * throw.
     */
    private lateinit var devicePolicyManager: DevicePolicyManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<Button>(R.id.remove_admin_button).setOnClickListener { removeAdmin() }
        findViewById<Button>(R.id.remove_owner_button).setOnClickListener { removeOwner() }
    }

    private fun removeAdmin() {
        try {
            val command = "dpm remove-active-admin " +
                    "com.cyrolix.floraflox/com.cyrolix.floraflox.device.DeviceReceiver"
            // exec splits the command on whitespace, so the component name stays a single
            // argument.
            val process = Runtime.getRuntime().exec(command)
            val stdInput = BufferedReader(InputStreamReader(process.inputStream))
            val stdError = BufferedReader(InputStreamReader(process.errorStream))

            // Read the standard output of the command:
            Log.i("DeviceReceiver", "removeAdmin: Here is the standard output of the command:\n")
            var s: String? = null
            // Standard output is read to its end before standard error is touched; each loop stops
            // when readLine returns null at end of stream.
            while (stdInput.readLine().also { s = it } != null) Log.i("DeviceReceiver", "removeAdmin: $s")

            // Read any errors from the attempted command:
            Log.i("DeviceReceiver", "removeAdmin: Here is the standard error of the command (if any):\n")
            while (stdError.readLine().also { s = it } != null) Log.i("DeviceReceiver", "removeAdmin: $s")
            // Reached once both streams end, whatever the command wrote to standard error; only a
            // thrown exception leads to the error toast.
            Toast.makeText(this, "Device owner removed", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.i("DeviceReceiver", "removeAdmin: Exception: " + e.message)
            Toast.makeText(this, "Error trying to remove device owner", Toast.LENGTH_LONG).show()
        }
    }

    private fun removeOwner() {
        removeAdmin()
        devicePolicyManager =
            getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        try {
            // Only SecurityException is caught; any other exception leaves the method before the
            // second removeAdmin runs.
            devicePolicyManager.clearDeviceOwnerApp(packageName)
            devicePolicyManager.clearDeviceOwnerApp("com.cyrolix.floraflox")
        } catch (e: SecurityException) {
            // Thrown once the app is not, or no longer, the device owner.
            Log.i("DeviceReceiver", "removeOwner: Exception: " + e.message)
        }
        // Runs after ownership is cleared, so the user sees two toasts, one from each removeAdmin
        // call.
        removeAdmin()
    }
}
