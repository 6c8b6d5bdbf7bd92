/*
 * Runs a preference screen where the user switches two privacy checkboxes and can ask for privacy
 * data to be erased, and logs each choice as a GDPR usage event. onCreate loads the preferences,
 * then setupPreferences reads PrivacyPolicyHelper state into the checkboxes and gives each
 * preference its own click listener, and setupToolbar puts a toolbar above the list. Turning an
 * option on takes effect at once. Turning it off needs a confirmation dialog, whose positive
 * listener holds its click listener so it can reach the same activity and checkboxes. The
 * advertisement checkbox depends on the statistics one: while consent is not accepted it is shown
 * checked and disabled.
 */
package com.garsalia.components.info

import android.content.DialogInterface
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceScreen
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.garsalia.components.info.ui.DialogShowHelper
import com.garsalia.components.info.ui.PrivacyDetailBuilder
import com.garsalia.components.info.util.CompactActivity

class PrivacyPersonalizedActivity : CompactActivity() {

    /**
     * Handles clicks on the statistics checkbox and also drives the advertisement checkbox, which
     * may be null when the screen lacks it, so every use of it is null-guarded.
     */
    private class SendStatisticsClickListener(
        private val activity: PrivacyPersonalizedActivity,
        private val statisticsPreference: CheckBoxPreference,
        private val advertisementPreference: CheckBoxPreference?
    ) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // The helper's consent state decides the branch, not the checkbox's own state, so the
            // result stays right even though the checkbox toggles itself on click.
            if (!PrivacyPolicyHelper.getInstance(activity).isConsentAccepted()) {
                statisticsPreference.isChecked = true
                // Turning consent on also re-enables the advertisement option and leaves it
                // checked, so personalised ads start out allowed.
                advertisementPreference?.let {
                    it.isChecked = true
                    it.isEnabled = true
                }
                activity.recordGdprChoice("option_send_usage_statistics", "true")
                // Both calls run, setConsent before updateConsent, and the choice is logged before
                // the helper changes.
                PrivacyPolicyHelper.getInstance(activity).setConsent(true)
                PrivacyPolicyHelper.getInstance(activity).updateConsent(true)
            } else {
                // Stays checked until the user confirms disabling in the dialog
                statisticsPreference.isChecked = true
                val builder = PrivacyDetailBuilder(
                    activity,
                    "SEND_USAGE_STATISTICS"
                )
                builder.setMessage(activity.getString(R.string.hint_privacy_confirm_disable_userdata_collect_msg))
                val positiveLabel = activity.getString(R.string.hint_privacy_dialog_positive_text)
                val negativeLabel = activity.getString(R.string.hint_privacy_dialog_negative_text)
                builder.setPositiveButton(
                    positiveLabel,
                    SendStatisticsDisableConfirmListener(this)
                )
                builder.setNegativeButton(
                    negativeLabel,
                    SendStatisticsDisableCancelListener()
                )
                DialogShowHelper.showDialog(activity, builder)
            }
            // Returning false lets the preference keep its default click handling; the checked
            // state set above is what the user sees.
            return false
        }

        private class SendStatisticsDisableConfirmListener(
            private val clickListener: SendStatisticsClickListener
        ) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                // Only this confirm path unchecks statistics. The advertisement box goes back to
                // checked and disabled, the same state setupPreferences shows when consent is not
                // accepted.
                clickListener.statisticsPreference.isChecked = false
                clickListener.advertisementPreference?.let {
                    it.isChecked = true
                    it.isEnabled = false
                }
                clickListener.activity.recordGdprChoice("option_send_usage_statistics", "false")
                PrivacyPolicyHelper.getInstance(clickListener.activity).setConsent(false)
                PrivacyPolicyHelper.getInstance(clickListener.activity).updateConsent(false)
            }
        }

        private class SendStatisticsDisableCancelListener : DialogInterface.OnClickListener {

            /**
             * Does nothing, so the checkbox keeps the checked state forced before the dialog
             * opened and no consent change is made.
             */
            override fun onClick(dialog: DialogInterface, which: Int) {
            }
        }
    }

    private class AdvertisementClickListener(
        private val activity: PrivacyPersonalizedActivity,
        private val advertisementPreference: CheckBoxPreference
    ) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // Unlike the statistics path, enabling here calls only updateConsent and never
            // setConsent, so the statistics consent flag is untouched.
            if (!PrivacyPolicyHelper.getInstance(activity).isPersonalizedAllowed()) {
                advertisementPreference.isChecked = true
                PrivacyPolicyHelper.getInstance(activity).updateConsent(true)
                activity.recordGdprChoice("option_subscribe_personalized_advertisement", "true")
            } else {
                // Stays checked until the user confirms disabling in the dialog
                advertisementPreference.isChecked = true
                val builder = PrivacyDetailBuilder(
                    activity,
                    "SUBSCRIBE_ADVERTISEMENT"
                )
                builder.setMessage(activity.getString(R.string.hint_privacy_confirm_disable_subscribe_advertisement_msg))
                val positiveLabel = activity.getString(R.string.hint_privacy_dialog_positive_text)
                val negativeLabel = activity.getString(R.string.hint_privacy_dialog_negative_text)
                builder.setPositiveButton(
                    positiveLabel,
                    AdvertisementDisableConfirmListener(this)
                )
                builder.setNegativeButton(
                    negativeLabel,
                    AdvertisementDisableCancelListener()
                )
                DialogShowHelper.showDialog(activity, builder)
            }
            return false
        }

        private class AdvertisementDisableConfirmListener(
            private val clickListener: AdvertisementClickListener
        ) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                // Disabling personalised ads leaves the statistics consent alone and just sends
                // updateConsent(false).
                clickListener.advertisementPreference.isChecked = false
                clickListener.activity.recordGdprChoice("option_subscribe_personalized_advertisement", "false")
                PrivacyPolicyHelper.getInstance(clickListener.activity).updateConsent(false)
            }
        }

        private class AdvertisementDisableCancelListener : DialogInterface.OnClickListener {

            /**
             * Cancelling leaves the box checked, as it was forced in onPreferenceClick.
             */
            override fun onClick(dialog: DialogInterface, which: Int) {
            }
        }
    }

    /**
     * privacyData is the helper's assist name, filled into the dialog text; it can be null or
     * empty.
     */
    private class ErasePrivacyDataClickListener(
        private val activity: PrivacyPersonalizedActivity,
        private val privacyData: String?
    ) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // The click is logged as "clicked" before the dialog shows, and a second event
            // "confirm" is logged only if the user presses OK.
            activity.recordGdprChoice("option_erase_privacy_data", "clicked")
            val builder = PrivacyDetailBuilder(
                activity,
                "SOURCE_ERASE_PRIVACY_DATA"
            )
            val okLabel = activity.getString(R.string.hint_privacy_dialog_ok_text)
            val messageTemplate = activity.getString(R.string.optpage_erase_privacy_data_summary)
            // The template's placeholder takes privacyData; for example a template "Erase %s?"
            // with "Foo" gives "Erase Foo?".
            val message = String.format(messageTemplate, privacyData)
            builder.setMessage(message)
            builder.setPositiveButton(
                okLabel,
                ErasePrivacyDataConfirmListener(this)
            )
            DialogShowHelper.showDialog(activity, builder)
            return false
        }

        private class ErasePrivacyDataConfirmListener(
            private val clickListener: ErasePrivacyDataClickListener
        ) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                // Pressing OK only records the confirmation event; no other action runs in this
                // listener.
                clickListener.activity.recordGdprChoice("option_erase_privacy_data", "confirm")
            }
        }
    }

    private class ToolbarNavigationListener(
        private val activity: PrivacyPersonalizedActivity
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            activity.finish()
        }
    }

    /**
     * The order matters: the preferences must be loaded before setupPreferences can find them, and
     * the list view must exist before setupToolbar walks its parents.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        addPreferencesFromResource(R.layout.privacy_improve_layout)
        setupPreferences()
        setupToolbar()
        recordGdprChoice("ACTIVITY_IMPROVE", "open")
    }

    private fun setupToolbar() {
        val title = getString(R.string.optpage_help_improve)
        // The list sits three levels below the root LinearLayout, where the toolbar goes on top
        @Suppress("DEPRECATION")
        val list = listView.parent.parent.parent
        // The cast throws ClassCastException if the layout nesting changes and that ancestor is
        // not a LinearLayout.
        val container = list as LinearLayout
        // This guard stops a second toolbar from being added if the method runs again on the same
        // view tree.
        if (container.findViewById<View>(R.id.toolbar) != null) {
            return
        }
        val toolbar = LayoutInflater.from(this)
            .inflate(R.layout.privacy_toolbar, container, false) as Toolbar
        // Index 0 puts the toolbar above the preference list in the vertical container.
        container.addView(toolbar, 0)
        toolbar.setTitle(title)
        toolbar.setNavigationOnClickListener(ToolbarNavigationListener(this))
    }

    private fun setupPreferences() {
        @Suppress("DEPRECATION")
        val router = findPreference("privacy_preference_settings_layout") as PreferenceScreen?
        val statisticsPreference = findPreference("option_send_dp_statistics") as CheckBoxPreference?
        val advertisementPreference = findPreference("option_subscribe_personalized_advertisement") as CheckBoxPreference?
        val erasePreference = findPreference("option_erase_privacy_data")
        statisticsPreference?.let {
            // The checkbox shows the helper's consent state, not any stored preference value.
            it.isChecked = PrivacyPolicyHelper.getInstance(this).isConsentAccepted()
            it.onPreferenceClickListener = SendStatisticsClickListener(this, it, advertisementPreference)
        }
        advertisementPreference?.let {
            // With consent the box is active and shows the personalised-ads setting; without it
            // the box is locked as checked.
            if (PrivacyPolicyHelper.getInstance(this).isConsentAccepted()) {
                it.isEnabled = true
                it.isChecked = PrivacyPolicyHelper.getInstance(this).isPersonalizedAllowed()
            } else {
                it.isEnabled = false
                it.isChecked = true
            }
            it.onPreferenceClickListener = AdvertisementClickListener(this, it)
        }
        val privacyData = PrivacyPolicyHelper.getInstance(this).getAssistName()
        erasePreference?.let {
            // The erase entry is hidden only when the name is empty and the screen is found; its
            // listener is still attached in every case.
            if (router != null && TextUtils.isEmpty(privacyData)) {
                router.removePreference(it)
            }
            it.onPreferenceClickListener = ErasePrivacyDataClickListener(this, privacyData)
        }
    }

    private fun recordGdprChoice(preferenceKey: String, choice: String) {
        // For example key "option_erase_privacy_data" with choice "confirm" records event
        // "/GDPR_DATA/SETTINGS/option_erase_privacy_data" under category "usage_gdpr" with value
        // "confirm".
        val event = "/GDPR_DATA/SETTINGS/$preferenceKey"
        PrivacyPolicyHelper.getInstance(this).recordEvent("usage_gdpr", event, choice)
    }
}
