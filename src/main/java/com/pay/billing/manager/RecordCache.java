package com.pay.billing.manager;

import android.content.Context;

import com.pay.billing.bean.BiPurchaseRecord;
import com.pay.billing.util.JsonUtil;
import com.pay.billing.util.KeyValueStore;
import com.pay.billing.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Record cache that data will be serialized, stored or removed to a key-value store.
 *
 */
class RecordCache {

    private KeyValueStore store;

    /**
     * Entries live in the "bi_purchase_record" store, keyed by "orderId_" + order id.
     */
    public RecordCache(Context context) {
        store = new KeyValueStore(context, "bi_purchase_record");
    }

    /**
     * Load the valid records that were updated before the given time.
     * Entries that can't be deserialized or are no longer valid are removed.
     *
     * @param currentMills must be indicate the current timestamp.
     */
    public List<BiPurchaseRecord> loadExpired(final long currentMills) {
        List<BiPurchaseRecord> recordList = new ArrayList<BiPurchaseRecord>();
        Map<String, ?> map = store.getAll();
        if (map != null && !map.isEmpty()) {
            Set<? extends Map.Entry<String, ?>> entries = map.entrySet();
            for (Map.Entry<String, ?> entry : entries) {
                boolean isEffect = false;
                Object value = entry.getValue();
                String key = entry.getKey();
                // Non-string values and JSON that fails to parse keep isEffect false and are
                // removed below.
                if (value instanceof String) {
                    try {
                        BiPurchaseRecord record = JsonUtil.fromJson((String) value, BiPurchaseRecord.class);
                        // A record updated at or after currentMills stays stored but is not
                        // returned. An older one is returned only while isValid(), otherwise it is
                        // removed. With currentMills 1000, update time 999 is returned if valid;
                        // 1000 is kept but not returned.
                        boolean isExpired = record.getUpdateTimeMills() < currentMills;
                        if (!isExpired) {
                            isEffect = true;
                        } else if (record.isValid()) {
                            recordList.add(record);
                            isEffect = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!isEffect) {
                    // the stored key already carries the "orderId_" prefix
                    store.remove(key);
                }
            }
        }
        return recordList;
    }

    /**
     * Stamp the record with the current time and store it under its order id.
     */
    public void save(BiPurchaseRecord record) {
        try {
            // The save time becomes the update time that loadExpired compares against.
            record.setUpdateTimeMills(System.currentTimeMillis());
            // If buildJsonStr throws IOException, the failure is only logged and nothing is
            // stored.
            store.put("orderId_" + record.getOrderId(), record.buildJsonStr());
        } catch (IOException exception) {
            Logger.warn("enqueue: exception occur when build orderInfoExt json");
            exception.printStackTrace();
        }
    }

    /**
     * Remove a cached record if present.
     *
     * @param orderId will used as a key for removing.
     */
    public void remove(String orderId) {
        store.remove("orderId_" + orderId);
    }


}
