/*
 * Runs an on-device diagnostics screen that lists one line per DebugItem, showing app, build,
 * server, token, push-token and signing-certificate values. onCreate first checks that the
 * signing-certificate SHA1 of a target package matches a fixed fingerprint, and closes the screen
 * if it does not. Taps run an item's clickAction and long presses copy its value. Server, token
 * and test-server changes, Activator token callbacks and pull-to-refresh all post REFRESH_MESSAGE
 * to one static main-thread handler, which rebuilds the adapter from displayItems. That handler is
 * set in initHandler and cleared in onDestroy, so refresh requests do nothing outside that window.
 */
package com.dorvitec.business.func.debug

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputType
import android.text.TextUtils
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cloud.sdk.activate.CloudActivator
import com.gardavio.android.armada.sdk.ArmadaManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.dorvitec.business.R
import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.analytics.PushTokenProvider
import com.dorvitec.business.func.firebase.push.NotificationHelper
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.locating.RegionStorage
import com.dorvitec.business.utils.FeedbackEmailSender
import com.dorvitec.business.utils.ApiServer
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import io.reactivex.disposables.CompositeDisposable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlin.concurrent.thread

class WKBLocalActivity : AppCompatActivity() {

    companion object {
        /**
         * Static and shared by every instance: a second instance's initHandler replaces it, and
         * any instance's onDestroy sets it to null. Code that can only reach a Context, such as
         * DebugItem and TokenListener, triggers refreshes through it.
         */
        private var handler: Handler? = null
        private const val REFRESH_MESSAGE: Int = 100

        /**
         * Called by the delayed runnable from onRefreshRequested. It queues a list rebuild and
         * then hides the pull-to-refresh spinner.
         */
        private fun stopRefreshing(wkbLocalActivity: WKBLocalActivity) {
            sendRefreshMessage()
            wkbLocalActivity.swipeRefreshLayout.isRefreshing = false
        }

        /**
         * Returns true, which consumes the long press so the list view does not also deliver a
         * normal click for it.
         */
        private fun onItemLongClick(
            wkbLocalActivity: WKBLocalActivity,
            adapterView: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ): Boolean {
            // Finds the item by list position, which works only because displayItems adds entries
            // in DebugItem.values() order.
            DebugItem.values()[position].longClickAction(wkbLocalActivity)
            return true
        }

        /**
         * Uses the same position-to-enum mapping as onItemClick. Items that keep the default
         * clickAction do nothing on a tap.
         */
        private fun onItemClick(
            wkbLocalActivity: WKBLocalActivity,
            adapterView: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ) {
            DebugItem.values()[position].clickAction(wkbLocalActivity)
        }

        /**
         * Completion callback for the push-token request in onCreate. A failed task is ignored. A
         * successful one stores the token under NotificationHelper.tokenKey and asks for a refresh
         * so the screen can show it.
         */
        private fun handleFcmToken(task: Task<String>) {
            if (!task.isSuccessful) {
                return
            }
            SettingsStore.getInstance().setString(NotificationHelper.tokenKey, task.result)
            sendRefreshMessage()
        }

        /**
         * Returns the SHA1 of the package's first signing certificate as colon-separated uppercase
         * hex pairs, or null if any step throws, for example when the package is not installed.
         */
        private fun getSha1Fingerprint(
            context: Context,
            packageName: String,
        ): String? {
            try {
                val packageInfo = context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )
                val signatures = packageInfo.signatures
                val messageDigest = MessageDigest.getInstance("SHA1")
                // Only the first certificate in the signatures array is hashed.
                val digest = messageDigest.digest(signatures[0].toByteArray())
                val stringBuilder = StringBuilder()
                var i = 0
                for (b in digest) {
                    // Masking with 255 maps a signed byte to 0..255 before formatting. For
                    // example, byte -1 becomes 255, which gives "FF", and byte 10 gives "A", which
                    // the next step pads to "0A".
                    val hexString = Integer.toHexString(b.toInt() and 255).uppercase(Locale.US)
                    if (hexString.length == 1) {
                        stringBuilder.append("0")
                    }
                    stringBuilder.append(hexString)
                    i++
                    if (i != digest.size) {
                        stringBuilder.append(":")
                    }
                }
                return stringBuilder.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Reads the field into a local once, so the null check and the send use the same handler.
         * If onDestroy has already cleared it, the request is dropped.
         */
        private fun sendRefreshMessage() {
            val refreshHandler = handler
            if (refreshHandler != null) {
                refreshHandler.sendEmptyMessage(REFRESH_MESSAGE)
            }
        }

        /**
         * Schedules the app's launch intent for 200 ms from now, then ends the process. Because
         * System.exit does not return, nothing placed after this call in a caller runs.
         */
        private fun restartApp(context: Context) {
            // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code 256.
            // FLAG_IMMUTABLE is required on newer Android versions when creating a PendingIntent.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                256,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 200L, pendingIntent)
            System.exit(0)
        }

        /**
         * Asks for confirmation. The positive button restarts through onConfirmRestart, and the
         * negative button only closes the dialog.
         */
        private fun showRestartDialog(context: Context) {
            AlertDialog.Builder(context)
                .setMessage("重启应用完全切换域名？")
                .setPositiveButton(
                    "确定",
                    DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                        onConfirmRestart(context, di, i)
                    })
                .setNegativeButton(
                    "取消",
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        onDismissClicked(dialog, which)
                    })
                .show()
        }

