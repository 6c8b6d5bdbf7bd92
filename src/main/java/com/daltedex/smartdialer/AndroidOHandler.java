/*
 * Registers the app's broadcast receivers once it has a context and uses them to keep two services
 * running. init stores the application context and registers a not-exported receiver for several
 * app-internal actions. On Android O and later it also registers the account-change and
 * service-autostart receivers and the local push receiver. Any action reaching the inner receiver
 * starts RService and then binds TService. The eagerly created singleton's context stays null
 * until init, so bindTService and forwardBroadcast depend on init having run.
 */
package com.daltedex.smartdialer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.daltedex.base.tplog.TpLog;
import com.daltedex.dialer.base.account.AccountChangeReceiver;
import com.daltedex.literature.officialpush.local.LocalPushReceiver;
import com.daltedex.smartdialer.listener.TServiceAutoStarter;
import com.daltedex.smartdialer.utils.EmulatorDetector;

public class AndroidOHandler {

    private Context context;
    private static AndroidOHandler instance = new AndroidOHandler();
    private AndroidOHandlerBroadcastReceiver broadcastReceiver;
    private ServiceConnection tServiceConnection;
    private static AccountChangeReceiver accountChangeReceiver;
    private static TServiceAutoStarter serviceAutoStarter;

    private AndroidOHandler() {
    }

    public static AndroidOHandler getInstance() {
        return instance;
    }

    /**
     * Before init, context is null and the resulting exception is caught and printed, not thrown.
     * The first successful call binds a connection whose callbacks do nothing; later calls keep that binding.
     */
    public void bindTService() {

        try {
            if (tServiceConnection != null) {
                return;
            }
            final Intent intent = new Intent(context, TService.class);
            final ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            // The connection is kept only when bindService returns true, so a refused bind leaves
            // the field null and the next call tries again.
            if (context.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                tServiceConnection = conn;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        registerLocalReceiver(this.context);
        registerGlobalReceivers();
    }

    private void registerLocalReceiver(Context context) {

        broadcastReceiver = new AndroidOHandlerBroadcastReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.daltedex.smartdialer.action.ADS_SCREEN");
        // When this device check is true, the two screen-lock actions are left out of the filter
        // and those broadcasts never reach the receiver. The other four actions are always
        // included.
        if (!EmulatorDetector.isOppoDevice()) {
            intentFilter.addAction("com.daltedex.smartdialer.action.ACTION_OPEN_SCREENLOCK_GUIDE_ACTIVITY");
            intentFilter.addAction("com.daltedex.smartdialer.action.ACTION_OPEN_SCREENLOCK_ACTIVITY");

        }
        intentFilter.addAction("com.daltedex.smartdialer.action.CLOSE_SYSTEM_DIALOGS");
        intentFilter.addAction("com.daltedex.smartdialer.action.NETWORK_CHANGE");
        intentFilter.addAction("com.daltedex.smartdialer.action.ACTION_OPEN_LOCKSCREEN");

        // App-internal actions: from API 34 a receiver of non-system broadcasts must say whether it is exported.
        androidx.core.content.ContextCompat.registerReceiver(context, broadcastReceiver, intentFilter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Treats every action in its filter the same way: it ignores which action arrived, tries to
     * start RService, then binds TService.
     */
    public class AndroidOHandlerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Intent serviceIntent = new Intent(NovelApplication.getAppContext(), RService.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starts the service through the context saved by init, not the one passed to
                // onReceive. A failure is only logged, and bindTService below still runs because
                // it sits outside the try.
                ServiceStarter.startServiceSafely(AndroidOHandler.this.context, serviceIntent);
            } catch (Exception e) {
                TpLog.error(TService.class, "start service fail with exception=[%s]", new Object[]{e.getMessage()});
            }
            bindTService();
        }

    }

    /**
     * Builds a new intent that carries only the incoming action and its nested "intent" extra, so
     * other extras, data and flags are dropped. For example, an intent with action A and no nested
     * intent is resent as a bare intent with action A. Before init the context is null and nothing
     * is sent.
     */
    public void forwardBroadcast(Intent intent) {
        String oldAction = intent.getAction();
        Intent oldIntent = intent.getParcelableExtra("intent");

        Intent forwardIntent = new Intent();
        if (null != oldAction) {
            forwardIntent.setAction(oldAction);
        }
        if (null != oldIntent) {
            forwardIntent.putExtra("intent", oldIntent);
        }
        if (null != context) {
            context.sendBroadcast(forwardIntent);
        }
    }
    /**
     * 注册全局广播
     */
    public void registerGlobalReceivers() {
        // Below Android O only the local receiver exists. From O these receivers are added, each
        // registered as not exported, and the static fields keep references to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            accountChangeReceiver = new AccountChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.daltedex.dialer.base.account.login");
            intentFilter.addAction("com.daltedex.dialer.base.account.logout");
            registerReceiverWithJoinPoint(NovelApplication.getAppContext(), accountChangeReceiver, intentFilter);

            serviceAutoStarter = new TServiceAutoStarter();
            IntentFilter intentFilter1 = new IntentFilter();
            intentFilter1.addAction("com.daltedex.smartdialer.START_SERVICE");
            registerReceiverWithJoinPoint(NovelApplication.getAppContext(), serviceAutoStarter, intentFilter1);

            LocalPushReceiver.Registrar.register(NovelApplication.getAppContext());
        }
    }

    /**
     * Uses the same not-exported flag as the local receiver, so broadcasts from other apps are not
     * delivered to these receivers.
     */
    void registerReceiverWithJoinPoint(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        androidx.core.content.ContextCompat.registerReceiver(context, receiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
