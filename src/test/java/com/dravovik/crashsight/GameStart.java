package com.dravovik.crashsight;

import app.GameActivity;

import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.crash.CrashManager;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * Test helper: the crash reporter's process state lives in statics, which one JVM keeps from test
 * to test. newProcess() forgets it, as a new process of the app would; the app's files stay.
 */
final class GameStart {

    private GameStart() {
    }

    static void newProcess() {
        try {
            set(CrashSightSdk.class, "initialized", false);
            set(ComInfoManager.class, "sComInfo", null);
            set(CrashAttachmentManager.class, "sCrashAttachment", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        CrashSightSdk.modules.clear();
        CrashSightSdk.isDebugMode = false;
        ComInfoManager.userId = "unknown";
        ComInfoManager.lastUserId = "";
        ComInfoManager.bufferedMaps = "";
        ELog.isEnable = false;
        CcStrategy.getInstance().onHandleStrategyReceived(null);
        CrashManager.MAX_CRASH_LOG_LENGTH = 30000;
    }

    /** A new process of the game: its launcher activity, which calls init2. */
    static GameActivity launch() {
        newProcess();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static void set(Class<?> type, String name, Object value)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
