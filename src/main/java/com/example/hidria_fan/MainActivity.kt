/*
 * Connects a Flutter method channel to NFC-V (ISO 15693) tags. Each of the four channel calls
 * stores its arguments and its channel result, then turns on reader mode. The next tag discovered
 * runs the matching read, write or load routine. The fields pendingMethod, holdings, holdingList
 * and password are the only link between a call and the tag callback, so they are set before
 * reader mode is enabled. Reads turn tag blocks into maps of 2-byte values keyed by hex address,
 * and writes send sorted address/value pairs back, two entries per block. Replies go through the
 * AppController's pending result on the UI thread, which also clears the pending call and stops
 * reader mode.
 */
package com.example.hidria_fan

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.IOException
import java.nio.ByteBuffer

import org.json.JSONArray

import util.HexUtils

/**
 * Serves as both the Flutter host activity and the reader-mode callback passed to
 * enableReaderMode, so tag discoveries reach onTagDiscovered on this same instance and see the
 * fields set by handleMethodCall.
 */
class MainActivity : FlutterActivity(), NfcAdapter.ReaderCallback {
    /**
     * Assigned only in enableNfcReader, so it stays null until the first channel call and onPause,
     * onResume and the reply methods act on nothing before then.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * For readAllHoldings this holds the whole argument map, whose "holdings" entry is parsed
     * later; for writeAllHoldings it is the address-to-value map to write. The load calls leave it
     * unchanged.
     */
    private var holdings: HashMap<String, String>? = null
    /**
     * Block ranges for the two load calls; onTagDiscovered turns its text into JSON.
     */
    private var holdingList: ArrayList<String>? = null
    /**
     * When non-null, it is sent to the tag before reads or writes. readAllHoldings sets it to null
     * so plain reads skip authentication, while writeHoldings requires it to be set.
     */
    private var password: String? = null
    /**
     * Names the call that is waiting for a tag. onTagDiscovered compares it with the method-name
     * constants, and each reply clears it.
     */
    private var pendingMethod: String? = null

    /**
     * Must match the channel name the Dart side opens, or no calls arrive.
     */
    private val channelName = "hidria.com/nfcChannel"
    private val readAllMethod = "readAllHoldings"
    private val writeAllMethod = "writeAllHoldings"
    private val loadFactoryMethod = "loadFactoryDefault"
    private val loadUserMethod = "loadUserDefault"

    private var ready: Boolean = true

    private val isNfcEnabled: Boolean
        get() = nfcAdapter?.isEnabled == true

