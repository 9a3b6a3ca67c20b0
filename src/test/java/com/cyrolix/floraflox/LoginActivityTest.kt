/*
 * Drives the login screen that the manifest names as the launcher, while BackendStandIn serves
 * stubs/backend-values.txt over HTTPS for each test. Each test types a password into
 * password_input and taps login_button_container. An empty password is refused at once with a
 * toast. A filled-in one waits on the backend, so those tests idle the looper until a toast or a
 * started activity shows up.
 */
package com.cyrolix.floraflox

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cyrolix.floraflox.activities.MainActivity
import com.cyrolix.floraflox.stubs.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The login, from the manifest's launcher activity, against stubs/backend-values.txt: the app's start (README). */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val backend = BackendStandIn()
    private lateinit var activity: Activity

    @Before
    fun launch() {
        // start() sets the JVM-wide HTTPS proxy and trust store that the app's requests go
        // through; stopBackend clears them again after each test.
        backend.start()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is read from the launch intent rather than named, so the test follows
        // whichever activity the manifest makes the launcher.
        val activityClass = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun logIn(password: String) {
        activity.findViewById<EditText>(R.id.password_input).setText(password)
        activity.findViewById<View>(R.id.login_button_container).performClick()
    }

    @Test
    fun emptyPasswordAsksForOne() {
        // The version text is already filled in once the activity is set up, before any tap.
        assertEquals("1.5.0", activity.findViewById<TextView>(R.id.version_text).text.toString())
        logIn("")
        assertEquals("Je moet een wachtwoord invoeren", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordIsRefused() {
        logIn("not-the-password")
        // The refusal comes after a backend round trip on another thread, so the test waits for
        // any toast before reading it.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast())
        // A refused password starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun servedPasswordOpensMainActivity() {
        logIn(BackendStandIn.fileValues().getValue("EntryPassword"))
        // peek rather than next, so the started intent stays available for the assertion below.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
