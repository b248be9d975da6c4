/*
 * Robolectric tests of the channel methods. Each test sends calls through TagSession.call, which
 * then presents an NfcVTag whose password 1 is 0x1234, and checks both the reply map and the
 * blocks the tag holds afterwards. JUnit makes a new instance for each test, so every test starts
 * with a blank tag and a freshly set-up activity.
 */
package com.example.hidria_fan

import android.nfc.NfcAdapter

import nfcv.NfcVTag

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import util.HexUtils

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcVTag.ShadowNfcV::class])
class MainActivityTest {
    private val tag = NfcVTag(TagSession.UID).apply { setPassword(1, 0x1234) }
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = TagSession.start(nfcEnabled = true)
    }

    private fun call(method: String, arguments: Any?) = TagSession.call(activity, method, arguments, tag)

    /**
     * Builds the ranges the way Flutter's codec delivers a list of maps: an ArrayList of HashMaps,
     * each with an Int start block and length.
     */
    private fun ranges(vararg startAndLength: Pair<Int, Int>) =
        startAndLength.mapTo(ArrayList()) { hashMapOf("startAddress" to it.first, "length" to it.second) }

    private fun block(number: Int) = HexUtils.toHex(tag.block(number))

    private fun write(password: String) = call("writeAllHoldings", hashMapOf("password" to password,
        "holdings" to hashMapOf("600" to "1A2B", "602" to "3C4D", "604" to "5E6F", "606" to "7071")))

    private fun seedTwoBlocks(start: Int) {
        tag.setBlock(start, 0x11, 0x22, 0x33, 0x44)
        tag.setBlock(start + 1, 0x55, 0x66, 0x77, 0x78)
    }

    /**
     * Seeds the block at the first range's start and the block after it, then sends the call with
     * password "1234", which matches password 1.
     */
    private fun seedAndLoad(method: String, vararg startAndLength: Pair<Int, Int>): Any? {
        seedTwoBlocks(startAndLength[0].first)
        return call(method, hashMapOf("password" to "1234", "holdings" to ranges(*startAndLength)))
    }

    @Test
    fun readAllHoldingsRepliesEachRangeByStartBlock() {
        seedTwoBlocks(384)
        tag.setBlock(64, 0x0A, 0x0B, 0x0C, 0x0D)
        val reply = call("readAllHoldings", hashMapOf("holdings" to ranges(384 to 2, 64 to 1)))
        // Keys inside a range are hex byte addresses of two-byte words, at four bytes a block.
        // Block 384 starts at 1536 = 0x600, so its bytes 11 22 become "600" to "1122", and block
        // 64 starts at "100". Each range's map is keyed by its decimal start block.
        assertEquals(mapOf("result" to listOf(mapOf(
            "384" to mapOf("600" to "1122", "602" to "3344", "604" to "5566", "606" to "7778"),
            "64" to mapOf("100" to "0A0B", "102" to "0C0D")))), reply)
    }

    @Test
    fun writeAllHoldingsWritesPairsToTheirBlocksOnce() {
        assertEquals(mapOf("success" to ""), write("1234"))
        assertEquals("1A2B3C4D", block(384))
        assertEquals("5E6F7071", block(385))
        tag.setBlock(384, 0, 0, 0, 0)
        // A second tag after the reply rewrites nothing, so a call that has been answered no
        // longer waits for a tag.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag.present())
        assertEquals("00000000", block(384))
    }

    @Test
    fun aRefusedWriteIsReportedAsAFailure() {
        tag.lock(385)
        assertEquals(mapOf("error" to "Failed to write data."), write("1234"))
        tag.lock(64)
        assertEquals(mapOf("error" to "Failed to write data."), seedAndLoad("loadUserDefault", 192 to 2))
    }

    @Test
    fun loadFactoryDefaultMovesBlock384To64AndOtherRangesTo128() {
        tag.setBlock(448, 0x0A, 0x0B, 0x0C, 0x0D)
        assertEquals(mapOf("success" to ""), seedAndLoad("loadFactoryDefault", 384 to 2, 448 to 1))
        assertEquals("11223344", block(64))
        assertEquals("55667778", block(65))
        assertEquals("0A0B0C0D", block(128))
    }

    @Test
    fun loadUserDefaultMovesBlock192To64() {
        assertEquals(mapOf("success" to ""), seedAndLoad("loadUserDefault", 192 to 2))
        assertEquals("11223344", block(64))
        assertEquals("55667778", block(65))
    }

    @Test
    fun aWrongPasswordIsRefusedAndPlus2SelectsPassword2() {
        assertEquals(mapOf("error" to "Failed to authenticate user"), write("4321"))
        assertEquals("00000000", block(384))
        tag.setPassword(2, 0xABCD)
        // "+2" selects password number 2 and reads the rest, ABCD, as hex, just as "1234" is read
        // for password 1.
        assertEquals(mapOf("success" to ""), write("+2ABCD"))
        assertEquals("1A2B3C4D", block(384))
    }

    @Test
    fun withNfcOffACallGetsNoReply() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        adapter.setEnabled(false)
        assertNull(call("readAllHoldings", hashMapOf("holdings" to ranges(384 to 1))))
        assertFalse(adapter.isInReaderMode)
    }
}
