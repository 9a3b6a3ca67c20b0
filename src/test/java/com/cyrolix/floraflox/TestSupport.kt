/*
 * Helpers shared by the Robolectric tests. One waits for work on other threads; the other drops
 * preferences cached in static fields.
 */
package com.cyrolix.floraflox

import android.os.Looper
import com.cyrolix.floraflox.utils.SharedPreferencesUtils
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Idles the main looper until [done] holds (10 s at most): backend calls and Run Auto run on real threads. */
fun idleUntil(done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Idles first and sleeps 20 ms between checks, so the default condition returns after one
        // idle. Past 10 s, check throws IllegalStateException.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** SharedPreferencesUtils keeps the preferences of the first test's application: forget them. */
fun resetPreferences() {
    ReflectionHelpers.setStaticField(SharedPreferencesUtils::class.java, "editor", null)
    ReflectionHelpers.setStaticField(SharedPreferencesUtils::class.java, "settings", null)
}
