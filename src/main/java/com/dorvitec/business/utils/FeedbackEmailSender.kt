/*
 * Sends a feedback email prefilled with device and build diagnostics through an installed mail
 * app. Construction queries apps that handle mailto links and builds a bottom-sheet grid of them.
 * showChooser then mails directly when exactly one app exists, shows the sheet when there are
 * several, or toasts an error when there are none. Both the direct path and a tap in the grid end
 * in sendEmail, which aims an ACTION_SEND intent at the chosen package. setAdditionalInfo must run
 * before showChooser for its text to be included. subject and versionName are kept in fields, so
 * values settled on the first send carry over to later sends.
 */
package com.dorvitec.business.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorvitec.business.R
import com.dorvitec.business.wwkk
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

class FeedbackEmailSender(
        private val context: Context,
        private val email: String) {

    /**
     * Filled in buildChooser from the constructor and handed to the adapter as the same list, so
     * grid positions index straight into it.
     */
    private lateinit var applicationInfos: MutableList<ApplicationInfo>
    private var additionalInfo: String? = null
    private var versionName: String? = null
    /**
     * Starts as defaultSubject and is replaced at most once with the app label in front. For
     * example, a label "Notes" gives "Notes Feedback", and the equality check in sendEmail stops a
     * second prefix.
     */
    private var subject = defaultSubject
    private var chooserDialog: BottomSheetDialog? = null

    init {
        buildChooser()
    }

    @SuppressLint("InflateParams")
    private fun buildChooser() {
        // A SENDTO query with a bare mailto: URI limits the list to apps that handle email links.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        val intentApps = context.packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY)

        applicationInfos = arrayListOf()
        intentApps.forEach {
            applicationInfos.add(it.activityInfo.applicationInfo)
        }

        // Inflated without a parent because the dialog supplies its own container, which is why
        // the InflateParams lint warning is suppressed.
        val view = LayoutInflater.from(context).inflate(R.layout.email_chooser_layout, null, false) as LinearLayout
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Four app icons per grid row.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        recyclerView.adapter = EmailChooserAdapter(context, applicationInfos)

        val dialog = BottomSheetDialog(context)
        dialog.setContentView(view)
        chooserDialog = dialog
    }

    fun setAdditionalInfo(additionalInfo: String) {
        this.additionalInfo = additionalInfo
    }

    /**
     * Builds the body from this app's own package info (context.packageName), not from the target
     * package. Lookup failures are only logged: the mail still goes out, with the default subject
     * and without install times.
     */
    private fun sendEmail(context: Context, packageName: String, email: String) {
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                // Only the first non-empty versionName is kept.
                if (TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(packageInfo.versionName)) {
                    versionName = packageInfo.versionName
                }
                if (defaultSubject == subject) {
                    // Looking up labelRes can throw Resources.NotFoundException, which is caught
                    // below and leaves the subject unchanged.
                    val appNameStr = context.getString(packageInfo.applicationInfo.labelRes)
                    if (!TextUtils.isEmpty(appNameStr)) {
                        subject = String.format("%s %s", appNameStr, defaultSubject)
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        // SUPPORTED_ABIS exists from Lollipop. Older devices report the CPU_ABI and CPU_ABI2 pair
        // instead.
        val supportedABIs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Arrays.toString(Build.SUPPORTED_ABIS)
        } else {
            ("" + Build.CPU_ABI + ", " + Build.CPU_ABI2)
        }

        val addInfoBuilder = StringBuilder()

        addInfoBuilder.append("applicationId: ")
                .append(wwkk.instance.context.packageName).append("\n")

        // The appId is written without a label, unlike the other lines.
        addInfoBuilder.append(wwkk.instance.appId).append("\n")
        addInfoBuilder.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n")
        addInfoBuilder.append("Model: ").append(Build.MODEL).append("\n")
        addInfoBuilder.append("Release: ").append(Build.VERSION.RELEASE).append("\n")
        addInfoBuilder.append("CPU_ABI: ").append(supportedABIs).append("\n")
        addInfoBuilder.append("Channel: ").append(wwkk.instance.channelConfig.channel).append("\n")
        // Joins versionName and build number with a dot; for example "2.3" and 45 give "Version:
        // 2.3.45". A null versionName is appended as the text "null".
        addInfoBuilder.append("Version: ")
                .append(versionName).append(".")
                .append(wwkk.instance.buildInfo.buildNumber).append("\n")

        // Times use a fixed pattern with an English locale and the default time zone, and are
        // shown only when package info was found.
        if (packageInfo != null) {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
            addInfoBuilder.append("firstInstallTime: ")
                    .append(sdf.format(Date(packageInfo.firstInstallTime))).append("\n")
            addInfoBuilder.append("lastUpdateTime: ")
                    .append(sdf.format(Date(packageInfo.lastUpdateTime))).append("\n")
        }

        if (!TextUtils.isEmpty(additionalInfo)) {
            addInfoBuilder.append(additionalInfo).append("\n")
        }

        // The address goes both into the mailto data and into EXTRA_EMAIL.
        val intent = Intent(Intent.ACTION_SEND, Uri.parse("mailto:$email"))

        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, addInfoBuilder.toString())
        /**
         * Intent.FLAG_ACTIVITY_NEW_TASK: To start an Activity from outside of an Activity context,
         * the Intent must include the [FLAG_ACTIVITY_NEW_TASK].
         */
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Pinning the package sends the intent straight to the chosen app, with no system chooser.
        intent.setPackage(packageName)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // The error toast ends with the address, so the user can still write to it by hand.
            Toast.makeText(context, "${context.getString(R.string.feedback_error)} $email", Toast.LENGTH_LONG).show()
        }
    }

    fun showChooser() {
        // No handler means an error toast. One handler skips the sheet entirely.
        if (applicationInfos.size == 0) {
            Toast.makeText(context, "${context.getString(R.string.feedback_error)} $email", Toast.LENGTH_LONG).show()
        } else if (applicationInfos.size == 1) {
            val packageName = applicationInfos[0].packageName
            sendEmail(context, packageName, email)
        } else {
            // If the sheet cannot be shown, the first listed app is used instead.
            try {
                chooserDialog?.show()
            } catch (e: Exception) {
                e.printStackTrace()
                val packageName = applicationInfos[0].packageName
                sendEmail(context, packageName, email)
            }
        }
    }

    /**
     * An inner class, so item taps can call sendEmail and dismiss the outer chooserDialog.
     */
    private inner class EmailChooserAdapter(
            private val context: Context,
            private val applicationInfos: List<ApplicationInfo>) :
            RecyclerView.Adapter<AppViewHolder>() {

        private val packageManager = context.packageManager

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_email_layout, parent, false)
            return AppViewHolder(view)
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            holder.iconView.setImageDrawable(applicationInfos[position].loadIcon(packageManager))
            holder.nameView.text = applicationInfos[position].loadLabel(packageManager)

            holder.rootView.setOnClickListener {
                // Reads adapterPosition at click time rather than the bound position, so the app
                // matches the holder's current place.
                val packageName = applicationInfos[holder.adapterPosition].packageName
                sendEmail(context, packageName, email)
                chooserDialog?.dismiss()
            }
        }

        override fun getItemCount(): Int {
            return applicationInfos.size
        }
    }

    private class AppViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val iconView: ImageView = itemView.findViewById(R.id.icon)
        val nameView: TextView = itemView.findViewById(R.id.appName)
    }

    companion object {
        private const val defaultSubject = "Feedback"
    }
}
