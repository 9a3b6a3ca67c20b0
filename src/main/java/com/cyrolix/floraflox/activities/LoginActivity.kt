/*
 * Gates entry to MainActivity behind a password. A tap on the login container reads the input,
 * shows the spinner, and has TaskRunner run a FloraAPICall whose String result is compared with
 * the typed text. A match opens MainActivity in a fresh task, and a mismatch restores the form
 * with a toast. startLoading and stopLoading go through runOnUiThread, so the callback can use
 * them from whatever thread it runs on.
 */
package com.cyrolix.floraflox.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cyrolix.floraflox.BuildConfig
import com.cyrolix.floraflox.R
import com.cyrolix.floraflox.tasks.FloraAPICall
import com.cyrolix.floraflox.tasks.TaskRunner
import com.cyrolix.floraflox.utils.Constants

class LoginActivity : AppCompatActivity() {

    private val taskRunner = TaskRunner()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val tvVersionName: TextView = findViewById(R.id.version_text)
        tvVersionName.text = BuildConfig.MODULE_VERSION

        findViewById<RelativeLayout>(R.id.login_button_container).setOnClickListener {
            checkPassword()
        }

        // Sets the starting state explicitly, with the spinner hidden and the form shown, whatever
        // the layout declares.
        stopLoading()
    }

    private fun checkPassword() {
        // The text is captured once here, so edits made while the request runs do not change what
        // the callback compares.
        val passwordInput = findViewById<EditText>(R.id.password_input).text.toString()
        if (passwordInput.isEmpty()) {
            Toast.makeText(this, "Je moet een wachtwoord invoeren", Toast.LENGTH_LONG).show()
        } else {
            startLoading()
            val callback = object : TaskRunner.Callback<String> {
                override fun onComplete(result: String) {
                    // Exact, case-sensitive equality: input "abc" against a result of "ABC" goes
                    // to incorrectPassword.
                    if (passwordInput == result) {
                        openMainActivity()
                    } else {
                        incorrectPassword()
                    }
                }
            }
            val task = FloraAPICall(Constants.URL_ENTRY_PASSWORD)
            taskRunner.executeAsync(task, callback)
        }
    }

    fun incorrectPassword() {
        stopLoading()
        Toast.makeText(this, "Incorrect password", Toast.LENGTH_LONG).show()
    }

    fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK clears the existing task, so Back from MainActivity
        // cannot return here; the spinner is never hidden because this screen is removed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun startLoading() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.main_container).visibility = View.GONE
        }
    }

    private fun stopLoading() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.main_container).visibility = View.VISIBLE
        }
    }
}