        private fun onConfirmRestart(context: Context, di: DialogInterface?, i: Int) {
            WKBLocalActivity.Companion.restartApp(context)
            di!!.dismiss()
        }

        private fun onDismissClicked(dialog: DialogInterface?, which: Int) {
            dialog!!.dismiss()
        }
    }

    /**
     * A nested, not inner, class, so it holds no reference to this activity. It is registered with
     * Activator in onCreate and removed in onDestroy.
     */
    private val tokenListener = WKBLocalActivity.TokenListener()
    private val disposables = CompositeDisposable()

    private lateinit var listView: ListView
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Each constant is one row of the list. info() gives the value, display() gives the row text,
     * clickAction handles a tap, and longClickAction copies the value. The declaration order of
     * the constants sets the order of the rows.
     */
    public enum class DebugItem {
        ApplicationId {
            override fun info(): String {
                return wwkk.app().packageName
            }
        },
        AppVersion {
            override fun info(): String {
                return Utils.getVersionCode(wwkk.app().applicationContext).toString()
            }
        },
        WKBaseVersion {
            override fun info(): String {
                return "feature-oversea-6271-joylit-20240822-rm_referrer"
            }
        },
        FluytVersion {
            override fun info(): String {
                return "6.5.1-oversea-max_1144-s2s-appflyer_mediasource_report_appopen_adaptive-202212011132-221219150057"
            }
        },
        /**
         * The row shows ApiServer.host, or an empty string when it is null.
         */
        Server {
            override fun info(): String {
                return (ApiServer.host ?: "")
            }

            // Offers the US, EU and AP operators as single-choice options, plus a Custom button
            // for entering a server by hand.
            override fun clickAction(context: Context) {
                val es = arrayOf<String>(
                    ServerLocator.getOperator(Region.US) ?: "",
                    ServerLocator.getOperator(Region.EU) ?: "",
                    ServerLocator.getOperator(Region.AP) ?: ""
                )
                val esRegion = arrayOf<Region>(Region.US, Region.EU, Region.AP)
                val activeRegion: Region? = ServerLocator.getActiveRegion(true)
                // Index of the active region among the three options. It is -1 when the active
                // region is none of them, and then no option starts out checked.
                var esPosition: Int = esRegion.indexOf(activeRegion)

                val builder: android.content.DialogInterface.OnClickListener =
                    object : android.content.DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            // Only records the chosen index. Nothing is saved until Activate is
                            // pressed.
                            esPosition = i
                        }
                    }
                AlertDialog.Builder(context).setTitle("Select Server Address")
                    .setSingleChoiceItems(es, esPosition, builder)
                    .setNegativeButton("Cancel",
                        android.content.DialogInterface.OnClickListener { dialogInterface: DialogInterface?, dialogButton: Int -> dialogInterface!!.dismiss() })
                    .setPositiveButton("Activate",
                        object : android.content.DialogInterface.OnClickListener {
                            override fun onClick(
                                dialogInterface: DialogInterface,
                                dialogButton: Int,
                            ) {
                                // Clears the custom server value stored under
                                // ApiServer.getDebugKey(), then saves the chosen region through
                                // RegionStorage.
                                SettingsStore.getInstance().setString(ApiServer.getDebugKey(), "")
                                RegionStorage.saveRegion(context, esRegion[esPosition].region)
                                // Runs activation off the main thread. It passes 0 to activate
                                // when CloudActivator has no token and 1 when it has one.
                                thread {
                                    if (TextUtils.isEmpty(CloudActivator.getInstance().getToken())) {
                                        CloudActivator.getInstance()
                                            .activate(context.applicationContext, 0)
                                    } else {
                                        CloudActivator.getInstance()
                                            .activate(context.applicationContext, 1)
                                    }
                                }
                                // Offers a restart, because a full domain switch only takes effect
                                // after the app restarts.
                                WKBLocalActivity.Companion.showRestartDialog(context)
                                dialogInterface.dismiss()
                            }
                        })
                    .setNeutralButton("Custom",
                        android.content.DialogInterface.OnClickListener { dialogInterface: DialogInterface?, i: Int ->
                            dialogInterface!!.dismiss()
                            // The text field is pre-filled with the custom server value saved
                            // earlier, or empty if there is none.
                            val editText: AppCompatEditText = AppCompatEditText(context)
                            editText.setText(SettingsStore.getInstance().getString(ApiServer.getDebugKey(), ""))
                            editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                            val dimen: Int =
                                Utils.dpToPx(context, 16.0f)
                            editText.setPadding(dimen, dimen, dimen, dimen)
                            AlertDialog.Builder(context).setTitle("Custom Activate Server")
                                .setView(
                                    editText
                                )
                                .setPositiveButton("Activator",
                                    object : android.content.DialogInterface.OnClickListener {
                                        override fun onClick(
                                            activatorDialog: DialogInterface,
                                            dialogButton: Int,
                                        ) {
                                            // Trims every character at or below a space. If the
                                            // result is empty, the method returns without saving
                                            // anything.
                                            val trim: String = editText.getText().toString().trim { it <= ' ' }
                                            if (TextUtils.isEmpty(trim)) {
                                                return
                                            }
                                            SettingsStore.getInstance().setString(ApiServer.getDebugKey(), trim)
                                            // Creates the remote config's DomainConfig if it is
                                            // missing, so the custom domain can be set on it.
                                            if (wwkk.getRemoteConfig()
                                                    .domainConfig == null
                                            ) {
                                                wwkk.getRemoteConfig()
                                                    .domainConfig = RemoteConfig.DomainConfig()
                                            }
                                            wwkk.getRemoteConfig()
                                                .domainConfig?.domain = trim
                                            // Clears both activation tokens and the "token" entry
                                            // in token_recommendchannel. After that the app offers
                                            // a restart and asks Activator to activate again.
                                            SettingsStore.reloadPrefs(context)
                                                .setString(
                                                    SettingId.ACTIVATE_OLD_TOKEN,
                                                    null
                                                )
                                            SettingsStore.reloadPrefs(context)
                                                .setString(
                                                    SettingId.ACTIVATE_TOKEN,
                                                    null
                                                )
                                            wwkk.app()
                                                .getSharedPreferences("token_recommendchannel", Context.MODE_PRIVATE)
                                                .edit().putString("token", null)
                                                .apply()
                                            WKBLocalActivity.Companion.showRestartDialog(context)
                                            Activator.getOrCreate(context).activate()
                                            dialogInterface.dismiss()
                                        }
                                    })
                                .show()
                        })
                    .show()
            }
        },
        /**
         * The row shows the literal text "null" when wwkk.getToken() is empty or null.
         */
        Token {
            override fun info(): String {
                return if (TextUtils.isEmpty(wwkk.getToken())) "null" else wwkk.getToken()!!
            }

            override fun clickAction(context: Context) {
                val editText: AppCompatEditText = AppCompatEditText(context)
                editText.setText(wwkk.getToken())
                editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                val dimen: Int = Utils.dpToPx(context, 16.0f)
                editText.setPadding(dimen, dimen, dimen, dimen)
                // The positive button's label is changed only after show(), because getButton
                // returns the button only once the dialog is shown.
                AlertDialog.Builder(context).setTitle("Modify Current Token").setView(editText)
                    .setPositiveButton(
                        "Modify",
                        android.content.DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                            val trim: String = editText.getText().toString().trim { it <= ' ' }
                            // The same trimmed text, which may be empty, is written to
                            // ACTIVATE_OLD_TOKEN, to ACTIVATE_TOKEN and to the "token" entry in
                            // token_recommendchannel.
                            SettingsStore.getInstance().setString(SettingId.ACTIVATE_OLD_TOKEN, trim)
                            SettingsStore.getInstance().setString(SettingId.ACTIVATE_TOKEN, trim)
                            wwkk.app().getSharedPreferences("token_recommendchannel", Context.MODE_PRIVATE).edit()
                                .putString("token", trim).apply()
                            WKBLocalActivity.Companion.sendRefreshMessage()
                        }).show().getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false)
            }
        },
        FirebaseToken {
            // Any exception from PushTokenProvider is caught, and the row then shows "null"
            // instead of crashing the list build.
            override fun info(): String {
                try {
                    return (PushTokenProvider.getToken() ?: "null")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    return "null"
                }
            }
        },
        FacebookKeyHash {
            override fun info(): String {
                try {
                    val packageInfo: PackageInfo =
                        wwkk.app().getPackageManager()
                            .getPackageInfo(wwkk.app().getPackageName(), PackageManager.GET_SIGNATURES)
                    // Base64 flag 0 is DEFAULT, which adds a newline at the end. A 20-byte SHA1
                    // encodes to 28 characters.
                    val encode: ByteArray = Base64.encode(
                        MessageDigest.getInstance("SHA1")
                            .digest(packageInfo.signatures.get(0).toByteArray()), 0
                    )
                    // The trim removes the leading "\n" added here and the newline Base64 put at
                    // the end, leaving only the 28 characters.
                    return ("\n" + String(encode, Charsets.UTF_8)).trim { it <= ' ' }
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                return "null"
            }
        },
        KeystoreSHA1 {
            override fun info(): String {
                var sb = "null"
                try {
                    val packageInfo: PackageInfo =
                        wwkk.app().getPackageManager()
                            .getPackageInfo(wwkk.app().getPackageName(), PackageManager.GET_SIGNATURES)
                    // Computes a SHA256 digest of the first signing certificate.
                    val instance: MessageDigest? = MessageDigest.getInstance("SHA256")
                    sb = if (instance == null) {
                        "null"
                    } else {
                        val hexBuilder = StringBuilder()
                        val digest: ByteArray =
                            instance.digest(packageInfo.signatures.get(0).toByteArray())
                        for (b in digest) {
                            // Adding 0x100 forces three hex digits, and the last two are kept. For
                            // example, 0x0A becomes 0x10A, then "10a", then "0a". This gives
                            // lowercase pairs with a leading zero where needed.
                            hexBuilder.append(
                                Integer.toHexString(b.toInt() and 0xFF or 0x100),
                                1, 3
                            )
                        }
                        // Keep the plain hex string if the colon formatting below fails
                        sb = hexBuilder.toString()
                        val colonHexBuilder = StringBuilder()
                        val chars = sb.toCharArray()
                        // A colon goes after each odd index except the last, so "0aff" becomes
                        // "0a:ff". 64 hex characters give 95 characters.
                        for (index in chars.indices) {
                            colonHexBuilder.append(chars[index])
                            if (index % 2 != 0 && index != chars.size - 1) {
                                colonHexBuilder.append(":")
                            }
                        }
                        colonHexBuilder.toString()
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                // The leading newline puts the value on its own line under the item name. If an
                // exception happens before any hex is built, the value stays "null".
                return "\n$sb"
            }
        },
        Identifier {
            override fun info(): String {
                return Utils.getIdentifier(wwkk.app().getApplicationContext())
            }
        },
        Opa {
            override fun info(): String {
                return "TestServer Enabled： " + wwkk.opaConfig().isEnabled()
            }

            override fun clickAction(context: Context) {
                // Flips the opa test-server flag, then refreshes so the row shows the new state.
                wwkk.opaConfig().setEnabled(!wwkk.opaConfig().isEnabled())
                WKBLocalActivity.Companion.sendRefreshMessage()
            }
        };


        /**
         * Called on the main thread each time the list is rebuilt, copied, or gathered by
         * describeAll.
         */
        internal abstract fun info(): String

        public fun display(): String {
            return this.name + ": " + this.info()
        }

        /**
         * info() is called three times here, once for the clipboard, once for the toast and once
         * for the log, so a value that changes between calls can differ across the three.
         */
        fun longClickAction(context: Context) {
            val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(null, this.info()))
            val message: String =
                String.format("%s: %s", "Copy", this.info())
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            wwkk.log("DebugItem", "longClickAction: " + this.name + ": " + this.info())
        }

        /**
         * The default does nothing. Only Server, Token and Opa override it.
         */
        internal open fun clickAction(context: Context) {}

        companion object {
            /**
             * Produces one "Name: value" line per item, in enum order. It is used as extra text
             * for the feedback email.
             */
            fun describeAll(): String {
                val stringBuilder = StringBuilder()
                for (debugItem in DebugItem.values()) {
                    stringBuilder.append(debugItem.display()).append("\n")
                }
                return stringBuilder.toString()
            }
        }

    }

    /**
     * A new list is built on every read, so values are always read fresh. Its order must match
     * DebugItem.values(), because tap handling maps positions through that array.
     */
    val displayItems: List<String>
        get() {
            val list: ArrayList<String> = ArrayList<String>()
            for (debugItem: DebugItem in DebugItem.values()) {
                list.add(debugItem.display())
            }
            return list
        }

    private fun initHandler() {
        // Tied to the main looper, so handleMessage runs on the UI thread even when a refresh is
        // requested from another thread.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                if (message.what == REFRESH_MESSAGE) {
                    this@WKBLocalActivity.displayItems
                    this@WKBLocalActivity.adapter.clear()
                    // Replaces the adapter contents with freshly computed display strings and
                    // redraws the list.
                    this@WKBLocalActivity.adapter.addAll(this@WKBLocalActivity.displayItems)
                    this@WKBLocalActivity.adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Forwards taps and long presses to the companion handlers, together with this activity as the
     * Context for the item actions.
     */
    private fun setupListeners() {
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                adapterView: AdapterView<*>?, view: View?, position: Int, id: Long,
            ) {
                WKBLocalActivity.onItemClick(this@WKBLocalActivity, adapterView, view, position, id)
            }
        })
        listView.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(
                adapterView: AdapterView<*>?, view: View?, position: Int, id: Long,
            ): Boolean {
                return WKBLocalActivity.onItemLongClick(
                    this@WKBLocalActivity,
                    adapterView, view, position, id
                )
            }
        })
    }

    /**
     * Takes the package name from the "packageName" intent extra, falling back to a fixed name
     * when it is missing or empty. It compares that package's certificate fingerprint with a fixed
     * string, so a null fingerprint from a failed lookup counts as invalid.
     */
    private val isSignatureValid: Boolean
        get() {
            var string: String? = intent.getStringExtra("packageName")
            if (TextUtils.isEmpty(string)) {
                string = "matrix.wwkk.debug"
            }
            return "61:7A:8D:97:22:02:67:75:A0:1A:35:EC:5B:C8:12:FF:1B:86:DD:2E" ==
                    getSha1Fingerprint(this, string!!)

        }

    /**
     * The signature check runs before any view is set, so on a mismatch the screen closes with
     * only a toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 签名验证
        if (!this.isSignatureValid) {
            Toast.makeText(this, "Wrong Signature", Toast.LENGTH_SHORT).show()
            this.finish()
            return
        }

        setContentView(R.layout.activity_wkbase_test)
        this.setTitle(this.getString(R.string.app_name))
        // The handler is created before the adapter is set. Both happen within onCreate on the
        // main thread, so no queued refresh can run before the adapter exists.
        initHandler()
        this.listView = findViewById<ListView>(R.id.list_view)
        this.adapter = ArrayAdapter(
            this,
            R.layout.item_local_layout,
            displayItems
        )
        this.listView.setAdapter(adapter)
        setupListeners()
        this.swipeRefreshLayout = this.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        this.swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                this@WKBLocalActivity.onRefreshRequested(this@WKBLocalActivity)
            }
        })
        // Every Activator token callback queues a list rebuild. This is paired with removeListener
        // in onDestroy.
        Activator.getOrCreate(this).addListener(tokenListener)

        val fireToken = PushTokenProvider.getToken()
        // Requests the push token from FirebaseMessaging only when the provider has none, and
        // handleFcmToken stores the result.
        if (fireToken.isNullOrBlank()) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String> {
                override fun onComplete(task: Task<String>) {
                    handleFcmToken(task)
                }
            })
        }
    }

    /**
     * Pull-to-refresh handler. It waits 1000 ms on the refresh view's queue, then rebuilds the
     * list and hides the spinner.
     */
    private fun onRefreshRequested(wkbLocalActivity: WKBLocalActivity) {
        val delay: ViewGroup = wkbLocalActivity.swipeRefreshLayout
        delay.postDelayed(object : Runnable {
            override fun run() {
                val dismissDelay: WKBLocalActivity = wkbLocalActivity
                stopRefreshing(dismissDelay)
            }
        }, 1000)
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_test, menu)
        return true
    }

    /**
     * Drops pending refreshes and clears the shared handler, which turns later sendRefreshMessage
     * calls into no-ops. It also disposes the disposables and unregisters the token listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (handler != null) {
            handler?.removeCallbacksAndMessages(null)
        }
        handler = null
        disposables.dispose()
        Activator.getOrCreate(this).removeListener(tokenListener)
    }

    /**
     * The debug_mode item flips its own checked state, then passes it to SdkInitializer and
     * ArmadaManager.logEnabled. The send_email item opens a feedback email chooser with
     * describeAll() as extra info.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id: Int = menuItem.itemId
        if (id == R.id.debug_mode) {
            menuItem.setChecked(!menuItem.isChecked)
            wwkk.SdkInitializer.setDebugEnabled(menuItem.isChecked)
            ArmadaManager.logEnabled = menuItem.isChecked
        } else if (id == R.id.send_email) {
            val sender: FeedbackEmailSender = FeedbackEmailSender(this, "")
            sender.setAdditionalInfo(DebugItem.Companion.describeAll())
            sender.showChooser()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Runs each time the menu is prepared. It resets the check mark from wwkk.isDebug(), so the
     * menu follows the real debug state and not just earlier taps.
     */
    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.debug_mode).setChecked(wwkk.isDebug())
        return true
    }

    /**
     * Any token update from Activator only asks for a list rebuild, and it is a no-op once the
     * handler is cleared.
     */
    class TokenListener : Activator.TokenCallback {
        override fun onToken(token: String) {
            WKBLocalActivity.Companion.sendRefreshMessage()
        }
    }


}
