/*
 * Keeps one instance that each init replaces, holding an SQLiteOpenHelper and a single-thread
 * executor. Every public call wraps its database work in run, which catches any failure, falls
 * back to a given value and hands the result to the listener. Prefs are keyed by (module, key) and
 * replaced on conflict. Local records are read by type in insert order and deleted by _id.
 */
package com.dravovik.crashsight.crashreport.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravovik.crashsight.CrashModule;
import com.dravovik.crashsight.StoragePrefix;
import com.dravovik.crashsight.crashreport.common.utils.ELog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's storage: one SQLite database (StoragePrefix.processPrefix() + "crashSight_db") with the modules' prefs
 * (module id, key, bytes) and the local records that a process leaves for its next launch.
 * All work runs in order on one worker thread; a sync call waits for its result, an async one
 * answers the listener (if any) when done.
 */
public class DbManager {

    public static final String DB_NAME = "crashSight_db";
    private static final int DB_VERSION = 1;
    private static final String T_PREF = "t_pf";
    private static final String T_LOCAL_RECORD = "t_lr";

    /**
     * Told the result of an async call.
     */
    public interface DbListener<T> {
        void onResult(T result);
    }

    private static DbManager sInstance;

    private final SQLiteOpenHelper helper;
    private final ExecutorService worker;
    /**
     * Set by the thread factory, so run can tell when it is called from inside a queued task.
     */
    private volatile Thread workerThread;

    private DbManager(Context context) {
        // The name carries the process prefix, so a process "pkg:push" opens "push_crashSight_db"
        // and the main process opens "crashSight_db".
        this.helper = new SQLiteOpenHelper(context, StoragePrefix.processPrefix() + DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + T_PREF + " (module INTEGER NOT NULL,"
                        + " key TEXT NOT NULL, value BLOB, PRIMARY KEY (module, key))");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + T_LOCAL_RECORD + " (_id INTEGER"
                        + " PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, process TEXT,"
                        + " time INTEGER, datas BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        this.worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CS-db");
            // A daemon thread does not keep the JVM from exiting.
            thread.setDaemon(true);
            workerThread = thread;
            return thread;
        });
    }

    /**
     * Opens (and on a first launch creates) the database of this process for the registered
     * modules.
     */
    public static synchronized DbManager init(Context context, List<CrashModule> modules) {
        // A second init stops the old executor from taking new tasks. Tasks already queued there
        // still run, against the old helper.
        if (sInstance != null) {
            sInstance.worker.shutdown();
        }
        sInstance = new DbManager(context);
        try {
            // Opening here runs onCreate on a first launch. A failure is only logged; each later
            // task calls getWritableDatabase or getReadableDatabase again inside run.
            sInstance.helper.getWritableDatabase();
        } catch (Throwable e) {
            ELog.error(e);
        }
        ELog.debug("[db] %s open, %d modules", StoragePrefix.processPrefix() + DB_NAME, modules == null ? 0 : modules.size());
        return sInstance;
    }

    /**
     * null until init.
     */
    public static synchronized DbManager getInstance() {
        return sInstance;
    }

    /**
     * When sync is true, this waits on future.get and returns the task's value; otherwise it
     * returns null at once and callers give that null their own meaning. failed is returned when
     * the task throws, and also when submitting or waiting fails, for example a submit rejected
     * after shutdown. In that second case the listener is not told.
     */
    private <T> T run(Callable<T> task, T failed, DbListener<T> listener, boolean sync) {
        Callable<T> guarded = () -> {
            T result;
            try {
                result = task.call();
            } catch (Throwable e) {
                ELog.error(e);
                result = failed;
            }
            if (listener != null) {
                listener.onResult(result);
            }
            return result;
        };
        try {
            // Submitting and waiting from the worker itself would block its only thread on its own
            // queue. So the task runs inline, and its result is returned even when sync is false.
            if (Thread.currentThread() == workerThread) {
                return guarded.call();
            }
            Future<T> future = worker.submit(guarded);
            return sync ? future.get() : null;
        } catch (Throwable e) {
            ELog.error(e);
            return failed;
        }
    }

    /**
     * Keeps value under (module, key), replacing what was there. Async: true once queued.
     */
    public boolean savePref(int module, String key, byte[] value,
            DbListener<Boolean> listener, boolean sync) {
        Boolean done = run(() -> {
            ContentValues values = new ContentValues();
            values.put("module", module);
            values.put("key", key);
            values.put("value", value);
            // insertWithOnConflict returns -1 on error, so any row id of 0 or more counts as
            // saved.
            return helper.getWritableDatabase().insertWithOnConflict(T_PREF, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        }, false, listener, sync);
        // Only the async path yields null, so an async call reports true.
        return done == null || done;
    }

    /**
     * All prefs of a module by key. Async: null here, the map goes to the listener.
     */
    public Map<String, byte[]> loadPrefs(int module, DbListener<Map<String, byte[]>> listener,
            boolean sync) {
        return run(() -> {
            Map<String, byte[]> prefs = new HashMap<String, byte[]>();
            try (Cursor cursor = helper.getReadableDatabase().query(T_PREF,
                    new String[] {"key", "value"}, "module = ?",
                    new String[] {String.valueOf(module)}, null, null, null)) {
                while (cursor.moveToNext()) {
                    // (module, key) is the primary key, so each key appears once per module and no
                    // entry is overwritten.
                    prefs.put(cursor.getString(0), cursor.getBlob(1));
                }
            }
            return prefs;
        }, null, listener, sync);
    }

    /**
     * True when a pref was removed. Async: true once queued.
     */
    public boolean removePrefs(int module, String key, DbListener<Boolean> listener,
            boolean sync) {
        // delete returns the number of rows removed, so a missing key gives false.
        Boolean done = run(() -> helper.getWritableDatabase().delete(T_PREF,
                "module = ? AND key = ?", new String[] {String.valueOf(module), key}) > 0,
                false, listener, sync);
        return done == null || done;
    }

    /**
     * The records of one type, oldest first.
     */
    public List<LocalRecordBean> loadLocalRecord(int type) {
        return run(() -> {
            List<LocalRecordBean> records = new ArrayList<LocalRecordBean>();
            try (Cursor cursor = helper.getReadableDatabase().query(T_LOCAL_RECORD,
                    new String[] {"_id", "process", "datas"}, "type = ?",
                    new String[] {String.valueOf(type)}, null, null, "_id ASC")) {
                while (cursor.moveToNext()) {
                    LocalRecordBean bean = new LocalRecordBean();
                    bean._id = cursor.getLong(0);
                    bean.recordProcess = cursor.getString(1);
                    bean.datas = cursor.getBlob(2);
                    records.add(bean);
                }
            }
            return records;
        }, null, null, true);
    }

    public void removeLocalRecord(List<LocalRecordBean> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // Runs synchronously, deleting one row per bean by _id. A bean with no matching row just
        // adds 0 to the count.
        run(() -> {
            SQLiteDatabase db = helper.getWritableDatabase();
            int removed = 0;
            for (LocalRecordBean bean : records) {
                removed += db.delete(T_LOCAL_RECORD, "_id = ?",
                        new String[] {String.valueOf(bean._id)});
            }
            return removed;
        }, 0, null, true);
    }
}
