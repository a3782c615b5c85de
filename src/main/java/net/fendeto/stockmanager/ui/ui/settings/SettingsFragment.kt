/*
 * Builds the settings screen, where each row starts one action: emailing support, logging out,
 * picking a reminder time, opening PIN reset, rating the app in the store, or opening the premium
 * screen. onCreateView inflates the layout, finds each row by id and sets its click listener,
 * either to one of the helper methods below or to a direct activity launch. The reminder path
 * passes a zero-padded "HH:mm" string to NotificationHandler only if the picked time is not
 * earlier than now. Logout clears the stored preferences before sending the user to the login
 * screen.
 */
package net.fendeto.stockmanager.ui.ui.settings

import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.Calendar
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.ui.LoginActivity
import net.fendeto.stockmanager.ui.ResetPinActivity
import net.fendeto.stockmanager.ui.ui.PremiumActivity
import net.fendeto.stockmanager.utils.NotificationHandler
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills

class SettingsFragment: Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.fragment_settings, container, false)

        val contactUs: RelativeLayout = root.findViewById(R.id.rvContactUs)
        val logout: RelativeLayout = root.findViewById(R.id.rvLogout)
        val rate: RelativeLayout = root.findViewById(R.id.rvRate)
        val premium: RelativeLayout = root.findViewById(R.id.rvPremium)
        val notification: RelativeLayout = root.findViewById(R.id.rvNotification)
        val password: RelativeLayout = root.findViewById(R.id.rvPassword)

        contactUs.setOnClickListener { contactUs() }

        logout.setOnClickListener { showLogout() }

        notification.setOnClickListener { showTimePicker()}

        password.setOnClickListener { startActivity(Intent(activity, ResetPinActivity::class.java)) }

        rate.setOnClickListener{ rateUs()}


        premium.setOnClickListener { startActivity(Intent(requireContext(), PremiumActivity::class.java)) }

        return root
    }


    /**
     * Opens the store listing through the market scheme first, and falls back to the web listing
     * when no app handles that scheme. NO_HISTORY keeps the store page out of the back stack, and
     * NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
     */
    fun rateUs(){
        val uri = Uri.parse("market://details?id=" + requireActivity().packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW,uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // no store app installed, fall back to the web page
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().packageName)))
        }
    }

    fun showTimePicker(){
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val min = calendar.get(Calendar.MINUTE)
        // The picker opens at the current hour and minute in 24-hour mode, because the last
        // argument is true.
        val timePicker = TimePickerDialog(requireContext(), {
                view,hour,min->
            val selectedTime = Calendar.getInstance()
            val now = Calendar.getInstance()
            selectedTime[Calendar.HOUR_OF_DAY] = hour
            selectedTime[Calendar.MINUTE] = min
            // selectedTime keeps today's date, so an earlier time is rejected rather than moved to
            // tomorrow. For example, at 14:30, picking 09:00 shows the toast, while picking 18:15
            // schedules "18:15".
            if(selectedTime.timeInMillis >= now.timeInMillis) {
                // Both parts are padded to two digits, so hour 7 and minute 5 become "07:05".
                val selected = String.format("%02d:%02d", hour, min)
                NotificationHandler.schedulerReminder(selected)
            }else{
                ToastUtills.showInfoToast(requireContext(), "Invalid Time")
            }
        }, hour, min, true)
        timePicker.setTitle("Select Time")
        timePicker.show()

    }

    fun showLogout(){
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage("Logout ?")
        builder.setCancelable(true)
        // The preferences are cleared before the login screen starts, and the host activity is
        // finished so that Back cannot return to the logged-in screens.
        builder.setPositiveButton("Yes") { _, _ ->
            PrefManager.clearPrefs()
            startActivity(Intent(activity, LoginActivity::class.java))
            requireActivity().finish()
        }
        builder.setNegativeButton("No") { dialog, _ ->
            dialog.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }
    /**
     * ACTION_SENDTO with a mailto: URI limits the handlers to email apps. The resolveActivity
     * check shows a toast instead of letting startActivity throw when no such app exists.
     */
    private fun contactUs() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        val emails = arrayOf("support@mail.example")
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL,  emails)
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<i><font color='your color'>"+ "Stock Inventory Manager" + "</font></i>"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Stock Inventory Manager")
        val packageManager: PackageManager = requireActivity().packageManager
        if (emailIntent.resolveActivity(packageManager) != null) {
            startActivity(emailIntent)
        }else{
            ToastUtills.showInfoToast(activity, "Email App not Installed")
        }
    }
}
