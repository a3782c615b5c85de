package net.fendeto.stockmanager

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import net.fendeto.stockmanager.backend.StandInBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start, not a test: does the host's part. Starts the stand-in backend on a free loopback
 * port, points stockmanager.base_url at it, launches the launcher activity as the launcher would
 * and prints the screen. Run alone: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        // Port 0 lets the backend take any free port. port() returns the port actually bound, so
        // the configured URL and the printed URL both match it.
        val backend = StandInBackend(0)
        System.setProperty("stockmanager.base_url", "http://127.0.0.1:${backend.port()}/")
        val app = RuntimeEnvironment.getApplication()
        // The activity comes from the manifest's launcher entry rather than a named class, so a
        // changed launcher is still found. The !! fails at once if no launcher is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("Backend: http://127.0.0.1:${backend.port()}/")
        println("Screen: ${activity.javaClass.simpleName}")
        show(activity.window.decorView)
        backend.stop()
    }

    private fun show(view: View) {
        // A hidden view returns before the recursion below, so its whole subtree is left out.
        if (view.visibility != View.VISIBLE) return
        // A view without an assigned id (0 or negative) prints an empty id instead of failing in
        // getResourceEntryName.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        // TextInputLayout is a ViewGroup, not a TextView, so it needs its own branch to print its
        // hint. TextViews with neither text nor hint are skipped.
        when (view) {
            is TextInputLayout -> println("  ${view.javaClass.simpleName} $id hint=\"${view.hint}\"")
            is TextView -> if (view.text.isNotEmpty() || view.hint != null) println("  ${view.javaClass.simpleName} $id text=\"${view.text}\" hint=\"${view.hint ?: ""}\"")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
