/*
 * Robolectric tests that drive the backup plugin calls through a started Page: staging info,
 * preparing and running an account backup, listing it, restoring it into a reset account, a media
 * put and open round trip, the keep and sweep rules, and the daily scheduled job. Each backup call
 * goes through one of the helpers: core sends a core method with the fixed SMS params, backup
 * returns the raw answer so error codes can be read, result fails the test on an error and parses
 * resultJson, and run builds the job a run needs. Steps within a test depend on order: a backup
 * must be prepared before it is run and listed, and reset must come before get and import.
 */
package app.alsalix.core.capacitor

import android.app.job.JobParameters
import android.app.job.JobScheduler
import app.alsalix.messenger.Page
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * A getter, so each use reads the application of the Robolectric environment the current test
     * runs in.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One SMS with providerId 7. The same params text goes to every method sent through core,
     * whatever that method is.
     */
    private val sms = obj("messages" to JSONArray().put(obj("providerId" to 7, "address" to "+1555", "body" to "hi")))

    /**
     * ok fails the test unless the answer succeeded, and resultJson is parsed as an object, so
     * this only suits core methods that answer a JSON object.
     */
    private fun Page.core(method: String) =
        JSONObject(ok(call("call", obj("method" to method, "paramsJson" to sms.toString()))).getString("resultJson"))

    private fun Page.backup(op: String, params: JSONObject = JSONObject()) = call("backup", obj("op" to op, "params" to params))

    private fun Page.result(op: String, params: JSONObject = JSONObject()) = JSONObject(ok(backup(op, params)).getString("resultJson"))

    /**
     * For example, run("x") gives
     * {"id":"r1","job":{"counter":1,"uploads":[{"name":"x"}],"keep":[],"sweepMedia":false}}.
     */
    private fun run(vararg uploads: String, keep: List<String> = listOf(), sweep: Boolean = false) = obj("id" to "r1",
        "job" to obj("counter" to 1, "uploads" to JSONArray(uploads.map { obj("name" to it) }),
            "keep" to JSONArray(keep), "sweepMedia" to sweep))

    /** Job 14: stage, upload, list, get back into a reset account; media round-trips; bad names and ops INVALID. */
    @Test
    fun backupOpsRoundTripTheAccountAndMedia() {
        val page = Page.start()
        // backupInfo must report the "@device" label and the same staging path that
        // PulseBackup.staging gives.
        assertEquals(listOf("@device", PulseBackup.staging(app).absolutePath),
            ok(page.call("backupInfo")).let { listOf(it.getString("label"), it.getString("staging")) })
        // Imports the SMS so the account holds something to back up.
        page.core("smsImport")
        val name = page.core("backupPrepare").getString("name")
        page.result("backupRun", run(name))
        val listed = page.result("backupList")
        // The run's job set counter 1, and the listing must show that counter with the uploaded
        // name as its first object.
        assertEquals(listOf(name, 1), listOf(listed.getJSONArray("objects").getJSONObject(0).get("name"), listed.get("counter")))
        ok(page.call("reset"))
        page.result("backupGet", obj("name" to name, "id" to "g1"))
        page.core("backupImport")
        // After a reset, getting the object back and importing it must restore the SMS, so
        // importing providerId 7 again counts 0 fresh.
        assertEquals(0, page.core("smsImport").getInt("fresh"))

        File(PulseMedia.dir(app), "m.bin").writeBytes(byteArrayOf(9, 8, 7))
        // The put answers the size and digest of the stored media, and the open below must be
        // given both to write the bytes back.
        val put = page.result("backupPutMedia", obj("name" to "m1", "file" to "m.bin", "id" to "p1"))
        page.result("backupOpenMedia", obj("name" to "m1", "fileName" to "back.bin", "id" to "o1",
            "size" to put.getLong("size"), "digest" to put.getString("digest")))
        assertEquals(listOf<Byte>(9, 8, 7), File(PulseMedia.dir(app), "back.bin").readBytes().toList())
        // A name containing ".." is refused, and so is an op that does not exist.
        assertEquals("INVALID", page.backup("backupGet", obj("name" to "../x", "id" to "g2")).code())
        assertEquals("INVALID", page.backup("backupNope").code())
    }

    /** Rules: invalid keep names are dropped while an invalid upload name fails; the destination is always the folder. */
    @Test
    fun keepNamesAndDestinationRules() {
        val page = Page.start()
        for (n in listOf("a", "b")) {
            File(PulseMedia.dir(app), n).writeText(n)
            page.result("backupPutMedia", obj("name" to n, "file" to n, "id" to "p$n"))
        }
        // A single bad upload name fails the whole run.
        assertEquals("INVALID", page.backup("backupRun", run("../x")).code())
        // The bad keep names "../b" and ".b" are dropped instead of failing the run, so the sweep
        // keeps only "a" and removes "b".
        page.result("backupRun", run(keep = listOf("a", "../b", ".b"), sweep = true))
        val elsewhere = File(app.cacheDir, "elsewhere").apply { mkdirs(); File(this, "x").writeText("x") }
        val foreign = obj("destination" to obj("kind" to "folder", "path" to elsewhere.path))
        // The listing asked for another folder still shows the backup folder's "a", so the
        // destination path the page sends is not used.
        assertEquals("a", page.result("backupList", foreign).getJSONArray("media").getJSONObject(0).get("name"))
        page.result("backupDeleteAll", foreign)
        // Deleting everything with the foreign destination leaves that folder's file alone and
        // empties the backup folder instead.
        assertTrue(File(elsewhere, "x").exists())
        assertEquals(0, page.result("backupList").getJSONArray("media").length())
    }

    /** Job 15: on schedules once (charging, 24 h), off cancels; the scheduled job backs up once a day. */
    @Test
    fun backupScheduleAndDailyJob() {
        val page = Page.start()
        val jobs = page.activity.getSystemService(JobScheduler::class.java)
        ok(page.call("backupSchedule", obj("on" to true)))
        val pending = jobs.allPendingJobs.single()
        assertEquals(listOf(TimeUnit.HOURS.toMillis(24), true), listOf(pending.intervalMillis, pending.isRequireCharging))
        ok(page.call("backupSchedule", obj("on" to true)))
        // Scheduling again while on leaves the same pending job in place.
        assertSame(pending, jobs.getPendingJob(pending.id))

        assertEquals(BackupJob::class.java.name, pending.service.className)
        val service = Robolectric.buildService(BackupJob::class.java).create().get()
        // Built by hand with the pending job's id and nulls or defaults everywhere else.
        val params = JobParameters(null, null, pending.id, null, null, null, 0, false, false, false, null, null, null)
        // The first start backs up and the second, on the same day, finds nothing due. The job
        // reports through the PulseBackup log tag, so each pass polls the log every 10 ms and
        // fails after 10 s.
        for (expected in listOf("backed up", "no backup due")) {
            assertTrue(service.onStartJob(params))
            val deadline = System.currentTimeMillis() + 10_000
            while (ShadowLog.getLogsForTag("PulseBackup").none { it.msg == expected }) {
                check(System.currentTimeMillis() < deadline) { expected }
                Thread.sleep(10)
            }
        }
        assertTrue(File(PulseBackup.folder(app), "pulse-account.json").isFile)
        assertTrue(shadowOf(service).isJobFinished && !shadowOf(service).isRescheduleNeeded)
        ok(page.call("backupSchedule", obj("on" to false)))
        assertNull(jobs.getPendingJob(pending.id))
    }
}
