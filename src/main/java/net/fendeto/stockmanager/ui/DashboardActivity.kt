/*
 * Hosts the bottom navigation and binds both it and the action bar to the controller of
 * nav_host_fragment. The three destinations listed in the AppBarConfiguration count as top level,
 * so the action bar shows no Up arrow on them.
 */
package net.fendeto.stockmanager.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.fendeto.stockmanager.R

class DashboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // The controller can only be found after setContentView has inflated the host fragment.
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications
            )
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        // Selecting a tab navigates to the destination with the same id, and the selected tab
        // follows navigation changes.
        navView.setupWithNavController(navController)
    }
}
