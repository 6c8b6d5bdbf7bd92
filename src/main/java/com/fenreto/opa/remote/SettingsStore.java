/*
 * Persists the last pull time in the private opa_data_setting preferences; they are opened when
 * the singleton is first created, so OpaManager.initialize must have set the context by then.
 */
package com.fenreto.opa.remote;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsStore {
    private SharedPreferences prefs = OpaManager.getInstance().getContext().getSharedPreferences("opa_data_setting", Context.MODE_PRIVATE);



    static SettingsStore getInstance() {
        return InstanceHolder.instance;
    }

    private SettingsStore() {
    }

    long getLastUpdateTime() {
        return prefs.getLong("last_update_config", 0);
    }

    void setLastUpdateTime(final long lastUpdateTime) {
        // Written asynchronously on TaskExecutors.executor, so a read right after this call may
        // still return the previous value.
        TaskExecutors.executor.execute(new Runnable() {
            @Override
            public void run() {
                prefs.edit().putLong("last_update_config", lastUpdateTime).commit();
            }
        });

    }

    private static class InstanceHolder {
        private static SettingsStore instance = new SettingsStore();

        private InstanceHolder() {
        }
    }


}
