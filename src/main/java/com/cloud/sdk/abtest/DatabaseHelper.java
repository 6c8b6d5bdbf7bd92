/*
 * Opens the "abtest.db" SQLite database at schema version 6 through one shared helper instance. On
 * a fresh install `onCreate` builds all seven tables. `onUpgrade` applies every step whose
 * threshold exceeds the stored version, so an old database reaches the same tables without losing
 * rows. Both methods run their SQL inside a transaction, report failures to `UsageReporter`, log
 * them, and do not rethrow.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The single helper shared by every caller of `getInstance`; the first context passed creates
     * it.
     */
    private static DatabaseHelper instance;

    DatabaseHelper(Context context) {
        super(context, "abtest.db", null, 6);
    }

    /**
     * Synchronized, so concurrent first calls cannot build two helpers over the same database
     * file.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Experiment table. `exp_name` is unique, and the column order here matches what `onUpgrade`
     * adds to older databases.
     */
    private static String basicInfoTableSql() {
        return String.format(
                "create table if not exists %s (" +
                        "%s integer primary key autoincrement, " +
                        " %s text not null unique, " +
                        " %s datetime default current_timestamp, %s int not null default 0, " +
                        "%s text, " +
                        " %s integer default 0, " +
                        " %s integer default 0, %s text)",
                "exp_basic_info", "exp_id", "exp_name",
                "last_modify_ts", "is_local_divert", "sync_status",
                "join_ts", "exp_attribute", "diversion_name");
    }

    /**
     * Consistent parameter table, one row per unique `param_name`.
     */
    private static String consistentParamTableSql() {
        return String.format(
                "create table if not exists %s (" +
                        "%s integer primary key autoincrement, " +
                        " %s text not null unique, " +
                        " %s text, " +
                        " %s int not null default 0, %s datetime default current_timestamp)",
                "consistent_param_info", "param_id",
                "param_name", "param_value", "param_consistent",
                "last_modify_ts");
    }

    private static String defaultParamTableSql() {
        return String.format(
                "create table if not exists %s (" +
                        "%s integer primary key autoincrement, " +
                        " %s text not null unique, " +
                        " %s text, %s datetime default current_timestamp, " +
                        " %s int not null default 0)",
                "exp_default_param_info", "default_param_id",
                "param_name", "param_value", "last_modify_ts",
                "param_consistent");
    }

    /**
     * `param_name` is unique across the whole table, not per experiment. Rows are removed by
     * cascade when their `exp_basic_info` row is deleted, which depends on foreign keys being
     * enabled in `onConfigure`.
     */
    private static String expParamTableSql() {
        return String.format(
                "create table if not exists %s (" +
                        "%s integer primary key autoincrement, " +
                        " %s text, " +
                        " %s text not null unique, " +
                        " %s text, " +
                        " %s datetime default current_timestamp, " +
                        " %s int not null default 0, " +
                        "foreign key (%s) references %s(%s) on delete cascade)",
                "exp_param_info", "param_id",
                "exp_name", "param_name", "param_value",
                "last_modify_ts", "param_consistent",
                "exp_name", "exp_basic_info", "exp_name");
    }

    /**
     * Local suite table keyed by a unique `base_exp_name`; `mode` defaults to 100.
     */
    private static String localSuitesTableSql() {
        return String.format(
                "create table if not exists %s (" +
                        "%s integer primary key autoincrement, " +
                        " %s datetime default current_timestamp, " +
                        "%s text not null unique, " +
                        " %s text, " +
                        " %s text, " +
                        " %s int not null default 100, " +
                        " %s text)",
                "local_exp_suites_info", "exp_suite_id",
                "last_modify_ts", "base_exp_name", "diversion",
                "fgprint", "mode",
                "exps");
    }

    /**
     * Per-parameter fetch records keyed directly by `param_name`; `param_get_sequence` defaults to
     * 0.
     */
    private static String paramGetTableSql() {
        return String.format(
                "create table if not exists %s (" +
                        "%s text primary key, " +
                        " %s text, " +
                        " %s text, " +
                        " %s int not null default 0, " +
                        " %s datetime default current_timestamp)",
                "param_get_info", "param_name",
                "param_value", "exp_name", "param_get_sequence",
                "last_modify_ts");
    }

    /**
     * Names of triggered diversions, each stored once.
     */
    private static String triggeredDiversionsTableSql() {
        return String.format(
                "create table if not exists %s (" +
                        "%s integer primary key autoincrement, " +
                        " %s text not null unique, " +
                        " %s datetime default current_timestamp)",
                "exp_triggered_diversions", "diversion_id",
                "diversion_name" , "last_modify_ts");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off by default. Without this, the cascade on `exp_param_info`
        // would not remove parameter rows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        } else {
            //setForeignKeyConstraintsEnabled is only available from API 16.
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ABTestLog.info("DatabaseHelper", "onCreate");
        try {
            // All seven tables are created together or not at all.
            db.beginTransaction();

            //事务部分执行
            db.execSQL(basicInfoTableSql());
            db.execSQL(expParamTableSql());
            db.execSQL(defaultParamTableSql());
            db.execSQL(triggeredDiversionsTableSql());
            db.execSQL(consistentParamTableSql());
            db.execSQL(localSuitesTableSql());
            db.execSQL(paramGetTableSql());

            //设置事务标识为成功，如果没有这句话，则事务自动回滚
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UsageReporter.recordSqliteException("onCreate", e.getMessage());
            ABTestLog.printException(e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ABTestLog.info("DatabaseHelper", "onUpgrade: oldVersion=[%d], newVersion=[%d]", oldVersion, newVersion);
        try {
            db.beginTransaction();

            //事务部分执行
            if (oldVersion < 2) {
                //exp_basic_info表增加字段is_local_divert, sync_status, join_ts
                String sqls1 = String.format("alter table %s add column %s integer not null default 0", "exp_basic_info", "is_local_divert");
                String sqls2 = String.format("alter table %s add column %s text ", "exp_basic_info", "sync_status");
                String sqls3 = String.format("alter table %s add column %s integer default 0", "exp_basic_info", "join_ts");
                db.execSQL(sqls1);
                db.execSQL(sqls2);
                db.execSQL(sqls3);
            }
            if (oldVersion < 3) {
                // The diversion table is created here with "if not exists", so creating it again
                // is harmless.
                db.execSQL(String.format("alter table %s add column %s integer default 0", "exp_basic_info", "exp_attribute"));
                db.execSQL(String.format("alter table %s add column %s text", "exp_basic_info", "diversion_name"));
                db.execSQL(triggeredDiversionsTableSql());
            }
            if (oldVersion < 4) {
                String defaultConsistent = String.format(
                        "alter table %s add column %s int not null default 0", "exp_default_param_info",
                        "param_consistent");
                String paramConsistent = String.format(
                        "alter table %s add column %s int not null default 0", "exp_param_info",
                        "param_consistent");

                db.execSQL(defaultConsistent);
                db.execSQL(paramConsistent);
                // Must come after the two `alter` statements above.
                db.execSQL(consistentParamTableSql());
            }
            if (oldVersion < 5) {
                db.execSQL(localSuitesTableSql());
            }
            if (oldVersion < 6) {
                db.execSQL(paramGetTableSql());
            }
            //设置事务标识为成功，如果没有这句话，则事务自动回滚
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UsageReporter.recordSqliteException("onUpgrade", e.getMessage());
            ABTestLog.printException(e);
        } finally {
            //结束事务
            db.endTransaction();
        }
    }
}
