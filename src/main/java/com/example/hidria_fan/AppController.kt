/*
 * Keeps at most one pending MethodChannel.Result on the application object: registerResult and
 * setPendingResult both replace it, setPendingResult(null) clears it, and getPendingResult reads
 * it without clearing it.
 */
package com.example.hidria_fan

import android.app.Application

import io.flutter.plugin.common.MethodChannel

/**
 * The application object. It holds the Result of the channel call that waits for a tag, so that
 * MainActivity can answer it once the tag is presented.
 */
class AppController : Application() {
    private var pendingResult: MethodChannel.Result? = null

    fun registerResult(result: MethodChannel.Result) {
        pendingResult = result
    }

    fun getPendingResult(): MethodChannel.Result? = pendingResult

    fun setPendingResult(result: MethodChannel.Result?) {
        pendingResult = result
    }
}
