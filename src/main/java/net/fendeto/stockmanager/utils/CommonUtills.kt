package net.fendeto.stockmanager.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

object CommonUtills {
    /** Makes the toolbar the action bar, with the title and an Up arrow that closes the screen. */
    fun backHomeToolbar(toolbar: Toolbar, title: String, activity: AppCompatActivity) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.title = title
        // The arrow only appears here; closing the screen is handled by the listener below, not by
        // onOptionsItemSelected.
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Set after setSupportActionBar, which installs its own navigation listener.
        toolbar.setNavigationOnClickListener { activity.finish() }
    }
}
