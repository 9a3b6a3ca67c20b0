/*
 * Runs the home screen of a device-admin app that manages secondary Android users, shown as
 * "sandbox containers", and can rotate between them automatically. On create it asks for
 * device-admin rights and fetches missing settings from the server; once admin is granted, and the
 * app is device owner or the owner command has run, initActivity builds the container list. The
 * list, the adapter and addSandboxContainerIndex are shared state that the add, remove, switch and
 * Run Auto paths keep in step. Run Auto runs on a background thread and hands each user switch
 * back to the UI thread.
 */
package com.cyrolix.floraflox.activities

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.UserHandle
import android.os.UserManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrolix.floraflox.R
import com.cyrolix.floraflox.device.DeviceReceiver
import com.cyrolix.floraflox.models.SandboxContainer
import com.cyrolix.floraflox.tasks.FloraAPICall
import com.cyrolix.floraflox.tasks.TaskRunner
import com.cyrolix.floraflox.ui.SandboxContainerAdapter
import com.cyrolix.floraflox.utils.Constants
import com.cyrolix.floraflox.utils.OwnFileUtils
import com.cyrolix.floraflox.utils.SharedPreferencesUtils
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.util.UUID

/**
 * Container list layout for the system user: user sandboxes at positions 0 up to
 * addSandboxContainerIndex - 1, then the ADD row, then the SETTINGS ("Run Auto") row last; other
 * users get only the SETTINGS row.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Runs the FloraAPICall fetches used by the server-value getters below.
     */
    private val taskRunner = TaskRunner()

    private var extraData2: String? = null
    private var extraData3: String? = null
    /**
     * Optional list position for the next Run Auto step, taken from the input field or the server;
     * the loop consumes it once and clears it.
     */
    private var nextContainer: String? = null

    private var rootURL: String? = null

    private var apiId: String? = null

    /**
     * Toggled by runAuto and read on every pass of the Run Auto loop; the loop stops after it
     * becomes false.
     */
    private var runAutoEnable: Boolean = false

    /**
     * Registered as a property initializer, since the Activity Result API requires registration
     * before the activity is started; the request itself is launched from onCreate.
     */
    private val adminResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.i("DeviceReceiver", "resultLauncher")
            // The spinner shown in onCreate stays up until the admin request comes back, whether
            // it was accepted or not.
            stopLoading()
            if (result.resultCode == RESULT_OK) {
                Log.i("DeviceReceiver", "Admin Request Accepted.")
                Toast.makeText(this, "Admin Request Accepted.", Toast.LENGTH_SHORT).show()
                // With admin rights already granted, the container list is built only if the app
                // is also device owner; otherwise the user is first offered the owner command.
                if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
                    initActivity()
                } else {
                    requestUserAsOwner()
                }
            } else {
                Log.i("DeviceReceiver", "Admin Request Denied.")
                Toast.makeText(this, "Admin Request Denied.", Toast.LENGTH_SHORT).show()
                // Refusing admin rights closes the screen, because every container action needs
                // them.
                finish()
            }
        }

    /**
     * Handles the image picked for the sandbox whose modal opened the gallery; openGallery sets
     * actualSandboxContainerImageView and actualSandboxContainerSerialId before launching.
     */
    private val openGalleryResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // The code inside this block will be executed when the gallery intent returns
            if (result.resultCode == RESULT_OK) {
                try {
                    val imageUri = result.data?.data
                    // With no URI there is nothing to show or save, so the pending view and serial
                    // stay set until the next pick.
                    if (imageUri == null) return@registerForActivityResult
                    // Create a Bitmap from the returned URI
                    val bitmap = contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it) }

                    // A second stream is read for the copy that gets saved to file
                    val bitmapToSave =
                        contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it) }

                    // Now you have the selected image as a Bitmap. You can use it as needed.
                    actualSandboxContainerImageView?.setImageBitmap(bitmap)

                    // The picked image is stored as a new PNG file and its path is saved under the
                    // sandbox serial, so showSandboxContainerModal can load it again later.
                    val file = OwnFileUtils.createTempFile(applicationContext, ".png")
                    if (file != null) {
                        val fileCreated = OwnFileUtils.saveBitmap(bitmapToSave, file)
                        // The path is recorded only when the bitmap was written; otherwise the
                        // previous saved image, if any, stays in use.
                        if (fileCreated) {
                            SharedPreferencesUtils.saveSandboxImagePath(
                                context = this,
                                serialNumberId = actualSandboxContainerSerialId,
                                imagePath = file.absolutePath,
                            )
                        }
                    }

                    // Clearing the pending target means a later result cannot write to a modal
                    // that is already closed.
                    actualSandboxContainerImageView = null
                    actualSandboxContainerSerialId = ""
                } catch (e: FileNotFoundException) {
                    // Only FileNotFoundException from opening the URI is caught here.
                    e.printStackTrace()

                    Toast.makeText(applicationContext, "Something went wrong", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }

    /**
     * The lateinit members below are set in onCreate, or in initActivity for the list and adapter,
     * and are read by almost every method after that.
     */
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var userManager: UserManager
    private lateinit var componentAdminName: ComponentName
    /**
     * Serial of the user this activity last switched to; 0 stands for the system user, so the
     * activity assumes it starts there.
     */
    private var currentUserSerialId: Long = 0
    /**
     * Position of the ADD row, which is also how many user sandboxes are listed;
     * addNewSandboxContainer increments it and doRemoveUserSandboxContainer decrements it.
     */
    private var addSandboxContainerIndex: Int = 0
    /**
     * Target of the next gallery result; set by openGallery and cleared by the result callback.
     */
    private var actualSandboxContainerImageView: ImageView? = null
    private var actualSandboxContainerSerialId: String = ""
    /**
     * Cursor of the Run Auto loop into sandboxContainers; it keeps its value when Run Auto is
     * switched off and on again.
     */
    private var actualRunContainerIndex: Int = 0
    /**
     * Kept as text; the Run Auto loop parses it on each pass, and a missing or non-numeric value
     * counts as 0.
     */
    private var cycleTimeInSec: String? = null
    /**
     * The Run Auto row's view, kept so the loop can switch Run Auto off and reset that row's
     * colour itself.
     */
    private var settingsTextView: TextView? = null
    private var runAutoThreadRunning: Boolean = false

    private lateinit var sandboxContainers: MutableList<SandboxContainer>
    private lateinit var sandboxContainerAdapter: SandboxContainerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // The spinner stays visible until adminResultLauncher returns.
        startLoading()

        // userManager and devicePolicyManager must be set before requestUserAsAdmin, because the
        // admin result callback uses both.
        userManager = getSystemService(UserManager::class.java)
        Log.i("DeviceReceiver", "isSystemUser: ${userManager.isSystemUser}")
        Log.i("DeviceReceiver", "isManagedProfile: ${userManager.isManagedProfile}")
        initDevicePolicyManager()
        // Launches the admin prompt at once; the container list is built later, from the result
        // callback.
        requestUserAsAdmin()

        // Reads whatever the input fields hold at start-up; getServerValues then fetches from the
        // server only the values that are still empty.
        loadServerValues()
        getServerValues()
    }

    /**
     * Posting through runOnUiThread lets the Run Auto thread and the Handler tasks call this too;
     * disabling main_container blocks input while work is pending.
     */
    private fun startLoading() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.main_container).isEnabled = false
        }
    }

    private fun stopLoading() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.main_container).isEnabled = true
        }
    }

    //region Initialize
    private fun requestUserAsAdmin() {
        // The system admin-request screen is opened for this app's DeviceReceiver component; the
        // answer arrives in adminResultLauncher.
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentAdminName)
        }
        adminResultLauncher.launch(intent)
    }

    /**
     * Shown only when admin was granted but the app is not device owner; choosing "no" leaves the
     * container list unbuilt.
     */
    private fun requestUserAsOwner() {
        AlertDialog.Builder(this)
            .setTitle("Set app as device owner")
            .setMessage("Do you want to set the app as device owner")
            .setPositiveButton(android.R.string.yes) { _, _ ->
                doRequestUserAsOwner()
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    private fun doRequestUserAsOwner() {
        try {
            // Runs a shell command that makes this package's DeviceReceiver the device owner.
            val command =
                "dpm set-device-owner com.cyrolix.floraflox/com.cyrolix.floraflox.device.DeviceReceiver"
            val process = Runtime.getRuntime()
                .exec(command)

            // Both streams are read fully, stdout first and then stderr, and every line is logged.
            val successReader = BufferedReader(InputStreamReader(process.inputStream))
            val errorReader = BufferedReader(InputStreamReader(process.errorStream))

            var line: String?

            Log.i("DeviceReceiver", "Here is the standard output of the command:\n")
            while (successReader.readLine().also { line = it } != null) {
                line?.let {
                    Log.i("DeviceReceiver", it)
                }
            }

            Log.i("DeviceReceiver", "Here is the standard error of the command (if any):\n")
            while (errorReader.readLine().also { line = it } != null) {
                line?.let {
                    Log.i("DeviceReceiver", it)
                }
            }

            // initActivity runs once both streams are drained, whatever the command printed; only
            // an exception thrown on the way leads to the error toast.
            initActivity()
            Toast.makeText(this, "Device owner set", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.i("DeviceReceiver", "Exception: ${e.message}")
            Toast.makeText(this, "Error trying to set device owner", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the container list and loads the saved API id; it runs only after admin rights are
     * confirmed, because the list, the adapter and the DevicePolicyManager queries depend on them.
     */
    private fun initActivity() {

        // Logout is enabled only when running as the system user.
        if (userManager.isSystemUser) {
            devicePolicyManager.setLogoutEnabled(componentAdminName, true)
        }

        Log.i(
            "DeviceReceiver",
            "EphemeralUser: ${devicePolicyManager.isEphemeralUser(componentAdminName)}"
        )
        Log.i("DeviceReceiver", "AffiliatedUser: ${devicePolicyManager.isAffiliatedUser}")
        Log.i("DeviceReceiver", "IsAdminActive: ${devicePolicyManager.isAdminActive(componentAdminName)}")
        Log.i("DeviceReceiver", "componentAdminName: $componentAdminName")
        Log.i("DeviceReceiver", "isDeviceOwnerApp: ${devicePolicyManager.isDeviceOwnerApp(packageName)}")

        // The affiliation ids, and the admin, owner and user flags above, are only logged here.
        val affiliationIds = devicePolicyManager.getAffiliationIds(componentAdminName)
        for (id in affiliationIds) {
            Log.i("DeviceReceiver", "getAffiliationIds: $id")
        }

        // The default list must exist before loadExistingUsers, which inserts rows before the ADD
        // row.
        loadDefaultSandboxContainers()
        // Load this only to System users
        if (userManager.isSystemUser) {
            loadExistingUsers()
        }

        // The field shows the API id stored by getAPIId on an earlier run; the apiId member is
        // left unchanged.
        findViewById<EditText>(R.id.app_id_input).setText(
            SharedPreferencesUtils.getApiIdFromPreference(
                applicationContext
            )
        )

    }

    /**
     * Copies the current text of the six settings fields into the matching members; empty text
     * stays empty and causes a server fetch in getServerValues.
     */
    private fun loadServerValues() {
        cycleTimeInSec = findViewById<EditText>(R.id.cyrcle_time_input).text.toString()
        apiId = findViewById<EditText>(R.id.app_id_input).text.toString()
        rootURL = findViewById<EditText>(R.id.root_url_input).text.toString()
        nextContainer = findViewById<EditText>(R.id.next_container_input).text.toString()
        extraData2 = findViewById<EditText>(R.id.extra_data_two_input).text.toString()
        extraData3 = findViewById<EditText>(R.id.extra_data_three_input).text.toString()
    }

    private fun initDevicePolicyManager() {
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The admin component is used for every DevicePolicyManager call in this activity.
        componentAdminName = DeviceReceiver.getComponentName(this)
    }

    private fun loadDefaultSandboxContainers() {
        // The SETTINGS row drives Run Auto and opens settings; during Run Auto it stands for the
        // system user and is always the last row.
        val defaultSettingsContainer = SandboxContainer().apply {
            number = "S"
            serialNumberId = "Run Auto"
            status = Constants.SandboxContainerStatus.ACTUAL
            type = Constants.SandboxContainerType.SETTINGS
        }
        // Only the system user gets the ADD row, at position 0, which matches
        // addSandboxContainerIndex starting at 0.
        sandboxContainers = if (userManager.isSystemUser) {
            val defaultAddContainer = SandboxContainer().apply {
                number = "1"
                serialNumberId = " - "
                status = Constants.SandboxContainerStatus.ADD
                type = Constants.SandboxContainerType.ADD
            }
            mutableListOf(defaultAddContainer, defaultSettingsContainer)
        } else {
            mutableListOf(defaultSettingsContainer)
        }

        // The adapter is given the list itself, so changes made here appear once the matching
        // notify call is made.
        sandboxContainerAdapter =
            SandboxContainerAdapter(
                context = this,
                sandboxContainers = sandboxContainers,
                addFunction = this::createUserSandboxContainer,
                removeFunction = this::removeUserSandboxContainer,
                switchFunction = this::switchUserSandboxContainer,
                showFunction = this::showSandboxContainerModal,
                runAutoFunction = this::runAuto,
                goFunction = this::openSettingsActivity,
            )

        findViewById<RecyclerView>(R.id.sandbox_containers_list).adapter = sandboxContainerAdapter
        findViewById<RecyclerView>(R.id.sandbox_containers_list).layoutManager =
            LinearLayoutManager(this)
    }

    /**
     * Adds a row for every secondary user that already exists, in the order DevicePolicyManager
     * returns them.
     */
    private fun loadExistingUsers() {
        Log.i("DeviceReceiver", "loadExistingUsers")
        try {
            devicePolicyManager.getSecondaryUsers(componentAdminName)
                .forEach { userHandle ->
                    addNewSandboxContainer(userHandle)
                }
        } catch (e: Exception) {
            // Any failure of the query, such as missing owner rights, ends in this toast and
            // leaves the list without user rows.
            Toast.makeText(
                this,
                "You need to set the app to own the device",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    //endregion

    //region Add
    private fun addNewSandboxContainer(userHandle: UserHandle) {
        // The displayed number is 1-based, and the serial is the user's serial number as text,
        // which later parses back for switching and removal.
        val userSandbox = SandboxContainer().apply {
            number = (addSandboxContainerIndex + 1).toString()
            serialNumberId = userManager.getSerialNumberForUser(userHandle).toString()
            status = Constants.SandboxContainerStatus.BACKGROUND
            type = Constants.SandboxContainerType.DELETE
        }
        // The ADD row sits at addSandboxContainerIndex and moves down one; it is renumbered first.
        // Example: list [ADD "1", S] with index 0 becomes [user "1", ADD "2", S] with index 1.
        sandboxContainers[addSandboxContainerIndex].number =
            (addSandboxContainerIndex + 2).toString()
        sandboxContainerAdapter.notifyItemChanged(addSandboxContainerIndex)

        // Inserting at the ADD row's position keeps the user rows in creation order directly above
        // the ADD row.
        sandboxContainers.add(addSandboxContainerIndex, userSandbox)
        sandboxContainerAdapter.notifyItemInserted(addSandboxContainerIndex)
        addSandboxContainerIndex++
    }

    //endregion

    //region Manage Containers
    private fun createUserSandboxContainer(username: String) {
        // Asks for confirmation before any user is created.
        AlertDialog.Builder(this)
            .setTitle("Create and add user")
            .setMessage("Are you sure you want to create and add new sandbox?")
            .setPositiveButton(android.R.string.yes) { _, _ -> doCreateUserSandboxContainer(username) }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    private fun doCreateUserSandboxContainer(username: String) {
        startLoading()
        // Posting the blocking user calls to the main looper lets the click return and the spinner
        // be drawn before they run.
        Handler(Looper.getMainLooper()).post {
            // On first use a random UUID is added as an affiliation id and stored, so every
            // created user receives the same first id.
            val affiliationIds = devicePolicyManager.getAffiliationIds(componentAdminName)
            if (affiliationIds.isEmpty()) {
                affiliationIds.add(UUID.randomUUID().toString())
                devicePolicyManager.setAffiliationIds(componentAdminName, affiliationIds)
            }
            // The id travels to the new user as admin extras under AFFILIATION_ID_KEY.
            val bundle = PersistableBundle().apply {
                putString(
                    Constants.AFFILIATION_ID_KEY,
                    affiliationIds.first()
                )
            }
            try {
                // Creates a user managed by this same admin component and skips its setup wizard.
                val userHandle = devicePolicyManager.createAndManageUser(
                    componentAdminName,
                    username,
                    componentAdminName,
                    bundle,
                    DevicePolicyManager.SKIP_SETUP_WIZARD
                )
                // A row is added only for a returned user, and the user is then started in the
                // background without switching to it.
                if (userHandle != null) {
                    addNewSandboxContainer(userHandle)
                    devicePolicyManager.startUserInBackground(
                        componentAdminName,
                        userHandle
                    ) // Enable this profile
                }
            } catch (e: UserManager.UserOperationException) {
                // Reaching the device user limit gets its own message; other user-operation
                // failures show the exception text.
                when (e.userOperationResult) {
                    UserManager.USER_OPERATION_ERROR_MAX_USERS -> {
                        Toast.makeText(
                            this,
                            "You reached the maximum number of users allowed by the device.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else -> Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.i("DeviceReceiver", "Excetopn: ${e.message}")
                Toast.makeText(
                    this,
                    e.message,
                    Toast.LENGTH_LONG
                ).show()
            }

            // Reached on success and on every caught failure, so the screen never stays locked.
            stopLoading()
        }
    }

    /**
     * Confirms the removal, naming the sandbox by the name saved for its serial.
     */
    private fun removeUserSandboxContainer(position: Int, serialNumberId: Long) {
        AlertDialog.Builder(this)
            .setTitle("Remove user")
            .setMessage(
                "Are you sure you want to remove to user ${
                    SharedPreferencesUtils.getSandboxName(
                        applicationContext,
                        serialNumberId.toString()
                    )
                }"
            )
            .setPositiveButton(android.R.string.yes) { _, _ ->
                doRemoveUserSandboxContainer(position, serialNumberId)
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    private fun doRemoveUserSandboxContainer(position: Int, serialNumberId: Long) {
        startLoading()
        // Stops the user and then removes it; the saved name and image path for the row's serial
        // are dropped afterwards.
        Handler(Looper.getMainLooper()).post {
            // The user is resolved from the serial argument, while the preference keys come from
            // the row at position; both are expected to belong to the same sandbox.
            val userHandle = userManager.getUserForSerialNumber(serialNumberId)
            devicePolicyManager.stopUser(componentAdminName, userHandle)
            devicePolicyManager.removeUser(componentAdminName, userHandle)

            SharedPreferencesUtils.removeSandboxName(
                this,
                this.sandboxContainers[position].serialNumberId
            )
            SharedPreferencesUtils.removeSandboxImagePath(
                this,
                this.sandboxContainers[position].serialNumberId
            )

            // RecycleView
            this.sandboxContainers.removeAt(position)
            // The adapter is told about the removal before the remaining rows are renumbered.
            this.sandboxContainerAdapter.notifyItemRemoved(position)
            // RecycleView
            addSandboxContainerIndex--
            if (position <= addSandboxContainerIndex) {
                // After the decrement the index points at the ADD row again, and rows from
                // position up to it get 1-based numbers. Example: [u1, u2, u3, ADD, S] with
                // position 1 gives [u1 "1", u3 "2", ADD "3", S].
                for (i in position..addSandboxContainerIndex) {
                    // Set the index + 1 for UI purpose
                    this.sandboxContainers[i].number = (i + 1).toString()
                    this.sandboxContainerAdapter.notifyItemChanged(i)
                }
            }

            stopLoading()
        }
    }


    /**
     * Confirms the switch, naming the target by the name saved for its serial.
     */
    private fun switchUserSandboxContainer(serialNumberId: Long) {
        AlertDialog.Builder(this)
            .setTitle("Switch user")
            .setMessage(
                "Are you sure you want to switch to user ${
                    SharedPreferencesUtils.getSandboxName(
                        applicationContext,
                        serialNumberId.toString()
                    )
                }"
            )
            .setPositiveButton(android.R.string.yes) { _, _ ->
                doSwitchUserSandboxContainer(serialNumberId)
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Performs the switch; it is called from the dialog and, through runOnUiThread, from the Run
     * Auto loop.
     */
    private fun doSwitchUserSandboxContainer(serialNumberId: Long) {
        // Switching is allowed only from the system user; other users get a toast and nothing
        // changes.
        if (!userManager.isSystemUser) {
            Toast.makeText(
                this,
                "You need to set the app to own the device",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Serial 0 means the system user, reached by switchUser with null. Nothing happens if
            // currentUserSerialId shows it is already active.
            if (serialNumberId == 0L) {
                if (currentUserSerialId == 0L) {
                    Log.i("DeviceReceiver", "User system already logged")
                    Toast.makeText(
                        this,
                        "User system already logged",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // The rows' statuses are not updated on this path.
                    devicePolicyManager.switchUser(componentAdminName, null)
                    currentUserSerialId = 0
                }
            } else {
                // A serial equal to currentUserSerialId is reported as already logged in and
                // skipped.
                if (currentUserSerialId != serialNumberId) {
                    val userHandle = userManager.getUserForSerialNumber(serialNumberId)
                    devicePolicyManager.switchUser(componentAdminName, userHandle)

                    currentUserSerialId = serialNumberId

                    // Marks the target row ACTUAL and every other row except ADD as BACKGROUND;
                    // this includes the SETTINGS row, whose serial never matches a number.
                    this.sandboxContainers.forEach {
                        if (it.serialNumberId == serialNumberId.toString()) {
                            it.status = Constants.SandboxContainerStatus.ACTUAL
                        } else if (it.type != Constants.SandboxContainerType.ADD) {
                            it.status = Constants.SandboxContainerStatus.BACKGROUND
                        }
                    }
                    // Statuses can change on any row, so the whole list is redrawn.
                    this.sandboxContainerAdapter.notifyDataSetChanged()
                } else {
                    Log.i(
                        "DeviceReceiver",
                        "User $serialNumberId already logged"
                    )
                    Toast.makeText(
                        this,
                        "User $serialNumberId already logged",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    //endregion

    //region Modal
    private fun showSandboxContainerModal(sandboxContainer: SandboxContainer) {

        // Opens an edit dialog for one sandbox: its name, saved whenever the title field loses
        // focus, and its image, picked from the gallery by tapping it.
        val builder = AlertDialog.Builder(this)
        val dialogView: View = LayoutInflater.from(applicationContext).inflate(
            R.layout.sandbox_modal,
            null,
            false
        )
        builder.setView(dialogView)

        // The name is stored under the sandbox serial and shown by the remove and switch
        // confirmations.
        dialogView.findViewById<EditText>(R.id.sandbox_modal_title).apply {
            setText(
                SharedPreferencesUtils.getSandboxName(
                    this@MainActivity,
                    sandboxContainer.serialNumberId
                )
            )
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Save the new name
                    SharedPreferencesUtils.saveSandboxName(
                        context = this@MainActivity,
                        serialNumberId = sandboxContainer.serialNumberId,
                        name = text.toString()
                    )
                }
            }
        }

        // Show the container image, if it has one
        if (sandboxContainer.image != null) {
            // The container's in-memory image is shown first; a saved image path, when present,
            // replaces it just below.
            dialogView.findViewById<ImageView>(R.id.sandbox_modal_image)
                .setImageBitmap(sandboxContainer.image)
        }
        val imageView = dialogView.findViewById<ImageView>(R.id.sandbox_modal_image)
        val sandboxImagePath =
            SharedPreferencesUtils.getSandboxImagePath(this, sandboxContainer.serialNumberId)
        sandboxImagePath?.let {
            // Null, and no image, when the file is gone.
            val bitmap = BitmapFactory.decodeFile(it)
            imageView.setImageBitmap(bitmap)
        }

        // Tapping the image picks a new one for this sandbox, and the result is drawn into this
        // same view.
        imageView.setOnClickListener {
            openGallery(sandboxContainer.serialNumberId, imageView)
        }

        builder.create().show()
    }

    /**
     * Records which view and serial the gallery result belongs to; only one pick can be pending at
     * a time, because a new call overwrites both.
     */
    private fun openGallery(serialId: String, imageView: ImageView) {
        actualSandboxContainerImageView = imageView
        actualSandboxContainerSerialId = serialId

        // ACTION_PICK limited to image types; the chosen URI arrives in openGalleryResultLauncher.
        val galleryIntent = Intent(Intent.ACTION_PICK)
        galleryIntent.type = "image/*"
        // Start the intent and handle the result in the openGalleryResultLauncher callback
        openGalleryResultLauncher.launch(galleryIntent)
    }

    //endregion

    //region RunAuto
    private fun runAuto(settings: TextView?) {
        // Called from the SETTINGS row, and also from the loop thread to switch itself off; each
        // call flips runAutoEnable.
        settingsTextView = settings
        runAutoEnable = !runAutoEnable
        if (runAutoEnable) {
            // Turning on colours the row and starts a new loop thread; turning off leaves the
            // running loop to end after its current pass.
            settings?.setBackgroundColor(getColor(R.color.sandbox_container_run_auto_status))
            startRunAutoThread()
        } else {
            // Run Auto's loop turns itself off from its own thread.
            runOnUiThread { settings?.setBackgroundColor(getColor(R.color.white)) }
        }
    }

    private fun startRunAutoThread() {
        // AsyncTask.execute runs the loop on a background thread; it reads and changes
        // sandboxContainers and actualRunContainerIndex, while each user switch is posted to the
        // UI thread.
        AsyncTask.execute {
            Log.i("DeviceReceiver", "startRunAutoThread Starts")
            runAutoThreadRunning = true
            while (runAutoEnable) {
                // Cycle time and list size are read again on every pass, so edits take effect
                // while the loop is running.
                val cycleTimeInSeconds = cycleTimeInSec?.toIntOrNull() ?: 0
                // More than two rows means at least one user sandbox next to the ADD and SETTINGS
                // rows; otherwise Run Auto switches itself off.
                if (cycleTimeInSeconds != 0 && sandboxContainers.size > 2) {
                    // A full cycle visits every row, so the cycle time is divided among them.
                    // Example: "30" seconds and 4 rows give 30000 / 4 = 7500 ms, and the loop
                    // sleeps 7499 ms.
                    val sandboxInterval = cycleTimeInSeconds * 1000 / sandboxContainers.size
                    val sleepInterval = sandboxInterval - 1
                    Log.i("DeviceReceiver", "switchUserSandboxContainer: $actualRunContainerIndex")
                    // The index must lie inside the list; it advances by one per pass and is reset
                    // after the SETTINGS row, which is last.
                    val sandboxContainer = sandboxContainers[actualRunContainerIndex]
                    // The ADD row is skipped without sleeping, so the loop moves straight on to
                    // the next row.
                    if (sandboxContainer.type != Constants.SandboxContainerType.ADD) {
                        if (sandboxContainer.type == Constants.SandboxContainerType.SETTINGS) {
                            runOnUiThread { doSwitchUserSandboxContainer(0) }
                            // SETTINGS stands for the system user; -1 followed by the increment
                            // below restarts the cycle at position 0.
                            actualRunContainerIndex = -1
                        } else {
                            // User rows hold the user serial as text, so it parses back to a Long
                            // here.
                            val sandboxSerialNumberId = sandboxContainer.serialNumberId.toLong()
                            runOnUiThread { doSwitchUserSandboxContainer(sandboxSerialNumberId) }
                        }

                        Log.i("DeviceReceiver", "interval: $sleepInterval")
                        Thread.sleep(sleepInterval.toLong())
                    } else {
                        Log.i("DeviceReceiver", "switchUserSandboxContainer: ignore add container")
                    }
                    // With no requested position the loop steps one row forward. Example: [u1, u2,
                    // ADD, S] visits 0, 1, 2 (skipped), 3, and then 0 again.
                    if (nextContainer.isNullOrEmpty()) {
                        actualRunContainerIndex++
                    } else {
                        // A requested position is used only if it is a number within the list;
                        // otherwise the loop steps forward by one.
                        actualRunContainerIndex = nextContainer?.toIntOrNull()
                            ?.takeIf { it in sandboxContainers.indices }
                            ?: (actualRunContainerIndex + 1)
                        // The request is used once: the member and the input field are cleared,
                        // and a fresh value is fetched from the server.
                        nextContainer = null
                        runOnUiThread { findViewById<EditText>(R.id.next_container_input).setText("") }
                        getNextContainer()
                    }
                } else {
                    // With no cycle time or no user sandboxes, this flips runAutoEnable to false,
                    // so the while condition ends the loop.
                    runAuto(settingsTextView)
                }

            }
            runAutoThreadRunning = false
            Log.i("DeviceReceiver", "startRunAutoThread Ends")
        }
    }

    //endregion


    //region Settings
    private fun getServerValues() {
        // Each empty value starts its own independent fetch; values that already have text are not
        // asked for.
        if (cycleTimeInSec.isNullOrEmpty()) {
            getCycleTimeInSec()
        }
        if (apiId.isNullOrEmpty()) {
            getAPIId()
        }
        if (rootURL.isNullOrEmpty()) {
            getRootURL()
        }
        if (nextContainer.isNullOrEmpty()) {
            getNextContainer()
        }
        if (extraData2.isNullOrEmpty()) {
            getExtraData2()
        }
        if (extraData3.isNullOrEmpty()) {
            getExtraData3()
        }
    }

    /**
     * The callbacks below each store the result in its member and show it in the matching input
     * field.
     */
    private fun getCycleTimeInSec() {
        taskRunner.executeAsync(
            FloraAPICall(Constants.URL_CYCLE_TIME_IN_SEC),
            object : TaskRunner.Callback<String> {
                override fun onComplete(result: String) {
                    cycleTimeInSec = result
                    findViewById<EditText>(R.id.cyrcle_time_input).setText(cycleTimeInSec)
                }
            }
        )
    }

    /**
     * The API id is the only fetched value that is also persisted, and initActivity loads it back
     * from there.
     */
    private fun getAPIId() {
        taskRunner.executeAsync(
            FloraAPICall(Constants.URL_API_ID),
            object : TaskRunner.Callback<String> {
                override fun onComplete(result: String) {
                    apiId = result
                    findViewById<EditText>(R.id.app_id_input).setText(apiId)
                    SharedPreferencesUtils.saveApiIdInPreferences(
                        context = applicationContext,
                        apiId = apiId
                    )
                }
            }
        )
    }

    private fun getRootURL() {
        taskRunner.executeAsync(
            FloraAPICall(Constants.URL_ROOT_URL),
            object : TaskRunner.Callback<String> {
                override fun onComplete(result: String) {
                    rootURL = result
                    findViewById<EditText>(R.id.root_url_input).setText(rootURL)
                }
            }
        )
    }

    /**
     * Also called by the Run Auto loop after it consumes a position, to fetch the next one.
     */
    private fun getNextContainer() {
        taskRunner.executeAsync(
            FloraAPICall(Constants.URL_NEXT_CONTAINER),
            object : TaskRunner.Callback<String> {
                override fun onComplete(result: String) {
                    nextContainer = result
                    findViewById<EditText>(R.id.next_container_input).setText(nextContainer)
                }
            }
        )
    }

    private fun getExtraData2() {
        taskRunner.executeAsync(
            FloraAPICall(Constants.URL_EXTRA_DATA_2),
            object : TaskRunner.Callback<String> {
                override fun onComplete(result: String) {
                    extraData2 = result
                    findViewById<EditText>(R.id.extra_data_two_input).setText(extraData2)
                }
            }
        )
    }

    private fun getExtraData3() {
        taskRunner.executeAsync(
            FloraAPICall(Constants.URL_EXTRA_DATA_3),
            object : TaskRunner.Callback<String> {
                override fun onComplete(result: String) {
                    extraData3 = result
                    findViewById<EditText>(R.id.extra_data_three_input).setText(extraData3)
                }
            }
        )
    }
    //endregion

    private fun openSettingsActivity() {
        // Settings open only when no secondary users exist; otherwise the sandboxes must be
        // removed first.
        if (devicePolicyManager.getSecondaryUsers(componentAdminName).size <= 0) {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        } else {
            Toast.makeText(
                this,
                "You need to remove the sandboxes first",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
