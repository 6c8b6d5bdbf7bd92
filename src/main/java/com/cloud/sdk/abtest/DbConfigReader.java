/*
 * Reads the SQLite tables of the A/B test store into in-memory collections, one load method per
 * table, each opening the readable database from the shared DatabaseHelper. Every loader has the
 * same shape: query, walk the cursor from the first row, build value objects, and on any exception
 * log it and return what was collected so far. Callers therefore get a possibly partial or empty
 * collection rather than an exception. The cursor is closed in a finally block, and every loader
 * except loadExpMetas then calls CommonUtils.copyDebugDatabase on "abtest.db". loadExpMetas joins
 * two tables and folds several rows into one object per experiment.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class DbConfigReader {
    private final Context context;
    private final DatabaseHelper dbHelper;

    DbConfigReader(Context context, DatabaseHelper databaseHelper) {
        this.context = context;
        this.dbHelper = databaseHelper;
    }

    /**
     * Loads exp_default_param_info into a map keyed by parameter name. Rows with a null or empty
     * name are skipped, and when a name repeats, the row read last wins.
     */
    HashMap<String, ExpParamData> loadDefaultParams() {
        HashMap<String, ExpParamData> defaultParams = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            String tableName = "exp_default_param_info";
            String paramNameQL = "param_name";
            String paramValQL = "param_value";
            String paramConsistentQL = "param_consistent";
            cursor = db.query(tableName, new String[]{paramNameQL, paramValQL, paramConsistentQL},
                    null, null, null, null, null);
            // moveToFirst returns false on an empty table, so the do-while body runs only when
            // there is at least one row and an empty map comes back otherwise.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String paramName = cursor.getString(cursor.getColumnIndex(paramNameQL));
                    String paramValue = cursor.getString(cursor.getColumnIndex(paramValQL));
                    // The flag is true only when the stored integer is exactly 1; any other value
                    // gives false.
                    boolean paramConsistent = cursor.getInt(cursor.getColumnIndex(paramConsistentQL)) == 1;
                    ExpParamData expParamData = new ExpParamData(paramValue);
                    expParamData.isConsistent = paramConsistent;
                    // The value object is built before this check, so a row with no name costs one
                    // discarded object and adds nothing.
                    if (!TextUtils.isEmpty(paramName)) {
                        defaultParams.put(paramName, expParamData);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ABTestLog.printException(e);
        } finally {
            // Runs on success and on failure, so the cursor is released even when the query or a
            // row read throws.
            CommonUtils.closeCursor(cursor);
            CommonUtils.copyDebugDatabase(this.context, "abtest.db");
        }
        return defaultParams;
    }

    /**
     * Same steps as loadDefaultParams, but it reads consistent_param_info. The map is keyed by
     * name, nameless rows are dropped and a repeated name keeps the last row.
     */
    HashMap<String, ExpParamData> loadConsistentParams() {
        HashMap<String, ExpParamData> consistentParams = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            String tableName = "consistent_param_info";
            String paramNameQL = "param_name";
            String paramValQL = "param_value";
            String paramConsistentQL = "param_consistent";
            cursor = db.query(tableName, new String[]{paramNameQL, paramValQL, paramConsistentQL},
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String paramName = cursor.getString(cursor.getColumnIndex(paramNameQL));
                    String paramValue = cursor.getString(cursor.getColumnIndex(paramValQL));
                    boolean paramConsistent = cursor.getInt(cursor.getColumnIndex(paramConsistentQL)) == 1;
                    ExpParamData expParamData = new ExpParamData(paramValue);
                    expParamData.isConsistent = paramConsistent;
                    if (!TextUtils.isEmpty(paramName)) {
                        consistentParams.put(paramName, expParamData);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ABTestLog.printException(e);
        } finally {
            CommonUtils.closeCursor(cursor);
            CommonUtils.copyDebugDatabase(this.context, "abtest.db");
        }
        return consistentParams;
    }

    // The join yields one row per parameter; rows of the same experiment are merged into one ExpMeta.
    HashMap<String, ExpMeta> loadExpMetas() {
        // Example: rows (expA, p1), (expA, p2), (expB, no param) give expA with params p1 and p2,
        // and expB with none. The left join emits one row without a param_name for an experiment
        // that has no parameters.
        HashMap<String, ExpMeta> expMetas = new HashMap<>();
        // Expands to "exp_basic_info left join exp_param_info on
        // exp_basic_info.exp_name=exp_param_info.exp_name", which is passed to the builder as its
        // table expression.
        String query = String.format("%s left join %s on %s.exp_name=%s.exp_name",
                "exp_basic_info", "exp_param_info",
                "exp_basic_info", "exp_param_info");
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(query);
        Cursor cursor = null;
        // Projections are table-qualified because both joined tables have an exp_name column, and
        // an unqualified name would be ambiguous in the join.
        String expNameQualified = qualifyColumn("exp_basic_info", "exp_name");
        String expAttrQualified = qualifyColumn("exp_basic_info", "exp_attribute");
        String syncStatusQualified = qualifyColumn("exp_basic_info", "sync_status");
        String divNameQualified = qualifyColumn("exp_basic_info", "diversion_name");
        String updateTimeQualified = qualifyColumn("exp_basic_info", "join_ts");
        String paramNameQualified = qualifyColumn("exp_param_info", "param_name");
        String paramValQualified = qualifyColumn("exp_param_info", "param_value");
        String paramConsistentQualified = qualifyColumn("exp_param_info", "param_consistent");
        String[] projections = new String[]{expNameQualified, expAttrQualified, syncStatusQualified,
                divNameQualified, updateTimeQualified, paramNameQualified, paramValQualified,
                paramConsistentQualified};
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // The last argument sorts the rows by experiment name, so all rows of one experiment
            // arrive together.
            cursor = builder.query(db, projections, null, null, null, null, expNameQualified);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String expName = cursor.getString(
                            cursor.getColumnIndex("exp_name"));
                    int expAttribute = cursor.getInt(
                            cursor.getColumnIndex("exp_attribute"));
                    // Starts from the name of state 3 and replaces it only when sync_status is
                    // non-empty, so a missing or empty status falls back to that state.
                    String expStatusStr = ExpMeta.expStateName(3);
                    String syncStatus = cursor.getString(
                            cursor.getColumnIndex("sync_status"));
                    if (!TextUtils.isEmpty(syncStatus)) {
                        expStatusStr = syncStatus;
                    }
                    long updateTime = cursor.getLong(
                            cursor.getColumnIndex("join_ts"));
                    String paramName = cursor.getString(
                            cursor.getColumnIndex("param_name"));
                    String paramValue = cursor.getString(
                            cursor.getColumnIndex("param_value"));
                    String divName = cursor.getString(
                            cursor.getColumnIndex("diversion_name"));
                    int paramConsistentNum = cursor.getInt(
                            cursor.getColumnIndex("param_consistent"));
                    // Either the entry already built for this experiment or null. It is replaced
                    // just below when the experiment is seen for the first time.
                    ExpMeta expMeta = expMetas.get(expName);
                    ABTestLog.debug("CfgLoader", "loadExpMetas: expName=[%s], expStateStr=[%s], paramName=[%s]",
                            expName, expStatusStr, paramName);
                    // Only attribute codes 0 to 3 are accepted, the same four codes
                    // JsonConfigParser.parseExpMeta produces. A row outside the range is logged
                    // and skipped, and since every row of an experiment repeats its basic info,
                    // such an experiment gets no entry.
                    if (expAttribute >= 0 && expAttribute <= 3) {
                        // State, attribute, diversion and join_ts come from the first row seen for
                        // the experiment; later rows of the same experiment only add parameters.
                        if (!expMetas.containsKey(expName)) {
                            expMeta = new ExpMeta(expName, ExpMeta.parseExpState(expStatusStr),
                                    expAttribute, divName, updateTime);
                            expMetas.put(expName, expMeta);
                        }
                        // An experiment without parameters still keeps its entry, because its
                        // single joined row has no param_name and is skipped here. A parameter
                        // name that repeats within one experiment overwrites the earlier value.
                        if (!TextUtils.isEmpty(paramName)) {
                            ExpParamData expParamData = new ExpParamData(paramValue);
                            expParamData.isConsistent = (paramConsistentNum == 1);
                            expMeta.params.put(paramName, expParamData);
                        }
                    } else {
                        ABTestLog.warn("CfgLoader",
                                "loadExpMetas: invalid expAttribute=[%d], continue!!!", expAttribute);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ABTestLog.printException(e);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return expMetas;
    }

    /**
     * Rebuilds LocalConfig objects from local_exp_suites_info, keyed by base_exp_name. The exps
     * column holds JSON for a map from experiment name to ExpInfo, which Gson decodes into
     * expDict.
     */
    HashMap<String, LocalConfig> loadLocalSuites() {
        HashMap<String, LocalConfig> localSuites = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            String tableName = "local_exp_suites_info";
            String baseExpNameQualified = "base_exp_name";
            String diversionQualified = "diversion";
            // Despite the variable's name, this reads the fgprint column, which fills
            // LocalConfig.fgprint.
            String syncStatusQualified = "fgprint";
            String modeQualified = "mode";
            String configQualified = "exps";
            cursor = db.query(tableName, new String[]{baseExpNameQualified, diversionQualified,
                    syncStatusQualified, modeQualified, configQualified}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String baseExpName = cursor.getString(cursor.getColumnIndex(baseExpNameQualified));
                    String divName = cursor.getString(cursor.getColumnIndex(diversionQualified));
                    String syncStatus = cursor.getString(cursor.getColumnIndex(syncStatusQualified));
                    int mode = cursor.getInt(cursor.getColumnIndex(modeQualified));
                    String expsJson = cursor.getString(cursor.getColumnIndex(configQualified));
                    LocalConfig localConfig = new LocalConfig();
                    localConfig.baseExpName = baseExpName;
                    localConfig.diversion = divName;
                    localConfig.fgprint = syncStatus;
                    localConfig.mode = mode;
                    // The anonymous TypeToken subclass keeps the generic map type at runtime, so
                    // Gson builds ExpInfo values rather than untyped maps.
                    Type type = new TypeToken<HashMap<String, LocalConfig.ExpInfo>>() {
                    }.getType();
                    // If exps is null or is not valid JSON for this map, this call or the loop
                    // below throws. The catch then ends the whole scan and returns only the suites
                    // read before that row.
                    HashMap<String, LocalConfig.ExpInfo> expInfoHashMap = new Gson().fromJson(expsJson, type);
                    for (Map.Entry<String, LocalConfig.ExpInfo> entry : expInfoHashMap.entrySet()) {
                        String expName = entry.getKey();
                        LocalConfig.ExpInfo expInfo = entry.getValue();
                        localConfig.expDict.put(expName, expInfo);
                    }
                    // A base name that appears twice keeps the row read last.
                    localSuites.put(localConfig.baseExpName, localConfig);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ABTestLog.printException(e);
        } finally {
            CommonUtils.closeCursor(cursor);
            CommonUtils.copyDebugDatabase(this.context, "abtest.db");
        }
        return localSuites;
    }

    /**
     * Reads param_get_info into a map keyed by parameter name, recording for each value the
     * experiment that supplied it and the stored param_get_sequence. Nameless rows are skipped,
     * and a repeated name keeps the last row.
     */
    HashMap<String, ExpParamData> loadParamGets() {
        HashMap<String, ExpParamData> paramGets = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            String tableName = "param_get_info";
            String paramNameQualified = "param_name";
            String paramValQualified = "param_value";
            String expNameQualified = "exp_name";
            String sequenceQualified = "param_get_sequence";
            cursor = db.query(tableName, new String[]{paramNameQualified, paramValQualified,
                            expNameQualified, sequenceQualified},
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String paramName = cursor.getString(cursor.getColumnIndex(paramNameQualified));
                    String paramValue = cursor.getString(cursor.getColumnIndex(paramValQualified));
                    String expName = cursor.getString(cursor.getColumnIndex(expNameQualified));
                    int sequence = cursor.getInt(cursor.getColumnIndex(sequenceQualified));
                    ExpParamData expParamData = new ExpParamData(paramValue);
                    expParamData.paramValue = paramValue;
                    expParamData.expName = expName;
                    // The sequence column is stored as usageCount.
                    expParamData.usageCount = sequence;
                    if (!TextUtils.isEmpty(paramName)) {
                        paramGets.put(paramName, expParamData);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ABTestLog.printException(e);
        } finally {
            CommonUtils.closeCursor(cursor);
            CommonUtils.copyDebugDatabase(this.context, "abtest.db");
        }
        return paramGets;
    }

    /**
     * Collects the distinct diversion names in exp_triggered_diversions; the set absorbs duplicate
     * rows.
     */
    HashSet<String> loadTriggeredDiversions() {
        HashSet<String> diversions = new HashSet<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            String tableName = "exp_triggered_diversions";
            String divNameQualified = "diversion_name";
            cursor = db.query(tableName, new String[]{divNameQualified},
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String divName = cursor.getString(cursor.getColumnIndex(divNameQualified));
                    diversions.add(divName);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ABTestLog.printException(e);
        } finally {
            CommonUtils.closeCursor(cursor);
            CommonUtils.copyDebugDatabase(this.context, "abtest.db");
        }
        return diversions;
    }

    /**
     * Example: qualifyColumn("exp_basic_info", "join_ts") returns "exp_basic_info.join_ts".
     */
    private static String qualifyColumn(String table, String column) {
        return String.format("%s.%s", table, column);
    }
}
