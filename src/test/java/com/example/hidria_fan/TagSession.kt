/*
 * Drives MainActivity under Robolectric as the Dart side would. start sets up NFC and builds the
 * activity. call sends one MethodCall to the engine's DartExecutor, then dispatches the tag and
 * collects any reply given during those steps. MainActivityTest shares start and call.
 */
package com.example.hidria_fan

import android.content.pm.PackageManager
import android.nfc.NfcAdapter

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

import nfcv.NfcVTag

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start. On a phone Android starts MainActivity and the Dart side sends the channel calls; here
 * Robolectric hosts the activity and this runner plays the rest: it sends each call of the file
 * named by -Dcalls ("method {json arguments}" a line), presents a stand-in tag whose password 1 is
 * -Dpassword (hex), and prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcVTag.ShadowNfcV::class])
class TagSession {
    @Test
    fun run() {
        val activity = start(nfcEnabled = true)
        val tag = NfcVTag(UID)
        // Parsed as unsigned hex, so even a 16-digit password such as FFFFFFFFFFFFFFFF fits the
        // signed long.
        tag.setPassword(1, java.lang.Long.parseUnsignedLong(System.getProperty("password"), 16))
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val method = line.substringBefore(' ')
            // A line with no space gets the text "null", which the tokener reads as
            // JSONObject.NULL and plain turns into null.
            // {"holdings":[{"startAddress":384,"length":1}]} becomes a HashMap holding an
            // ArrayList of one HashMap.
            val arguments = plain(JSONTokener(line.substringAfter(' ', "null")).nextValue())
            println("$method -> ${call(activity, method, arguments, tag) ?: "no reply"}")
        }
    }

    companion object {
        const val CHANNEL = "hidria.com/nfcChannel"
        val UID = byteArrayOf(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0xE0.toByte())

        fun start(nfcEnabled: Boolean): MainActivity {
            val application = RuntimeEnvironment.getApplication()
            // The feature is declared before the adapter is looked up, because Android gives no
            // default adapter to a device without NFC.
            shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(nfcEnabled)
            // setup() runs create, start, resume and visible, so configureFlutterEngine has
            // registered its handler before any call is sent.
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** Sends a call from the Dart side, presents the tag and returns the reply, null for none. */
        fun call(activity: MainActivity, method: String, arguments: Any?, tag: NfcVTag): Any? {
            var reply: Any? = null
            activity.flutterEngine.dartExecutor.send(CHANNEL, MethodCall(method, arguments),
                MethodChannel.Result { reply = it })
            // The tag comes after the call so that the call is already waiting. A reply not given
            // before dispatch returns leaves reply null, as happens with NFC off.
            shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag.present())
            return reply
        }

        /** JSON as Flutter's standard codec delivers it: objects as HashMap, arrays as ArrayList. */
        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWithTo(HashMap()) { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