    /**
     * Each branch stores the call's arguments in the fields, hands result to AppController so a
     * later tag callback can answer it, and enables reader mode; nothing is replied here. A method
     * name outside the four constants matches no branch, and this method never answers its result.
     * A new call overwrites the state of any call still waiting for a tag.
     */
    private fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ){

        Log.d("NFCMANAGER", call.method)
        if (call.method == readAllMethod) {
            // Set to null so readHoldings skips authentication even if an earlier call left a
            // password set.
            password = null

            pendingMethod = readAllMethod
            Log.d("NFCMANAGER", call.arguments.toString())
            Log.d("NFCMANAGER", call.arguments.javaClass.simpleName)
            // The whole argument map is kept, and onTagDiscovered reads its "holdings" entry. The
            // generic cast is unchecked, so value types are not verified here.
            holdings = call.arguments as HashMap<String, String>?
            Log.d("NFCMANAGER", " holding size "+ holdings?.size.toString())

            (applicationContext as AppController).registerResult(result)


            enableNfcReader()
        }
        if (call.method == writeAllMethod) {
            pendingMethod = writeAllMethod
            Log.d("NFCMANAGER", "call method")
            Log.d("NFCDEBUG", (call.arguments as? Map<*, *>)?.keys.toString())
            Log.d("NFCMANAGER", call.arguments.javaClass.simpleName)
            // The arguments must be a map with "password" and "holdings" entries; the !! throws if
            // the call carried no arguments.
            val arguments = call.arguments as HashMap<*, *>?
            password = arguments!!["password"] as String?
            holdings = arguments["holdings"] as HashMap<String, String>?

            (applicationContext as AppController).registerResult(result)
            enableNfcReader()
        }
        if (call.method == loadFactoryMethod) {
            pendingMethod = loadFactoryMethod
            Log.d("NFCMANAGER", "call method")
            Log.d("NFCDEBUG", (call.arguments as? Map<*, *>)?.keys.toString())
            Log.d("NFCMANAGER", call.arguments.javaClass.simpleName)
            val arguments = call.arguments as HashMap<*, *>?
            password = arguments!!["password"] as String?
            holdingList = arguments["holdings"] as ArrayList<String>

            (applicationContext as AppController).registerResult(result)
            enableNfcReader()
        }
        // Stores exactly what loadFactoryDefault stores. The two calls differ only in the trimm
        // flag that onTagDiscovered passes to loadHoldings.
        if (call.method == loadUserMethod) {
            pendingMethod = loadUserMethod
            Log.d("NFCMANAGER", "call method")
            Log.d("NFCDEBUG", (call.arguments as? Map<*, *>)?.keys.toString())
            Log.d("NFCMANAGER", call.arguments.javaClass.simpleName)
            val arguments = call.arguments as HashMap<*, *>?
            password = arguments!!["password"] as String?
            holdingList = arguments["holdings"] as ArrayList<String>

            (applicationContext as AppController).registerResult(result)
            enableNfcReader()
        }
    }

    /**
     * Answers {"result": [resultMap]}, wrapping the one map in a single-element list. resultMap is
     * keyed by decimal start block, and each inner map by hex address. getPendingResult()!! throws
     * if no result is registered, so callers check first. Clearing pendingMethod and disabling
     * reader mode ends the call, so a further tag does nothing until the next channel call.
     */
    private fun replyWithResults(
        resultMap: Map<String, Map<String, String>>,
        appController: AppController
    ) {
        val resultList = listOf(resultMap)
        Log.d("NFCMANAGER ", "results $resultList")
        val result = mapOf("result" to resultList)
        appController.getPendingResult()!!.success(result)
        appController.setPendingResult(null)
        pendingMethod = null
        nfcAdapter?.disableReaderMode(activity)
    }

    /**
     * Errors are sent through success() as an {"error": text} map rather than through the
     * channel's error path, so the Dart side tells outcomes apart by the map key. It ends the call
     * the same way as replyWithResults.
     */
    private fun replyWithError(
        text: String,
        appController: AppController
    ) {
        val result = mapOf("error" to text)
        appController.getPendingResult()!!.success(result)
        appController.setPendingResult(null)
        pendingMethod = null
        nfcAdapter?.disableReaderMode(activity)
    }

    /**
     * Answers {"success": text}; loadHoldings and writeHoldings pass an empty string.
     */
    private fun replyWithSuccess(
        text: String,
        appController: AppController
    ) {
        val result = mapOf("success" to text)
        appController.getPendingResult()!!.success(result)

        appController.setPendingResult(null)
        pendingMethod = null
        nfcAdapter?.disableReaderMode(activity)
    }

    /**
     * Initialize the method call handler to be able to receive messages from Flutter and reply to them.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // The handler is bound to the engine's Dart executor, so Dart calls on channelName reach
        // handleMethodCall on the platform main thread.
        MethodChannel(flutterEngine.dartExecutor, channelName)
            .setMethodCallHandler { call: MethodCall,
                  result: MethodChannel.Result ->
                handleMethodCall(call, result)

            }
    }

    /**
     * Returns false, leaving reader mode off, when the device has no adapter or NFC is turned off;
     * isNfcEnabled is also false for a null adapter. When it returns true, only NFC-V tags are
     * delivered to onTagDiscovered.
     */
    fun enableNfcReader(): Boolean {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        if (!isNfcEnabled) {
            return false
        }



        if (nfcAdapter == null) {
            return false
        }
        // An empty options bundle keeps the platform's default reader-mode settings.
        val options = Bundle()

        // Enable ReaderMode for NFC-V tags
        nfcAdapter?.enableReaderMode(
            activity, this, NfcAdapter.FLAG_READER_NFC_V,
            options
        )
        return true
    }


    /**
     * Reads the block ranges in holding, renames their addresses, then writes the data back in
     * block-sized pairs, ending with one success or error reply. trimm chooses which range gets
     * leading digit 1: the range at block 192 when true (loadUserDefault), the range at 384
     * otherwise (loadFactoryDefault); every other range gets 2. A connect failure returns with no
     * reply.
     */
    fun loadHoldings(tag: Tag, holding: JSONArray, trimm: Boolean) {
        val tagUID = tag.id
        for (tech in tag.techList) {
            if (tech == NfcV::class.java.name) {
                val nfcvTag = NfcV.get(tag)
                try {
                    nfcvTag.connect()
                } catch (e: IOException) {
                    Log.d("NFCLOADING", "connect error  " + e.localizedMessage)
                    return
                }
                try {
                    if (password != null) {
                        try {
                            Log.d("NFCLOADING", "preverjanje passworda")
                            // The tag must answer with the single byte 00, compared as hex text.
                            // Any other reply reports an error and returns before any read.
                            var answer = nfcvTag.transceive(byteArrayOf(0x02, 0xB3.toByte(), 0x02) + passwordToBytes(password!!))

                            Log.d("NFCLOADING", "authenticated result " + HexUtils.toHex(answer))
                            if (HexUtils.toHex(answer) != "00") {
                               reportError("Failed to authenticate user")
                                return
                            }
                        } catch (e: IOException) {
                            reportError(e.localizedMessage.toString())
                            return
                        }
                    }

                    // Keyed by startAddress in insertion order; when two ranges share a start,
                    // only the later one is kept.
                    val dataByStart = mutableMapOf<Int, ByteArray>()
                    for (i in 0 until (holding.length())) {
                        val singleHolding = holding.getJSONObject(i)
                        // startAddress and length count blocks, not bytes. getInt throws
                        // JSONException if a key is missing, and that exception is not an
                        // IOException, so the catches below do not handle it.
                        val startAddress = singleHolding.getInt("startAddress")
                        val length = singleHolding.getInt("length")
                        var textRead = byteArrayOf()
                        // One transfer per block. The address is pageNumber as two bytes.
                        for (pageNumber in startAddress until startAddress + length) {
                            // the block address is sent in reverse byte order
                            val toSend =
                                byteArrayOf(0x22, 0x30) + tagUID + HexUtils.hexStringToByteArray(
                                    Integer.toHexString(
                                        pageNumber
                                    ).padStart(4, '0')
                                ).reversedArray()

                            // Example: block 300 is hex 12c, padded to 012c, so 2C 01 is sent
                            // after the UID. A transceive that throws ends the whole routine
                            // through the outer catch, which reports an error.
                            val answer = nfcvTag.transceive(toSend)
                            // The first response byte is a status byte and is dropped. The rest is
                            // the block's data, appended in block order.
                            textRead = textRead +  answer.copyOfRange(1, answer.size)

                        }
                        dataByStart[startAddress] = textRead
                        Log.d("NFCMANAGER", "read start " +startAddress + " array " +  HexUtils.arrayToString(textRead))
                    }

                    var allResults = mutableMapOf<String, Map<String, String>>()

                    for ((key, value) in dataByStart) {

                        // Block numbers become addresses by multiplying by four. Example: start
                        // 192 gives address 768, and each 4 data bytes become two entries, 768 and
                        // 770, then 772 and 774, each holding 2 bytes as 4 hex characters. Bytes
                        // past the last full group of four are dropped.
                        var address = key*4
                        var results = mutableMapOf<String, String>()
                        for (ix in 0 until ((value.size)/4)) {
                            val first = ix*4
                            val second = ix*4+1
                            val third = ix*4+2
                            val fourth = ix*4+3
                            results[HexUtils.intToHexStr(address)] =
                                HexUtils.toHex(byteArrayOf(value[first], value[second]))
                            address+=2
                            results[HexUtils.intToHexStr(address)] =
                                HexUtils.toHex(byteArrayOf(value[third], value[fourth]))
                            address+=2
                        }


                        // Keyed by the start block as decimal text, such as "192", which the
                        // renaming step below compares against.
                        allResults[key.toString()] = results
                    }

                    val trimmedResults = mutableMapOf<String, String>()
                    for ((key, results) in allResults) {
                        if (trimm) {
                            // In a user load, only the range starting at block 192 gets leading
                            // digit 1; all others get 2.
                            val block = if (key == "192") {
                                "1"
                            } else {
                                "2"
                            }
                            // All ranges feed one merged map, so if two keys end up with the same
                            // text, the later value wins.
                            for ((keyToAdjust, valueToAdjust) in results) {
                                // Only the key's leading digit is replaced. With block "1", "303"
                                // becomes "103".
                                trimmedResults[keyToAdjust.replaceFirst(keyToAdjust[0].toString(), block, ignoreCase = true).toUpperCase()] = valueToAdjust
                            }
                            Log.d("NFCDEBUG", "$key $trimmedResults")


                        } else {
                            // In a factory load, the range at block 384 gets digit 1 instead.
                            // Example: 384 gives address 1536, hex 600, and a key written 600
                            // becomes 100.
                            val block = if (key == "384") {
                                "1"
                            } else {
                                "2"
                            }
                            for ((keyToAdjust, valueToAdjust) in results) {
                                trimmedResults[keyToAdjust.replaceFirst(keyToAdjust[0].toString(), block, ignoreCase = true).toUpperCase()] = valueToAdjust
                            }
                            Log.d("NFCDEBUG", "$key $trimmedResults")
                        }
                    }

                    //then write

                    try {

                        // Keys sort as text and are taken two at a time, so the key count must be
                        // even and each pair must share a 4-byte block, as the two entries from
                        // one data group do. An odd count makes elementAt(i + 1) throw
                        // IndexOutOfBoundsException, which is not caught here.
                        val sortedData = trimmedResults.toSortedMap()
                        for (i in 0 until sortedData.size step 2) {

                            // The block number is the hex address divided by four: key 100 is 256
                            // and key 102 is 258, and both give block 64. dataBlockNumber.toByte()
                            // later keeps only the low 8 bits, so block 300 would be sent as 44.
                            val dataBlockNumber = Integer.parseInt(sortedData.keys.elementAt(i).toUpperCase(), 16) /4
                            //combine the values of two keys into one block
                            val sortedValue = sortedData.values.elementAt(i) + sortedData.values.elementAt(i + 1)
                            Log.d("NFCWRITE", "data block  $dataBlockNumber sorted data $sortedValue")
                            var textToWrite = byteArrayOf()
                            var textToWriteString = ""
                            var counter = 0
                            // Each two characters become one byte, so 12AB34CD gives the four
                            // bytes 12 AB 34 CD.
                            for (i in sortedValue) {
                                textToWriteString += i.uppercaseChar()
                                counter+=1
                                if (counter == 2) {
                                    //two hex digits form one byte
                                    val pairByte = HexUtils.hexStringToByteArray(textToWriteString)
                                    textToWrite += pairByte
                                    textToWriteString = ""
                                    counter = 0
                                }
                            }

                            // A response with the error flag set counts as a failed write.
                            var writeResult = nfcvTag.transceive(byteArrayOf(0x02, 0x21, dataBlockNumber.toByte()) + textToWrite)
                            if ((writeResult[0].toInt() and 0x01) != 0) throw IOException("write refused")

                        }
                        Log.d("NFCMANAGER", "konec zapisovanja" )
                        // Success is reported before the tag is closed below, and a close failure
                        // then calls reportError as well.
                        reportSuccess("")
                    } catch (e: IOException) {
                        // Only an IOException from the write loop lands here, including a refused
                        // write; the reply text does not carry the cause.
                        reportError("Failed to write data.")
                    }



                } catch (e: IOException) {
                    // Transport failures during authentication or reading end up here, and
                    // returning skips the close below.
                    Log.d("NFCMANAGER", "read error" + e.localizedMessage)
                    reportError(e.localizedMessage.toString())
                    return
                }
                try {
                    nfcvTag.close()

                } catch (e: IOException) {
                    Log.d("NFCMANAGER", "close error " + e.localizedMessage)
                    reportError(e.localizedMessage.toString())
                    return
                }
            }
        }
    }
    /**
     * Uses the same connection, authentication and read steps as loadHoldings, but replies with
     * the per-range maps instead of writing. The maps keep their original hex keys, with no digit
     * renaming. If no result is pending, the data is read and dropped.
     */
    fun readHoldings(tag: Tag, holding: JSONArray) {
        val tagUID = tag.id
        for (tech in tag.techList) {

            if (tech == NfcV::class.java.name) {
                val nfcvTag = NfcV.get(tag)
                try {
                    nfcvTag.connect()
                } catch (e: IOException) {
                    Log.d("NFCMANAGER", "connect error  " + e.localizedMessage)
                    return
                }
                try {
                    if (password != null) {
                        try {
                            Log.d("NFCMANAGER", "preverjanje passworda")
                            val answer = nfcvTag.transceive(byteArrayOf(0x02, 0xB3.toByte(), 0x02) + passwordToBytes(password!!))
                            Log.d("NFCMANAGER", "authenticated result " + HexUtils.toHex(answer))
                            if (HexUtils.toHex(answer) != "00") {
                                reportError("Failed to authenticate user")
                                return
                            }
                        } catch (e: IOException) {
                            reportError(e.localizedMessage.toString())
                            return
                        }
                    }

                    val dataByStart = mutableMapOf<Int, ByteArray>()
                    for (i in 0 until (holding.length())) {
                        val singleHolding = holding.getJSONObject(i)
                        val startAddress = singleHolding.getInt("startAddress")
                        val length = singleHolding.getInt("length")
                        var textRead = byteArrayOf()
                        for (pageNumber in startAddress until startAddress + length) {
                            // the block address is sent in reverse byte order
                            val toSend =
                                byteArrayOf(0x22, 0x30) + tagUID + HexUtils.hexStringToByteArray(
                                    Integer.toHexString(
                                        pageNumber
                                    ).padStart(4, '0')
                                ).reversedArray()
                            val answer = nfcvTag.transceive(toSend)
                            textRead = textRead +  answer.copyOfRange(1, answer.size)
                        }
                        dataByStart[startAddress] = textRead
                        Log.d("NFCMANAGER", "read start " +startAddress + " array " +  HexUtils.arrayToString(textRead))
                    }

                    var allResults = mutableMapOf<String, Map<String, String>>()

                    for ((key, value) in dataByStart) {
                        // Same grouping as in loadHoldings: start block 10 gives addresses 40 and
                        // 42 for its first 4 bytes.
                        var address = key*4
                        var results = mutableMapOf<String, String>()
                        for (ix in 0 until ((value.size)/4)) {
                            val first = ix*4
                            val second = ix*4+1
                            val third = ix*4+2
                            val fourth = ix*4+3
                            results[HexUtils.intToHexStr(address)] =
                                HexUtils.toHex(byteArrayOf(value[first], value[second]))
                            address+=2
                            results[HexUtils.intToHexStr(address)] =
                                HexUtils.toHex(byteArrayOf(value[third], value[fourth]))
                            address+=2
                        }


                        allResults[key.toString()] = results

                    }
                    var appController = applicationContext as AppController
                    if (appController.getPendingResult() != null) {
                        // Posted with runOnUiThread so that the channel result is answered, and
                        // reader mode disabled, from the main thread.
                        runOnUiThread{replyWithResults(allResults,  appController)}


                    }


                } catch (e: IOException) {
                    Log.d("NFCMANAGER", "read error" + e.localizedMessage)
                    reportError(e.localizedMessage.toString())
                    return
                }
                try {
                    nfcvTag.close()

                } catch (e: IOException) {
                    Log.d("NFCMANAGER", "close error " + e.localizedMessage)
                    reportError(e.localizedMessage.toString())
                    return
                }
            }
        }
    }

    /**
     * The tag routines report through here rather than calling the reply methods directly. Nothing
     * happens when no call is waiting; otherwise the reply runs later on the UI thread.
     */
    fun reportError( text: String) {
        var appController = applicationContext as AppController
        if (appController.getPendingResult() != null) {
        runOnUiThread{replyWithError(text, appController)}
        }
    }

    /**
     * Follows the same rule as reportError: no reply without a pending result, and the reply is
     * posted to the UI thread.
     */
    fun reportSuccess( text: String) {
        var appController = applicationContext as AppController
        if (appController.getPendingResult() != null) {
            runOnUiThread{replyWithSuccess(text, appController)}
        }
    }

    /**
     * Builds a password field of one prefix byte, then the password's hex digit pairs in reverse
     * order, then zero padding up to 9 bytes. A leading "+2" selects prefix 02; anything else
     * selects 01. Example: "1234" gives 01 34 12 followed by six zeros, and "+2123" gives 02 23 01
     * followed by six zeros. More than 16 digits yields more than 9 bytes, because the padding
     * never truncates.
     */
    fun passwordToBytes(password: String) : ByteArray {
        var numbersString = password
        var prepend = if (password.startsWith("+2")) {
            // replace removes every "+2" in the string, not only the leading one.
            numbersString = numbersString.replace("+2", "")
            byteArrayOf(0x02)
        } else {
            byteArrayOf(0x01)
        }
        var toReturn = byteArrayOf()
        //make sure it  only has even length
        if (numbersString.length % 2 != 0) {
            // A leading zero keeps the pairs aligned to the end, so "123" pairs as 01 23.
            numbersString = "0"+numbersString
        }
        var counter = 0
        var textToWriteString = ""
        for (i in numbersString) {
            textToWriteString += i
            counter++
            if (counter == 2) {
                //two hex digits form one byte, bytes are collected in reverse order
                val pairByte = HexUtils.hexStringToByteArray(textToWriteString)
                // Prepending each pair reverses the byte order, so pairs 12 then 34 end up as 34
                // 12.
                toReturn  = pairByte + toReturn
                counter = 0
                textToWriteString = ""

            }
        }

        toReturn = prepend + toReturn
        //pad to nine bytes with zeros
        var toFill = 9 - toReturn.size
        Log.d("NFCMANAGER", "converted ${toReturn.size}")
        // toFill is negative once toReturn exceeds 9 bytes; the range is then empty and nothing is
        // added.
        for (i in 0 until toFill) {
            toReturn = toReturn + 0.toByte()
        }
        Log.d("NFCMANAGER", "converted ${toReturn.size}")
        return toReturn
    }


    /**
     * Authenticates with password, which must be non-null because password!! throws otherwise,
     * then writes the map's values two entries per block in sorted key order. Unlike loadHoldings,
     * an authentication failure still reaches the close below, and the block number is sent as two
     * bytes. A connect failure returns with no reply.
     */
    fun writeHoldings(
        tag: Tag,
        holding: HashMap<String, String>,
    ) {
        Log.d("NFCWRITE", "writing data $holding")
        val tagUID = tag.id
        for (tech in tag.techList) {
            Log.d("NFCMANAGER", "tech in techlist")
            if (tech == NfcV::class.java.name) {
                val nfcvTag = NfcV.get(tag)
                try {
                    nfcvTag.connect()
                    Log.d("NFCMANAGER", "connecting")
                } catch (e: IOException) {
                    Log.d("NFCMANAGER", "connect error  " + e.localizedMessage)
                    return
                }
                try {
                    //authenticate
                    Log.d("NFCMANAGER", "preverjanje passworda")
                    // Any reply other than the single byte 00 reports an error and skips the
                    // writes.
                    var answer = nfcvTag.transceive(byteArrayOf(0x02, 0xB3.toByte(), 0x02) + passwordToBytes(password!!))
                    Log.d("NFCMANAGER", "authenticated result " + HexUtils.toHex(answer))
                    if (HexUtils.toHex(answer) != "00") {
                        reportError("Failed to authenticate user")
                    } else {

                    try {
                        // Keys are hex addresses sorted as text, and keys i and i + 1 must fall in
                        // the same block: 300 and 302 both give block 192 (768 / 4 and 770 / 4).
                        // The key count must be even, or elementAt(i + 1) throws
                        // IndexOutOfBoundsException, which is not an IOException and escapes every
                        // catch here.
                        val sortedData = holding.toSortedMap()
                        for (i in 0 until sortedData.size step 2) {

                            val dataBlockNumber: Short = (Integer.parseInt(
                                sortedData.keys.elementAt(i),
                                16
                            ) / 4).toShort()


                            val sortedValue = "${sortedData.values.elementAt(i)}${sortedData.values.elementAt(i + 1)}"
                            Log.d("NFCWRITE", "data block  ${dataBlockNumber.toInt()} sorted data $sortedValue ${dataBlockNumber.toInt()}")


                            // Values are plain hex text, and each two characters become one byte,
                            // so 00FF1234 gives 00 FF 12 34. A non-hex character makes parseInt
                            // throw NumberFormatException, which is also uncaught.
                            val hexPairs = sortedValue.chunked(2)
                            var textToWrite = byteArrayOf()
                            for (j in 0 until hexPairs.size) {
                                textToWrite += Integer.parseInt(hexPairs[j], 16).toByte()
                            }


                            var blockNumberBuffer = ByteBuffer.allocate(2)
                            // ByteBuffer writes big-endian, so block 193 (key 304) becomes 00 C1,
                            // and reversing it sends C1 00, low byte first.
                            blockNumberBuffer.putShort(dataBlockNumber)

                            // the block number is sent in reverse byte order
                            var toSend = byteArrayOf(0x02, 0x31) + blockNumberBuffer.array().reversed() + textToWrite

                            // A response with the error flag set counts as a failed write.
                            val writeResult = nfcvTag.transceive(toSend)
                            Log.d("NFCWRITE", "write cmd length ${toSend.size}")
                            Log.d("NFCWRITE", "writing result ${HexUtils.toHex(writeResult) }")
                            if ((writeResult[0].toInt() and 0x01) != 0) throw IOException("write refused")
                        }

                        Log.d("NFCMANAGER", "konec zapisovanja" )
                        // Reported only after every block is written. The first refused write
                        // throws and skips the rest, and blocks written before it stay written.
                        reportSuccess("")
                    } catch (e: IOException) {
                        reportError("Failed to write data.")
                    }


                }

            } catch (e: IOException) {
                // Reached when the authentication transceive throws; returning here skips the
                // close.
                Log.d("NFCMANAGER", "password " + e.localizedMessage)
                reportError("Failed to write data.")
                return
            }
                try {
                    nfcvTag.close()

                } catch (e: IOException) {
                    Log.d("NFCMANAGER", "close error " + e.localizedMessage)


                    reportError("Failed to write data.")
                    return
                }
            }
        }
    }

    /**
     * Foreground dispatch has to be disabled before the activity leaves the foreground. Reader
     * mode is not touched here.
     */
    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            intent, PendingIntent.FLAG_IMMUTABLE
        )
        // Null filters and tech lists ask for every tag to be dispatched to this activity while it
        // is in front, and FLAG_ACTIVITY_SINGLE_TOP delivers it to the running instance instead of
        // starting a new one. nfcAdapter is null until the first channel call, so this does
        // nothing before then.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    /**
     * Runs pendingMethod on the tag. Answering the call clears it and turns reader mode off, so a
     * later tag runs nothing until the next call.
     */
    override fun onTagDiscovered(tag: Tag?) {
        Log.d("NFCMANAGER", "mamo tag " + ready + " " + (tag != null) + " " + (holdings != null))
        if (tag != null) {
            // These are separate ifs, but each compares pendingMethod with a different constant,
            // so at most one routine runs per tag.
            if (pendingMethod == readAllMethod) {
                // holdings!! throws if readAllHoldings came without arguments. Without a
                // "holdings" entry, no read starts and the call stays unanswered.
                if (holdings!!.containsKey("holdings")) {
                    Log.d("NFCMANAGER", "mamo key holdings " + holdings!!)


                    // quote the keys so the text parses as JSON
                    var quotedStartAddress = holdings!!["holdings"].toString().replace("startAddress", "\"startAddress\"")
                    // Plain text replacement quotes every occurrence of the two words, turning
                    // startAddress: 192 into "startAddress": 192, so that JSONArray can parse the
                    // text. Text that still does not parse makes the JSONArray constructor throw
                    // JSONException.
                    var quotedKeys = quotedStartAddress.replace("length", "\"length\"")
                    readHoldings(tag, JSONArray(quotedKeys))
                }

            }
            Log.d("NFCLOADING", "type " + pendingMethod)
            if (pendingMethod == writeAllMethod) {
                Log.d("NFCLOADING", "write ${holdings!!}")
                // The address-to-value map from writeAllHoldings is passed straight through,
                // without any parsing.
                writeHoldings(tag, holdings!!)

            }

            if (pendingMethod == loadFactoryMethod || pendingMethod == loadUserMethod) {

                // holdingList!! throws if no load call has stored a list. Its toString text is
                // quoted the same way as for readAllHoldings.
                val data = holdingList!!.toString()
                Log.d("NFCLOADING", data)
                var quotedStartAddress = data.replace("startAddress", "\"startAddress\"")
                var quotedKeys = quotedStartAddress.replace("length", "\"length\"")
                // trimm is true only for loadUserDefault, which selects the block 192 renaming in
                // loadHoldings.
                loadHoldings(tag, JSONArray(quotedKeys), pendingMethod == loadUserMethod)
            }

        } else {
            Log.d("NFCMANAGER", "something is null")
        }
    }
}
