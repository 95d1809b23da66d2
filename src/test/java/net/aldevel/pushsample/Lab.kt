/*
 * Base of the Robolectric tests. Each test instance starts its own PushStub and ManagementStub,
 * drives MainActivity and PushService as a user and the host would, and waits by polling, because
 * the app works on its own threads. Commands reach the runtime through run, and their results are
 * read back from diagnostics.json after an export.
 */
package net.aldevel.pushsample

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.ManagementStub
import stubs.PushStub

/** The app under Robolectric beside the stand-in servers, driven through its own screen and commands. */
@RunWith(RobolectricTestRunner::class)
abstract class Lab {
    /**
     * Port 0 lets the system choose a free port, and JUnit creates a new instance for each test,
     * so tests never share a server.
     */
    val push = PushStub(0).apply { start() }
    val management = ManagementStub(push, 0).apply { start() }
    val app get() = RuntimeEnvironment.getApplication() as PushApp
    val rt get() = app.runtime

    @After
    fun shutdown() {
        run("stop")
        push.shutdown()
        management.shutdown()
    }

    fun run(command: String, extras: Map<String, String> = emptyMap()) {
        val done = CountDownLatch(1)
        rt.command(command, extras) { done.countDown() }
        // The command must report back within 10 s, or the test fails.
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    /** diagnostics.json as the last command's export wrote it. */
    fun diagnostics() = JSONObject(File(app.filesDir, "diagnostics.json").readText())

    fun await(check: () -> Boolean) {
        // 200 rounds of 50 ms give about 10 s. Each round first runs the main looper's queued
        // work, so UI updates the app posted become visible.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /** Opens the screen once the refreshes that it queues on opening have shown, so none of them overwrites a later status. */
    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        run("export")
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun MainActivity.views(root: View = findViewById(android.R.id.content)): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun MainActivity.fields() = views().filterIsInstance<EditText>()

    fun MainActivity.click(label: String) = views().filterIsInstance<Button>().single { it.text == label }.performClick()

    fun MainActivity.status() = views().filterIsInstance<TextView>().last().text.toString()

    /** Registers through the screen with a fresh enrollment code of the management stand-in. */
    fun MainActivity.register(): ReceiverConfig {
        fields()[0].setText(management.origin)
        fields()[1].setText(management.enroll())
        click("장치 등록")
        await { rt.config() != null && fields()[1].text.isEmpty() }
        return rt.config()!!
    }

    /** Presses "수신 시작" and does the host's part of starting PushService, until catch-up is done. */
    fun MainActivity.start() {
        click("수신 시작")
        await { shadowOf(app).peekNextStartedService() != null }
        // Robolectric records a started service without running it, so the test builds PushService
        // from the recorded intent and calls onStartCommand itself.
        Robolectric.buildService(PushService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Catch-up alone is not enough: the topic must also have one reader on PushStub.
        await { rt.catchupState == "done" && push.readers(rt.config()!!.topic) == 1 }
    }

    fun envelope(id: String, title: String = "제목 $id") = Envelope(1, id, "app", "device", "sender", "test", title, "본문 $id", "2026-12-15T00:00:00Z")

    fun publish(envelope: Envelope) = publish(envelope.json().toString())

    /**
     * Returns the id PushStub gave the message, which the app keeps as the receipt's api id.
     */
    fun publish(text: String) = push.publish(rt.config()!!.topic, text).getString("id")
}
