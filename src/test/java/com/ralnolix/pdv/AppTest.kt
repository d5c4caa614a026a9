package com.ralnolix.pdv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralnolix.pdv.auth.SessionManager
import com.ralnolix.pdv.data.AppDatabase
import com.ralnolix.pdv.data.SeedData
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Shared helpers: start activities, wait for Room's background work, read what a screen shows.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context: android.app.Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, so each access calls AppDatabase.get again.
     */
    val db: AppDatabase get() = AppDatabase.get(context)

    // Animations and Material's snackbar queue are static and run on the main looper's clock, which
    // only moves when told: waiting moves it, and each test lets its last snackbar time out and
    // leave, or the next one waits behind it for an animation that never runs.
    @After
    fun closeDatabase() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Closing runs after the looper has settled, so no queued main-thread work reaches a
        // closed database.
        AppDatabase.closeInstance()
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    // Seeds users and products and signs in as the seeded user of that name.
    fun signIn(username: String) = runBlocking {
        SeedData.ensure(db)
        // !! fails the test at once if seeding did not create that user.
        val user = db.userDao().findByUsername(username)!!
        SessionManager(context).save(user.id, user.username, user.role)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The test's own setup of an ACTIVE licence, valid for a day.
    fun activeLicence() = context.getSharedPreferences("license_store", 0).edit()
        .putString("status", "ACTIVE").putLong("expires_at", System.currentTimeMillis() + 86_400_000).commit()

    fun waitUntil(condition: () -> Boolean) = waitUntil({ "timed out" }, condition)

    fun waitUntil(failure: () -> String, condition: () -> Boolean) {
        // The ten-second deadline is wall time, because Room works on background threads that the
        // looper clock does not drive.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Each turn advances the main looper by 10 ms and then sleeps 10 ms so background work
            // can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Checked before the deadline, so a condition that is already true passes even after a
            // slow idle.
            if (condition()) return
            // check throws IllegalStateException carrying the failure message.
            check(System.currentTimeMillis() < end, failure)
            Thread.sleep(10)
        }
    }

    // Text of every shown TextView (buttons, inputs and snackbars too), one per line.
    fun screenText(root: View): String = when {
        // Hidden subtrees are skipped, so GONE or INVISIBLE text never matches.
        root.visibility != View.VISIBLE -> ""
        root is ViewGroup -> (0 until root.childCount).joinToString("") { screenText(root.getChildAt(it)) }
        // Buttons and EditTexts extend TextView, so their text counts. Empty text adds no line.
        root is TextView && root.text.isNotEmpty() -> "${root.text}\n"
        else -> ""
    }

    fun screenText(activity: Activity) = screenText(activity.window.decorView)

    /**
     * On timeout, the message lists everything that was on screen.
     */
    fun waitForText(activity: Activity, text: String) = waitUntil({ "no \"$text\" in:\n" + screenText(activity) }) { text in screenText(activity) }

    // Waits for the activity to start another one and returns that intent.
    fun nextStarted(activity: Activity): Intent {
        // The peek waits without consuming. The call below then consumes that intent.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

    // The list laid out, so that its items are views.
    fun Activity.list(id: Int): RecyclerView = findViewById<RecyclerView>(id).apply {
        // An exact 1000 x 9000 px pass lets RecyclerView create holders with no real window. Rows
        // beyond that height stay unbound.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 9000)
    }

    fun Activity.clickItem(listId: Int, position: Int, buttonId: Int) =
        list(listId).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(buttonId).performClick()

    /**
     * Depth-first, so inputs come in layout order. submitDialog relies on this order.
     */
    fun inputs(root: View): List<EditText> = when (root) {
        is EditText -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { inputs(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The cast throws if the latest dialog is not an androidx AlertDialog.
     */
    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // Fills the latest dialog's inputs in order and taps its positive button.
    fun submitDialog(vararg values: String): AlertDialog {
        // Idle first, so the dialog opened by the last click exists.
        idle()
        val dialog = latestDialog()
        // zip stops at the shorter list. Extra values are ignored and extra inputs keep their
        // text.
        inputs(dialog.window!!.decorView).zip(values).forEach { (input, value) -> input.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }
}
