/*
 * Runs a FloraAPICall on a single background thread, so calls queue in submission order, then
 * posts the string result to the main looper so the callback runs on the UI thread.
 */
package com.cyrolix.floraflox.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class TaskRunner {
    private val executor: Executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    interface Callback<R> {
        fun onComplete(result: R)
    }

    fun executeAsync(callable: FloraAPICall, callback: Callback<String>) {
        executor.execute {
            val result = callable.call()
            handler.post {
                callback.onComplete(result)
            }
        }
    }
}
