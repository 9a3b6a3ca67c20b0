/*
 * Exercises MainActivity's sandbox list, its Run Auto cycling and its settings fields under
 * Robolectric. BackendStandIn serves the settings, and DeviceStandIn backs sandboxes with
 * ShadowUserManager users. Every test goes through start(), which makes the app device owner, adds
 * the requested users, builds the activity, answers its ACTION_ADD_DEVICE_ADMIN request and idles
 * the looper. Rows are checked after laying out the RecyclerView on a tall screen, reading each
 * row's number and id texts or the colour of its number. Dialogs are confirmed with their positive
 * button, and work done on other threads is waited for with idleUntil.
 */
package com.cyrolix.floraflox

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.UserManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrolix.floraflox.activities.MainActivity
import com.cyrolix.floraflox.activities.SettingsActivity
import com.cyrolix.floraflox.device.DeviceReceiver
import com.cyrolix.floraflox.stubs.BackendStandIn
import com.cyrolix.floraflox.ui.SandboxContainerAdapter
import com.cyrolix.floraflox.utils.SharedPreferencesUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUserManager
import org.robolectric.util.ReflectionHelpers

/** MainActivity's sandboxes, Run Auto and settings, with the backend and device stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The values file of stubs/, with no "Next Container" for Run Auto to jump to. */
    private val values = BackendStandIn.fileValues() + ("Next Container" to "")
    /**
     * Started only by the first start() of a test. A second start() in the same test reuses the
     * first one's served values.
     */
    private var backend: BackendStandIn? = null
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    /**
     * Tests add users here, and DeviceStandIn reports these same users as the device's secondary
     * users.
     */
    private val users = shadowOf(app.getSystemService(UserManager::class.java))
    private val admin = DeviceReceiver.getComponentName(app)

    @Before
    fun setUp() {
        resetPreferences()
        // DeviceStandIn refuses to create a user once the user count, system user included,
        // reaches this number.
        users.setMaxSupportedUsers(4)
    }

    @After
    fun tearDown() {
        backend?.stop()
    }

    private fun start(
        owner: Boolean = true, accept: Boolean = true, served: Map<String, String> = values, vararg sandboxIds: Int,
    ): MainActivity {
        if (backend == null) backend = BackendStandIn(served).start()
        // With owner false, the activity is left to ask for device ownership itself; see
        // adminAndOwnerRequests.
        if (owner) shadowOf(dpm).setDeviceOwner(admin)
        sandboxIds.forEach { users.addUser(it, "user $it", ShadowUserManager.FLAG_FULL) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity asks for device admin as it starts. Its result comes back as if the user
        // had accepted or cancelled.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        shadowOf(activity).receiveResult(request, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        // Runs what the result and the backend's first answers post to the main looper before the
        // test reads the screen.
        idleUntil()
        return activity
    }

    /** The list's rows, laid out on a screen big enough for all of them. */
    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.sandbox_containers_list)
        // At 1080 by 4000 pixels, every position of these short lists gets a bound holder, so
        // findViewHolderForAdapterPosition finds each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * A row reads as its number text plus its trimmed id text. For example, a sandbox row reads "1
     * Default name", the add row "2 -" and the system row "S Run Auto".
     */
    private fun rowTexts(activity: Activity) = rows(activity).map {
        "${it.text(R.id.sandbox_container_number)} ${it.text(R.id.sandbox_container_id).trim()}"
    }
    /**
     * Works only for views whose background is a ColorDrawable; any other background fails the
     * cast.
     */
    private fun View.color() = (background as ColorDrawable).color
    private fun numberColor(row: View) = row.findViewById<View>(R.id.sandbox_container_number).color()
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun confirm() {
        // Idles after the click, because the confirmed action may post further work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil()
    }
    private fun secondaryUsers() = dpm.getSecondaryUsers(admin).map { it.identifier }

    @Test
    fun adminAndOwnerRequests() {
        // Cancelling the admin request finishes the activity. Accepting it without ownership
        // brings up the device-owner dialog, whose confirmation fails here with an error toast.
        assertTrue(start(owner = false, accept = false).isFinishing)
        start(owner = false)
        assertEquals("Set app as device owner",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        confirm()
        assertEquals("Error trying to set device owner", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptySettingsAreLoadedFromTheBackend() {
        // Gives Next Container a non-empty value, so that this field also shows a served value to
        // wait for.
        val served = values + ("Next Container" to "2")
        val activity = start(served = served)
        val fields = mapOf(R.id.cyrcle_time_input to "Cycle time in sec", R.id.app_id_input to "App ID",
            R.id.root_url_input to "Root URL", R.id.next_container_input to "Next Container",
            R.id.extra_data_two_input to "Extra Data 2", R.id.extra_data_three_input to "Extra Data 3")
        // The fields fill once the backend answers on another thread. The map pairs each field id
        // with its backend name.
        idleUntil { fields.all { (id, name) -> activity.findViewById<EditText>(id).text.toString() == served[name] } }
        // The served App ID is also saved to preferences.
        assertEquals(values["App ID"], SharedPreferencesUtils.getApiIdFromPreference(app))
    }

    @Test
    fun rowsListTheSandboxes() {
        // With user 10, the list holds its row, the add row and the system row. Once UserManager
        // reports a non-system user, only the Run Auto row is left.
        assertEquals(listOf("1 Default name", "2 -", "S Run Auto"), rowTexts(start(sandboxIds = intArrayOf(10))))
        users.setIsSystemUser(false)
        assertEquals(listOf("S Run Auto"), rowTexts(start()))
    }

    @Test
    fun addRowCreatesSandboxesUntilTheDeviceIsFull() {
        // Two users means the system user plus one sandbox. The first add sees 1 user, under 2,
        // and succeeds; the second sees 2, not under 2, and is refused.
        users.setMaxSupportedUsers(2)
        val activity = start()
        // With no sandboxes, row 0 is the add row.
        rows(activity)[0].tap(R.id.sandbox_container_action_button)
        confirm()
        assertEquals(listOf("1 Default name", "2 -", "S Run Auto"), rowTexts(activity))
        assertEquals(1, secondaryUsers().size)
        // Creating a sandbox also stores one affiliation id for the admin.
        assertEquals(1, dpm.getAffiliationIds(admin).size)
        // Row 1 is the add row again after the first sandbox.
        rows(activity)[1].tap(R.id.sandbox_container_action_button)
        confirm()
        assertEquals("You reached the maximum number of users allowed by the device.", ShadowToast.getTextOfLatestToast())
        assertEquals(3, rows(activity).size)
    }

    @Test
    fun deleteRowRemovesItsSandbox() {
        // The name is saved for user 10 before start, so its row shows it. User 11 has no name and
        // shows the default.
        SharedPreferencesUtils.saveSandboxName(app, "10", "first")
        val activity = start(sandboxIds = intArrayOf(10, 11))
        assertEquals(listOf("1 first", "2 Default name", "3 -", "S Run Auto"), rowTexts(activity))
        // Deleting user 10 renumbers the rest, and the stored name reverts to the default.
        rows(activity)[0].tap(R.id.sandbox_container_action_button)
        confirm()
        assertEquals(listOf("1 Default name", "2 -", "S Run Auto"), rowTexts(activity))
        assertEquals(listOf(11), secondaryUsers())
        assertEquals("Default name", SharedPreferencesUtils.getSandboxName(app, "10"))
    }

    @Test
    fun tappingANumberSwitchesToItsSandbox() {
        val activity = start(sandboxIds = intArrayOf(10, 11))
        rows(activity)[1].tap(R.id.sandbox_container_number)
        confirm()
        // After switching to user 11 (row 1), its number shows the actual colour. The other
        // sandbox and the S row show the background colour, and the add row its own.
        val colors = rows(activity).map { numberColor(it) }
        assertEquals(listOf(R.color.sandbox_container_background_status, R.color.sandbox_container_actual_status,
            R.color.sandbox_container_add_status, R.color.sandbox_container_background_status)
            .map { app.getColor(it) }, colors)
        // Switching to the sandbox already in use is refused with a toast naming its id.
        rows(activity)[1].tap(R.id.sandbox_container_number)
        confirm()
        assertEquals("User 11 already logged", ShadowToast.getTextOfLatestToast())
        // "S" after a sandbox switches back to the system user, with no toast; a second "S" is refused.
        val toasts = ShadowToast.shownToastCount()
        // Row 3 is the S row.
        rows(activity)[3].tap(R.id.sandbox_container_number)
        confirm()
        assertEquals(toasts, ShadowToast.shownToastCount())
        rows(activity)[3].tap(R.id.sandbox_container_number)
        confirm()
        assertEquals("User system already logged", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aReboundRowKeepsNoListenerOfItsLastRow() {
        val activity = start(sandboxIds = intArrayOf(10))
        val list = activity.findViewById<RecyclerView>(R.id.sandbox_containers_list)
        val adapter = list.adapter as SandboxContainerAdapter
        // The holder is bound to the sandbox row and then rebound to the add row. Clicks that open
        // no dialog show that nothing from the first binding is still attached.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        holder.numberTextView.performClick()
        holder.numberTextView.performLongClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun longPressNamesASandboxAndGivesItAnImage() {
        val activity = start(sandboxIds = intArrayOf(10))
        // Waits for the stored App ID first, so the final check proves it is kept through the
        // image pick rather than fetched late.
        idleUntil { SharedPreferencesUtils.getApiIdFromPreference(app) == values["App ID"] }
        rows(activity)[0].findViewById<View>(R.id.sandbox_container_number).performLongClick()
        idleUntil()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        val title = dialog.findViewById<EditText>(R.id.sandbox_modal_title)
        assertEquals("Default name", title.text.toString())
        // Focus is taken and dropped around the edit, and the name must be stored by the time
        // focus is lost.
        title.requestFocus()
        title.setText("Work")
        title.clearFocus()
        assertEquals("Work", SharedPreferencesUtils.getSandboxName(app, "10"))

        val image = dialog.findViewById<ImageView>(R.id.sandbox_modal_image)
        image.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // A real 8x8 PNG in a temp file is returned as the ACTION_PICK result through a file URI.
        val png = File.createTempFile("picked", ".png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idleUntil()
        assertNotNull(image.drawable)
        // A path to an existing file is stored for user 10.
        assertTrue(File(SharedPreferencesUtils.getSandboxImagePath(app, "10")!!).isFile)
        assertEquals(values["App ID"], SharedPreferencesUtils.getApiIdFromPreference(app))
    }

    /**
     * Reads MainActivity's private runAutoThreadRunning flag by reflection, so renaming that field
     * breaks these tests at run time, not at compile time.
     */
    private fun runAutoRunning(activity: MainActivity): Boolean =
        ReflectionHelpers.getField(activity, "runAutoThreadRunning")

    @Test
    fun runAutoSwitchesThroughTheSandboxesUntilStopped() {
        val activity = start(served = values + ("Cycle time in sec" to "2"), sandboxIds = intArrayOf(10, 11))
        // The cycle time comes from the backend; Run Auto is only started once the field holds it.
        idleUntil { activity.findViewById<EditText>(R.id.cyrcle_time_input).text.toString() == "2" }
        // Row 3 is the S row. Its id text is the Run Auto control, which shows the run-auto colour
        // while running and white once stopped.
        val runAuto = rows(activity)[3].findViewById<TextView>(R.id.sandbox_container_id)
        runAuto.performClick()
        assertEquals(app.getColor(R.color.sandbox_container_run_auto_status), runAuto.color())
        for (row in 0..1) {
            // Waits, up to 10 s each, for row 0 and then row 1 to show the actual colour as Run
            // Auto switches through them.
            idleUntil { numberColor(rows(activity)[row]) == app.getColor(R.color.sandbox_container_actual_status) }
        }
        runAuto.performClick()
        // The tap stops Run Auto, but the flag drops only when its thread ends, so the test waits
        // for it.
        idleUntil { !runAutoRunning(activity) }
        assertEquals(app.getColor(R.color.white), runAuto.color())
    }

    @Test
    fun runAutoWithoutCycleTimeStopsItself() {
        // Run Auto is started with an empty cycle time and must stop itself.
        val activity = start(served = values + ("Cycle time in sec" to ""), sandboxIds = intArrayOf(10))
        // Waits for Extra Data 3 as a sign that the backend's values were applied, since the cycle
        // time itself stays empty.
        idleUntil { activity.findViewById<EditText>(R.id.extra_data_three_input).text.isNotEmpty() }
        // With one sandbox, row 2 is the S row.
        val runAuto = rows(activity)[2].findViewById<TextView>(R.id.sandbox_container_id)
        runAuto.performClick()
        idleUntil { runAuto.color() == app.getColor(R.color.white) }
        idleUntil { !runAutoRunning(activity) }
    }

    @Test
    fun settingsRowOpensSettingsOnlyWithoutSandboxes() {
        val activity = start()
        // With no sandboxes, row 1 is the S row, and its action button opens SettingsActivity.
        rows(activity)[1].tap(R.id.sandbox_container_action_button)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The user is added after the list was built, yet the tap is refused, so the check reads
        // the users present when tapped.
        users.addUser(10, "user 10", ShadowUserManager.FLAG_FULL)
        rows(activity)[1].tap(R.id.sandbox_container_action_button)
        assertEquals("You need to remove the sandboxes first", ShadowToast.getTextOfLatestToast())
    }
}
