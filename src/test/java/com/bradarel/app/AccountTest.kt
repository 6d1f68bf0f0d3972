package com.bradarel.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Base64
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Cloud
import stubs.Dongle

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var cloud: Cloud
    private lateinit var activity: MainActivity
    /**
     * A getter, so it always reads the bridge of the activity started in setUp.
     */
    private val account get() = activity.bridge.account
    private val email = "rider@example.com"

    @Before fun setUp() {
        // Set before the activity starts, since onCreate begins searching straight away.
        validatedDefaultNetwork()
        cloud = Cloud(folder.root)
        activity = start().get()
    }

    @After fun stop() = cloud.close()

    /**
     * Builds the request from key and value pairs, runs it on the main looper and waits; signOut
     * replies with null.
     */
    private fun call(vararg fields: Pair<String, String>) =
        onMain { account.handle(JSONObject(mapOf(*fields))) }.result()

    /**
     * The failure message of block, or null when it succeeds.
     */
    private fun error(block: () -> Any?) = runCatching(block).exceptionOrNull()?.message

    private fun signIn() {
        call("op" to "start", "email" to email)
        call("op" to "verify", "email" to email, "code" to cloud.codeFor(email)!!)
    }

    @Test fun signInCallTheApiAndSignOut() {
        assertEquals(200, call("op" to "start", "email" to email)!!.getInt("status"))
        assertEquals(401, call("op" to "verify", "email" to email, "code" to "wrong")!!.getInt("status"))
        // A wrong code gives 401 without ending the flow; the right code gives 200 and a body
        // stripped down to the email key.
        val verified = call("op" to "verify", "email" to email, "code" to cloud.codeFor(email)!!)!!
        assertEquals(200, verified.getInt("status"))
        assertEquals(setOf("email"), JSONObject(verified.getString("body")).keys().asSequence().toSet())
        assertEquals(email, call("op" to "status")!!.getString("email"))
        assertEquals(200, call("op" to "api", "path" to "account", "method" to "GET")!!.getInt("status"))
        // After signing out, status reports a null email.
        assertNull(call("op" to "signOut"))
        assertTrue(call("op" to "status")!!.isNull("email"))
    }

    @Test fun accountBridgeErrorPaths() {
        // A path outside the rules is refused locally by throwing, while an allowed path signed
        // out reaches the cloud and gets 401.
        assertEquals("not allowed", error { call("op" to "api", "path" to "account/other", "method" to "GET") })
        assertEquals(401, call("op" to "api", "path" to "account", "method" to "GET")!!.getInt("status"))
        assertEquals("unknown op", error { call("op" to "nothing") })
    }

    @Test fun deletingTheAccountAsksFirst() {
        signIn()
        fun delete(answer: (AlertDialog) -> Unit): Any? {
            val shown = ShadowAlertDialog.getLatestAlertDialog()
            val reply = onMain { account.handle(JSONObject().put("op", "api").put("path", "account/delete").put("method", "POST")) }
            // Comparing with the dialog seen before the call waits for this round's dialog rather
            // than the one left from the previous round.
            idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != shown && it.isShowing } }
            answer(ShadowAlertDialog.getLatestAlertDialog())
            // The reply is either a status or the message of the failure, "cancelled" for a
            // refused dialog.
            return runCatching { reply.result()!!.getInt("status") }.getOrElse { it.message }
        }
        // Both the negative button and dismissing the dialog count as a refusal; only the positive
        // button lets the request through.
        assertEquals("cancelled", delete { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() })
        assertEquals("cancelled", delete { it.cancel() })
        assertEquals(200, delete { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        // Once deleted, the old token is no longer accepted.
        assertEquals(401, call("op" to "api", "path" to "account", "method" to "GET")!!.getInt("status"))
    }

    @Test fun downloadReturnsTheBodyInBase64() {
        // 3000 bytes whose values wrap through 0 to 255, served from the folder under the allowed
        // firmware path.
        val firmware = ByteArray(3000) { it.toByte() }
        File(folder.root, "firmware").mkdirs()
        File(folder.root, "firmware/fw.bin").writeBytes(firmware)
        val reply = onMain { Download.handle(JSONObject().put("url", "https://assets-host.example/firmware/fw.bin")) }.result()
        assertEquals(200, reply.getInt("status"))
        assertArrayEquals(firmware, Base64.decode(reply.getString("data"), Base64.DEFAULT))
        // One byte over DownloadRules.MAX_BYTES is refused with "too big".
        File(folder.root, "big.bin").writeBytes(ByteArray(DownloadRules.MAX_BYTES + 1))
        assertEquals("too big", error { onMain { Download.handle(JSONObject().put("url", "https://vendor.example/big.bin")) }.result() })
    }

    @Test fun startUploadsTheConnectionLogWhenSignedIn() {
        signIn()
        Dongle("a1b2c3d4e5f6").use { idleUntil { cloud.records.isNotEmpty() } }
        val record = cloud.records.single()
        assertEquals("conn", record.getString("kind"))
        assertEquals("a1b2c3d4e5f6", record.getJSONObject("body").getJSONObject("dongle").getString("id"))
        // After the cloud acknowledges, nothing is left to record, so sent events were dropped.
        idleUntil { activity.connLog.record("a1b2c3d4e5f6", "1.0", "Android") == null }
    }

    @Test fun sendRecordFailsSignedOutOrUnacked() {
        val record = JSONObject().put("id", "r1")
        assertFalse(onMain { account.sendRecord(record) }.result())
        // A token the cloud never issued is written straight into the store, so the send reaches
        // the cloud and goes unacknowledged.
        TokenStore(context).save("forged", email)
        assertFalse(onMain { account.sendRecord(record) }.result())
    }

    @Test fun accountRules() {
        assertTrue(AccountRules.allowed("account", "GET"))
        // Method names are case-sensitive, and only listed path and method pairs pass.
        assertFalse(AccountRules.allowed("account", "get"))
        assertFalse(AccountRules.allowed("account", "POST"))
        assertFalse(AccountRules.allowed("admin", "GET"))
        val split = AccountRules.splitToken("""{"token":"t","email":"e","plan":"p"}""")!!
        assertEquals("t" to "e", split.token to split.email)
        assertEquals("""{"email":"e","plan":"p"}""", split.stripped)
        // splitToken needs both token and email; a reply missing either, or not JSON, gives null.
        assertNull(AccountRules.splitToken("""{"token":"t"}"""))
        assertNull(AccountRules.splitToken("not json"))
    }

    @Test fun downloadRules() {
        // Only https to vendor.example, with or without www, and assets-host under firmware/, with
        // no dot segments or user info.
        assertTrue(DownloadRules.allowed("https://www.vendor.example/manual.pdf"))
        assertTrue(DownloadRules.allowed("https://assets-host.example/firmware/fw.bin"))
        assertFalse(DownloadRules.allowed("https://assets-host.example/other/fw.bin"))
        assertFalse(DownloadRules.allowed("http://vendor.example/manual.pdf"))
        assertFalse(DownloadRules.allowed("https://vendor.example/a/../b"))
        assertFalse(DownloadRules.allowed("https://user@vendor.example/manual.pdf"))
    }

    @Test fun connLogKeepsTheNewestAndDropsWhatWasSent() {
        val log = ConnLog(context)
        // 201 events for a cap of 200, so the oldest, e0, is dropped and e1 comes first.
        repeat(201) { log.add("e$it") }
        val (record, upTo) = log.record("id", "1.0", "Android")!!
        val events = record.getJSONObject("body").getJSONArray("events")
        assertEquals(200, events.length())
        assertEquals("e1", events.getJSONObject(0).getString("e"))
        // Keeps "later" apart in time from the events already recorded, so sent(upTo) leaves it.
        Thread.sleep(5)
        log.add("later")
        log.sent(upTo)
        val left = log.record("id", "1.0", "Android")!!.first.getJSONObject("body").getJSONArray("events")
        assertEquals(1, left.length())
        assertEquals("later", left.getJSONObject(0).getString("e"))
    }
}
