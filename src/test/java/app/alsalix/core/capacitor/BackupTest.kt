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
    private val app get() = RuntimeEnvironment.getApplication()
    private val row = JSONObject().put("providerId", 7).put("address", "+15550001").put("body", "hi").put("at", 1)
    private val sms = JSONObject().put("messages", JSONArray().put(row)).toString()

    private fun result(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), answer.getBoolean("success"))
        return JSONObject(answer.getJSONObject("data").getString("resultJson"))
    }

    private fun code(answer: JSONObject) = answer.getJSONObject("error").getString("code")

    private fun Page.core(method: String, params: String = "{}") =
        result(call("call", JSONObject().put("method", method).put("paramsJson", params)))

    private fun Page.backup(op: String, params: JSONObject = JSONObject()) =
        call("backup", JSONObject().put("op", op).put("params", params))

    private fun run(vararg uploads: String, keep: JSONArray = JSONArray(), sweep: Boolean = false) = JSONObject()
        .put("id", "r1").put("job", JSONObject().put("counter", 1).put("previous", JSONObject.NULL)
            .put("uploads", JSONArray(uploads.map { JSONObject().put("name", it) }))
            .put("keep", keep).put("sweepMedia", sweep))

    /** Job 14: stage, upload, list, get back into a reset account; media round-trips; bad names and ops INVALID. */
    @Test
    fun backupOpsRoundTripTheAccountAndMedia() {
        val page = Page.start()
        val info = ok(page.call("backupInfo"))
        assertEquals(listOf("@device", PulseBackup.staging(app).absolutePath),
            listOf(info.getString("label"), info.getString("staging")))
        assertEquals(1, page.core("smsImport", sms).getInt("fresh"))
        val name = page.core("backupPrepare").getString("name")
        result(page.backup("backupRun", run(name)))
        val listed = result(page.backup("backupList"))
        assertEquals(name, listed.getJSONArray("objects").getJSONObject(0).getString("name"))
        assertEquals(1, listed.getInt("counter"))
        assertTrue(page.call("reset").getBoolean("success"))
        result(page.backup("backupGet", JSONObject().put("name", name).put("id", "g1")))
        page.core("backupImport")
        assertEquals(0, page.core("smsImport", sms).getInt("fresh"))

        File(PulseMedia.dir(app), "m.bin").writeBytes(byteArrayOf(9, 8, 7))
        val put = result(page.backup("backupPutMedia", JSONObject().put("name", "m1").put("file", "m.bin").put("id", "p1")))
        result(page.backup("backupOpenMedia", JSONObject().put("name", "m1").put("fileName", "back.bin").put("id", "o1")
            .put("size", put.getLong("size")).put("digest", put.getString("digest"))))
        assertEquals(listOf<Byte>(9, 8, 7), File(PulseMedia.dir(app), "back.bin").readBytes().toList())
        assertEquals("INVALID", code(page.backup("backupGet", JSONObject().put("name", "../x").put("id", "g2"))))
        assertEquals("INVALID", code(page.backup("backupNope")))
    }

    /** Rules: invalid keep names are dropped while an invalid upload name fails; the destination is always the folder. */
    @Test
    fun keepNamesAndDestinationRules() {
        val page = Page.start()
        listOf("a", "b").forEach {
            File(PulseMedia.dir(app), it).writeText(it)
            result(page.backup("backupPutMedia", JSONObject().put("name", it).put("file", it).put("id", "p$it")))
        }
        assertEquals("INVALID", code(page.backup("backupRun", run("../x"))))
        result(page.backup("backupRun", run(keep = JSONArray(listOf("a", "../b", ".b")), sweep = true)))
        val elsewhere = File(app.cacheDir, "elsewhere").apply { mkdirs(); File(this, "x").writeText("x") }
        val foreign = JSONObject().put("destination", JSONObject().put("kind", "folder").put("path", elsewhere.path))
        val media = result(page.backup("backupList", foreign)).getJSONArray("media")
        assertEquals(listOf("a"), (0 until media.length()).map { media.getJSONObject(it).getString("name") })
        result(page.backup("backupDeleteAll", foreign))
        assertTrue(File(elsewhere, "x").exists())
        assertEquals(0, result(page.backup("backupList")).getJSONArray("media").length())
    }

    /** Job 15: on schedules once (charging, 24 h), off cancels; the scheduled job backs up once a day. */
    @Test
    fun backupScheduleAndDailyJob() {
        val page = Page.start()
        val jobs = page.activity.getSystemService(JobScheduler::class.java)
        ok(page.call("backupSchedule", JSONObject().put("on", true)))
        val pending = jobs.allPendingJobs.single()
        assertEquals(listOf(TimeUnit.HOURS.toMillis(24), true), listOf(pending.intervalMillis, pending.isRequireCharging))
        ok(page.call("backupSchedule", JSONObject().put("on", true)))
        assertSame(pending, jobs.getPendingJob(pending.id))

        assertEquals(BackupJob::class.java.name, pending.service.className)
        val service = Robolectric.buildService(BackupJob::class.java).create().get()
        val params = JobParameters(null, null, pending.id, null, null, null, 0, false, false, false, null, null, null)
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
        ok(page.call("backupSchedule", JSONObject().put("on", false)))
        assertNull(jobs.getPendingJob(pending.id))
    }

    private fun ok(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), answer.getBoolean("success"))
        return answer.optJSONObject("data") ?: JSONObject()
    }
}
