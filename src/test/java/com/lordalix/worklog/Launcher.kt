/*
 * Drives the app under Robolectric from text steps and prints what each step leaves on the screen.
 * play resets the shared state, starts MainActivity and, for each line, runs step and then settle.
 * settle idles the main looper until the app's HTTP work ends, calling launchStarted to push
 * activities started inside the app and to note intents that leave it. play then prints the front
 * window's texts, the new toasts and those notes. The activity stack, the pending file pick, the
 * unknown-sources flag and the toast count are shared by these methods and reset by start.
 */
package com.lordalix.worklog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.lordalix.worklog.stub.StubServer
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The launcher: the README's `./run STEPS_FILE` and the tests' driver. Under Robolectric it starts
 * the stub server (once a JVM), points Api.BASE and Updater.META at it, starts MainActivity and
 * plays steps, one a line (see README). After each step it waits until the app's HTTP calls have
 * answered and the main looper is idle, then prints `== STEP`, the front window's shown texts and
 * the toasts shown since the last step.
 */
object Launcher {
    /**
     * Touched first in play, so the stub server runs and both system properties are set before
     * MainActivity is built; being lazy, it starts only once and every later play reuses it.
     */
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("worklog.api", it.base + "/api"); System.setProperty("worklog.meta", it.base + "/app/version.json")
        }
    }
    /**
     * Thrown for a bad step; play catches it, prints the reason and throws a new one that carries
     * the whole transcript.
     */
    class StepFailed(msg: String) : AssertionError(msg)

    /**
     * Activity controllers in launch order; the last one is the front activity, read through top.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Activity and intent of the last started-for-result request with a non-negative request code;
     * the pick step answers it and clears it.
     */
    private var pick: Pair<Activity, Intent>? = null
    private var unknownSources = false  // the system's "install unknown apps" page is open
    /**
     * How many of the application's shown toasts have been printed already; start sets it to the
     * current count, so toasts from an earlier play are not printed again.
     */
    private var toasts = 0
    private val out = StringBuilder()
    /**
     * Lines about intents that leave the app, printed after a step's toasts and then cleared.
     */
    private val notes = ArrayList<String>()
    private val top get() = stack.last().get()

    /** Plays the steps from a fresh start of MainActivity; returns all it printed. */
    fun play(steps: String): String = play(steps.lineSequence())

    /** Plays each line as it comes (`./run -` hands on standard input's lines), printing after each. */
    fun play(steps: Sequence<String>): String {
        server; out.setLength(0); notes.clear(); start()
        // Each line is trimmed, and blank lines and lines starting with # are skipped.
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            try { step(line) } catch (e: StepFailed) { print("STEP FAILED: $line: ${e.message}"); throw StepFailed(out.toString()) }
            // The header and texts are printed only after settle, so they show the screen once the
            // app's calls have answered.
            settle(); print("== $line"); frontTexts().forEach { print(it) }
            val shown = shadowOf(top.application).shownToasts
            // Toast text is read by reflection from the shadow's text field, starting at the first
            // toast not yet printed.
            while (toasts < shown.size) print("toast: " + ReflectionHelpers.getField<String>(shadowOf(shown[toasts++]), "text"))
            notes.forEach { print(it) }; notes.clear(); System.out.flush()
        }
        return out.toString()
    }

    private fun print(s: String) { println(s); out.append(s).append('\n') }

    private fun start() {
        stack.clear(); pick = null; unknownSources = false; toasts = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).shownToasts.size
        stack += Robolectric.buildActivity(MainActivity::class.java).setup(); settle()
    }

    private fun step(line: String) {
        // For type 2 1.5, cmd is type and arg is 2 1.5; a step with no space, such as back, gets
        // an empty arg.
        val cmd = line.substringBefore(' '); val arg = line.substringAfter(' ', "")
        when (cmd) {
            "tap", "hold" -> {
                // Text boxes are left out so that typed text is never tapped, and matching is by
                // substring, so tap 借支待确认 also finds the line 借支待确认 1 笔.
                val hits = shownViews().filter { it is TextView && it !is EditText && it.text.toString().contains(arg) }
                if (hits.isEmpty()) throw StepFailed("no shown view with text \"$arg\"")
                // Among the matches, the first with a view that takes the click wins; if none has
                // one, the first match is passed on and click fails on it.
                click(hits.firstOrNull { target(it, cmd == "hold") != null } ?: hits[0], cmd == "hold")
            }
            "type" -> {
                // Boxes are counted from 1 in view-tree order; with nothing after the number, as
                // in type 1, the box is emptied.
                val edits = shownViews().filterIsInstance<EditText>(); val n = arg.substringBefore(' ').toInt()
                (edits.getOrNull(n - 1) ?: throw StepFailed("only ${edits.size} text boxes")).setText(arg.substringAfter(' ', ""))
            }
            "back" -> frontDialog()?.onBackPressed() ?: top.onBackPressed()
            "pick" -> {
                val (act, req) = pick ?: throw StepFailed("nothing asked for a file")
                val f = File(arg).absoluteFile; val uri = Uri.fromFile(f)
                // The file URI is made openable through the shadow content resolver before the
                // result is delivered, so the app can read the file when the result arrives.
                shadowOf(act.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(f) }
                pick = null; shadowOf(act).receiveResult(req, Activity.RESULT_OK, Intent().setData(uri))
            }
            "restart", "reopen" -> {
                // Controllers are torn down front to back; runCatching lets the teardown go on if
                // one of them fails.
                stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
                // Only restart clears the app's worklog preferences; reopen keeps them, and both
                // drop the API token.
                if (cmd == "restart") top.getSharedPreferences("worklog", 0).edit().clear().commit()
                Api.token = ""; start()
            }
            "allow", "deny" -> if (unknownSources) {
                // While the install-unknown-apps page is open, allow or deny sets whether the
                // package may request installs instead of answering a permission.
                unknownSources = false; shadowOf(top.packageManager).setCanRequestPackageInstalls(cmd == "allow")
            } else {
                val req = shadowOf(top).lastRequestedPermission ?: throw StepFailed("no permission was asked")
                val perms = req.requestedPermissions
                if (cmd == "allow") shadowOf(top.application).grantPermissions(*perms)
                // Each asked permission gets 0 on allow or -1 on deny; allow also grants the
                // permissions to the application first.
                top.onRequestPermissionsResult(req.requestCode, perms, IntArray(perms.size) { if (cmd == "allow") 0 else -1 })
            }
            "crash" -> Thread { throw RuntimeException("launcher crash step") }.apply { start(); join() }
            "shot" -> shot(arg)
            else -> throw StepFailed("unknown step")
        }
    }

    /**
     * A dialog counts as front only while it is showing, and only when it has no owner activity or
     * belongs to the top one.
     */
    private fun frontDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && (it.ownerActivity == null || it.ownerActivity === top) }
    private fun root(): View = frontDialog()?.window?.decorView ?: top.window.decorView
    private fun all(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
    private fun shownViews() = all(root()).filter { it.isShown }

    fun frontTexts() = shownViews().mapNotNull { v ->
        when {
            // Text boxes print as their hint in brackets followed by their text, as in [手机号]; line
            // breaks inside a TextView become spaces, so each view prints as one line.
            v is EditText -> "[${v.hint ?: ""}] ${v.text}"
            v is TextView && v.text.isNotBlank() -> v.text.toString().replace('\n', ' ')
            else -> null
        }
    }

    /** The view, or its nearest ancestor, that takes the click (a card, a list row). */
    private fun target(v: View, long: Boolean): View? {
        var c: View? = v
        // Walks up from v to the first view that takes the click; for a plain click, a direct
        // child of an AdapterView also counts, because rows get their clicks through the list.
        // Walking past the root gives null.
        while (c != null && !(c.parent is AdapterView<*> && !long) && !(if (long) c.isLongClickable else c.isClickable)) c = c.parent as? View
        return c
    }

    private fun click(v: View, long: Boolean) {
        val c = target(v, long) ?: throw StepFailed("the view takes no ${if (long) "long " else ""}click")
        val p = c.parent
        // A row click goes through performItemClick with the row's position and item id, so the
        // list's item listener runs.
        if (p is AdapterView<*> && !long) { val pos = p.getPositionForView(c); p.performItemClick(c, pos, p.getItemIdAtPosition(pos)) }
        else if (long) c.performLongClick() else c.performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launchStarted() {
        // Finished activities are dropped from the front of the stack, but the first one always
        // stays.
        while (stack.size > 1 && top.isFinishing) stack.removeAt(stack.size - 1).pause().stop().destroy()
        val sa = shadowOf(top)
        // Drains every started-for-result request; one with a negative request code is not kept
        // for pick.
        while (true) { val r = sa.nextStartedActivityForResult ?: break; if (r.requestCode >= 0) pick = top to r.intent }
        while (true) {
            val i = sa.nextStartedActivity ?: break
            val cls = i.component?.takeIf { it.packageName == top.packageName }?.let { top.classLoader.loadClass(it.className) }
            // Only an intent whose component is in the app's own package becomes a new activity on
            // the stack; the intent kept for pick is not noted.
            if (cls != null) stack += Robolectric.buildActivity(cls as Class<Activity>, i).setup()
            else if (pick?.second !== i) notes += "intent: ${i.action} ${i.data ?: ""}"
            // The unknown-apps settings intent marks that page as open, so the next allow or deny
            // is routed to it.
            if (i.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) unknownSources = true
        }
    }

    private fun settle() {
        // Needs three quiet passes in a row, each idling the looper for 20 ms of looper time and
        // sleeping 20 ms, and gives up without failing after 15 seconds of wall time.
        val end = System.currentTimeMillis() + 15000; var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); launchStarted()
            // busy: an HTTP call of the app under way, or CameraX at work on its own threads
            val busy = Thread.getAllStackTraces().any { (t, st) -> st.any { it.className.startsWith("com.lordalix.worklog.Api") || it.className.startsWith("com.lordalix.worklog.Updater") }
                || t.state == Thread.State.RUNNABLE && st.any { it.className.startsWith("androidx.camera") } }
            // Any busy pass or pending looper work sets the count back to 0, so a call that
            // answers after two quiet passes starts the count again.
            quiet = if (busy || !shadowOf(Looper.getMainLooper()).isIdle) 0 else quiet + 1
            Thread.sleep(20)
        }
    }

    private fun shot(name: String) {
        val v = root(); val dm = top.resources.displayMetrics
        // A root that is not laid out yet is measured at exactly the screen width and at most the
        // screen height, then laid out at that size.
        if (v.width == 0) { v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST)); v.layout(0, 0, v.measuredWidth, v.measuredHeight) }
        // The bitmap is at least 1 by 1 pixel, so a view with no size still yields a PNG in out.
        val bmp = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888); v.draw(Canvas(bmp))
        File("out").mkdirs(); File("out/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
