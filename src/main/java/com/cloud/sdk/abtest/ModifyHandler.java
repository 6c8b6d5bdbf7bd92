/*
 * Writes experiment state to the SQLite tables behind DatabaseHelper. Each operation opens the
 * writable database and works inside one transaction, marking it successful only when all steps
 * finish. On an exception it records and logs the error without rethrowing. Writes for suites,
 * consistent params and param reads are queued on one single-thread executor and run in submission
 * order; the other methods run on the caller's thread. applyExpMetaChanges is the shared core that
 * turns change types 1 to 5 into row inserts, updates and deletes, and the prefetch, trigger and
 * local-diversion paths all reuse it.
 */
package com.cloud.sdk.abtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ModifyHandler {

    private final Context context;

    private final DatabaseHelper dbHelper;

    /**
     * A single thread means queued writes never overlap each other and run in the order submitted,
     * while the synchronous methods run on their callers' threads.
     */
    private ExecutorService executor;

    ModifyHandler(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;

        // initialize the single thread executor
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Shared body of persistExpMetas and handleExpMetaChanges; the finally step runs whether or
     * not the batch succeeded.
     */
    private void writeExpMetas(HashMap<String, ChangedExpMeta> changedExpMetas) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            applyExpMetaChanges(db, changedExpMetas);
            // Reached only when every change applied; an exception skips it, so none of the batch
            // is committed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UsageReporter.recordSqliteException("doHandleChangedExpMetas", e.getMessage());
            ABTestLog.printException(e);
        } finally {
            CommonUtils.endTransaction(db);
            CommonUtils.copyDebugDatabase(context, "abtest.db");
        }
    }

    /**
     * 更新实验状态和实验参数
     */
    public void handlePrefetchResult(HashMap<String, ChangedExpMeta> changedExpMetas) {

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            applyExpMetaChanges(db, changedExpMetas);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UsageReporter.recordSqliteException("handlePrefetchResult", e.getMessage());
            ABTestLog.printException(e);
        } finally {
            CommonUtils.endTransaction(db);
            CommonUtils.copyDebugDatabase(context, "abtest.db");
        }

    }


    /**
     * The runnable reads suites when it runs, not when it is queued, so the map's contents at that
     * later moment are what get written.
     */
    void handleLocalExpSuitesInfo(final HashMap<String, LocalConfig> suites) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    // Rows are replaced on conflict; suites missing from the map are not deleted
                    // from the table.
                    for (LocalConfig config : suites.values()) {
                        insertLocalExpSuite(db, config);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    UsageReporter.recordSqliteException("handleLocalExpSuitesInfo", e.getMessage());
                    ABTestLog.printException(e);
                } finally {
                    CommonUtils.endTransaction(db);
                    CommonUtils.copyDebugDatabase(context, "abtest.db");
                }
            }
        });
    }


    void persistExpMetas(HashMap<String, ChangedExpMeta> changedExpMetas) {
        writeExpMetas(changedExpMetas);
    }


    /**
     * Same synchronous write as persistExpMetas.
     */
    void handleExpMetaChanges(HashMap<String, ChangedExpMeta> changedExpMetas) {
        writeExpMetas(changedExpMetas);
    }

    /**
     * Two passes: every type-2 deletion runs before any insert or update of the second pass, and
     * entries with a null expMeta are skipped in both.
     */
    private void applyExpMetaChanges(SQLiteDatabase db, HashMap<String, ChangedExpMeta> changedExpMetas) {
        for (String expName : changedExpMetas.keySet()) {
            ChangedExpMeta changedExpMeta = changedExpMetas.get(expName);
            if (changedExpMeta.expMeta == null) {
                continue;
            }
            // 2: 删除实验
            if (changedExpMeta.changeType == 2) {
                String selection = "exp_name=?";
                String[] args = new String[]{expName};
                // Only the basic row is removed; exp_param_info rows for the name stay, unlike
                // type 5.
                db.delete("exp_basic_info", selection, args);
            }
        }
        for (String expName : changedExpMetas.keySet()) {
            ChangedExpMeta changedExpMeta = changedExpMetas.get(expName);
            ExpMeta expMeta = changedExpMeta.expMeta;
            if (expMeta == null) {
                continue;
            }
            ABTestLog.info("ModifyHandler", "doSaveChangedExpMetas: expName=[%s], changeType=[%s]", expName, changedExpMeta.changeType);
            long now = System.currentTimeMillis();
            switch (changedExpMeta.changeType) {
                case 3: {
                    // 状态变化
                    ContentValues values = new ContentValues();
                    // Only sync_status, and join_ts for state 2, change; attribute, diversion and
                    // params keep their stored values.
                    values.put("sync_status",
                            ExpMeta.expStateName(expMeta.expState));
                    if (expMeta.expState == 2) {
                        values.put("join_ts", now);
                    }
                    String selection = "exp_name=?";
                    String[] selectionArgs = new String[]{expMeta.expName};
                    db.update("exp_basic_info", values, selection,
                            selectionArgs);
                    break;
                }
                case 1: {
                    // 新实验
                    ContentValues values = new ContentValues();
                    values.put("exp_name", expName);
                    values.put("exp_attribute", expMeta.expAttribute);
                    values.put("sync_status",
                            ExpMeta.expStateName(expMeta.expState));
                    values.put("diversion_name", expMeta.diversion);
                    if (expMeta.expState == 2
                            || expMeta.expState == 3) {
                        values.put("join_ts", now);
                    }
                    // Replace on conflict, so re-adding an experiment overwrites its basic row.
                    db.insertWithOnConflict("exp_basic_info", null,
                            values, SQLiteDatabase.CONFLICT_REPLACE);
                    HashMap<String, ExpParamData> params = expMeta.params;
                    for (String paramName : params.keySet()) {
                        ContentValues values2 = new ContentValues();
                        values2.put("exp_name", expName);
                        values2.put("param_name", paramName);
                        values2.put("param_value",
                                params.get(paramName).paramValue);
                        values2.put("param_consistent",
                                params.get(paramName).isConsistent ? 1 : 0);
                        ABTestLog.debug("ModifyHandler","doSaveChangedExpMetas: expName:=[%s], name=[%s]",expName,paramName);
                        // insertOrThrow throws on any constraint failure, which aborts the whole
                        // batch in the caller's catch; unlike type 4, existing param rows for the
                        // name are not cleared first.
                        db.insertOrThrow("exp_param_info", null, values2);
                    }
                    break;
                }
                case 5: {
                    //先删除实验参数，然后删掉实验本身
                    String selection = "exp_name=?";
                    String[] args = new String[]{expName};
                    db.delete("exp_param_info", selection, args);
                    db.delete("exp_basic_info", selection, args);
                    break;
                }
                case 4: {
                    // 参数变化
                    String selection = "exp_name=?";
                    String[] args = new String[]{expName};
                    // Old params are deleted first so names absent from the new set disappear.
                    // Example: old {a, b} and new {a} leave only a.
                    db.delete("exp_param_info", selection, args);
                    HashMap<String, ExpParamData> params = expMeta.params;
                    for (String paramName : params.keySet()) {
                        ContentValues values2 = new ContentValues();
                        values2.put("exp_name", expName);
                        values2.put("param_name", paramName);
                        values2.put("param_value",
                                params.get(paramName).paramValue);
                        values2.put("param_consistent",
                                params.get(paramName).isConsistent ? 1 : 0);
                        db.insertOrThrow("exp_param_info", null, values2);
                    }
                    break;
                }
                // Type 2 was handled in the first pass, and any other value is ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Diversion rows and experiment changes share one transaction, so both commit or neither does.
     */
    void handleTriggerDiversionResult(ArrayList<String> triggeredDiversions,
                                             HashMap<String, ChangedExpMeta> changedExpMetas) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            insertTriggeredDiversions(db, triggeredDiversions);
            applyExpMetaChanges(db, changedExpMetas);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UsageReporter.recordSqliteException("handleTriggerDiversionResult", e.getMessage());
            ABTestLog.printException(e);
        } finally {
            CommonUtils.endTransaction(db);
            CommonUtils.copyDebugDatabase(context, "abtest.db");
        }
    }

    /**
     * @param changedExpMetas 实验列表，有更新的策略，无更新的策略
     * @param defaultParams   默认参数
     */
    void handlePrefetchChanges(HashMap<String, ChangedExpMeta> changedExpMetas,
                                      HashMap<String, ValueFlag> defaultParams) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // 更新的实验组
            applyExpMetaChanges(db, changedExpMetas);
            // Defaults follow the experiment changes in the same transaction, so a failure in
            // either leaves both uncommitted.
            applyDefaultParamChanges(db, defaultParams);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UsageReporter.recordSqliteException("handlePrefetchResult", e.getMessage());
            ABTestLog.printException(e);
        } finally {
            CommonUtils.endTransaction(db);
            CommonUtils.copyDebugDatabase(context, "abtest.db");
        }
    }

    /**
     * Runs synchronously and removes only exp_basic_info rows whose exp_name matches; param rows
     * are untouched.
     */
    void handleAssetsConfigChange(ArrayList<String> departDivers) {
        ABTestLog.debug("ModifyHandler", "handleAssetsConfigChange=[%s]", departDivers.toString());
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (String departDiver : departDivers) {
                db.delete("exp_basic_info", "exp_name=?", new String[]{departDiver});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UsageReporter.recordSqliteException("handleAssetsConfigChange", e.getMessage());
            ABTestLog.printException(e);
        } finally {
            CommonUtils.endTransaction(db);
            CommonUtils.copyDebugDatabase(context, "abtest.db");
        }
    }

    /**
     * Queued; entries flagged needToBeDeletedInConsistent are deleted by name, all others are
     * upserted.
     */
    void handleDefaultConsistent(final HashMap<String, ExpParamData> defaultConsistent) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    for (Map.Entry<String, ExpParamData> entry : defaultConsistent.entrySet()) {
                        if (entry.getValue().needToBeDeletedInConsistent) {
                            db.delete("consistent_param_info",
                                    "param_name=?",
                                    new String[]{entry.getKey()});
                        } else {
                            insertConsistentParam(db, entry.getKey(), entry.getValue().paramValue,
                                    entry.getValue().isConsistent);
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    UsageReporter.recordSqliteException("handleDefaultConsistent", e.getMessage());
                    ABTestLog.printException(e);
                } finally {
                    CommonUtils.endTransaction(db);
                    CommonUtils.copyDebugDatabase(context, "abtest.db");
                }
            }
        });
    }

    /**
     * 默认参数写入到数据库中
     *
     * @param db
     * @param shouldUpdatedDefaultParamList 更新的默认参数表
     */
    private void applyDefaultParamChanges(SQLiteDatabase db,
                                                 HashMap<String, ValueFlag> shouldUpdatedDefaultParamList) {
        // Sequences 0 and 1 both upsert, 2 deletes, and any other value is skipped without error.
        for (String paramName : shouldUpdatedDefaultParamList.keySet()) {
            ValueFlag value = shouldUpdatedDefaultParamList.get(paramName);
            ABTestLog.debug("ModifyHandler", "doSaveChangedDefaultParams: paramName=[%s], changeType=[%d]", paramName, value.sequence);
            switch (value.sequence) {
                case 0:
                case 1: {
                    ContentValues values2 = new ContentValues();
                    values2.put("param_name", paramName);
                    values2.put("param_value", value.value);
                    values2.put("param_consistent", value.consistent ? 1 : 0);
                    db.insertWithOnConflict("exp_default_param_info", null,
                            values2, SQLiteDatabase.CONFLICT_REPLACE);
                    break;
                }
                case 2: {
                    db.delete("exp_default_param_info",
                            "param_name=?",
                            new String[]{paramName});
                    break;
                }
            }
        }
    }


    private void insertLocalExpSuite(SQLiteDatabase db, LocalConfig model) {
        ContentValues values = new ContentValues();
        values.put("base_exp_name", model.baseExpName);
        values.put("diversion", model.diversion);
        values.put("fgprint", model.fgprint);
        values.put("mode", model.mode);
        // The whole experiment dict, params included, is stored as one Gson JSON string in the
        // exps column.
        values.put("exps", new Gson().toJson(model.expDict));
        db.insertWithOnConflict("local_exp_suites_info",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }


    private void insertConsistentParam(SQLiteDatabase db, String name, String value,
                                              boolean isConsistent) {
        ContentValues values = new ContentValues();
        values.put("param_name", name);
        values.put("param_value", value);
        values.put("param_consistent", isConsistent ? 1 : 0);
        // Conflicting rows are replaced rather than failing the batch.
        db.insertWithOnConflict("consistent_param_info", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }


    private void insertTriggeredDiversions(SQLiteDatabase db,
                                                  ArrayList<String> triggeredDiversions) {
        for (String diversion : triggeredDiversions) {
            ContentValues values = new ContentValues();
            values.put("diversion_name", diversion);
            // Replace on conflict, so recording the same diversion twice does not abort the
            // transaction.
            db.insertWithOnConflict("exp_triggered_diversions", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }


    /**
     * An empty param name or value returns before anything is queued; a null or empty experiment
     * name is stored as "", and sequence is stored as given.
     */
    void saveParamGetInfo(final String expName, final String paramName, final String value, final int sequence) {
        ABTestLog.debug("ModifyHandler", "handleChangeParamGetInfo, expName = [%s], paramName = [%s], sequence = [%d]", expName, paramName, sequence);
        if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(value)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put("exp_name", TextUtils.isEmpty(expName) ? "" : expName);
                    values.put("param_name", paramName);
                    values.put("param_value", value);
                    values.put("param_get_sequence", sequence);
                    // replace inserts or overwrites the conflicting row, so the latest read wins.
                    db.replace("param_get_info", null, values);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    UsageReporter.recordSqliteException("handleChangeParamGetInfo", e.getMessage());
                    ABTestLog.printException(e);
                } finally {
                    CommonUtils.endTransaction(db);
                    CommonUtils.copyDebugDatabase(context, "abtest.db");
                }
            }
        });
    }
}
