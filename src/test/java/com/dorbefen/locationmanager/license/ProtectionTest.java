/*
 * Tests the licence and plugin checks. Starting the library with no licence key logs an error
 * banner, shows a Toast once the main looper runs, and leaves Settings without permission. A
 * plugin set up through setupPlugin is recorded in TSConfig under the empty event name, yet
 * checkPlugin still returns false. Loading a plugin whose class does not exist logs a
 * ClassNotFoundException.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.security.IntegrityChecker;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Searches Robolectric's captured log for an error-level entry whose message contains the
     * text.
     */
    private static boolean errorLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theLicenceCheckOnLibraryStartRefusesWithoutAKey() {
        BackgroundGeolocation.getInstance(context);
        // The error is logged while the instance is created, but the Toast only appears after the
        // main looper runs its posted work.
        assertTrue(errorLogged("╔"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(Settings.hasPermission(context));
    }

    @Test
    public void anUnsignedPluginStaysInactive() {
        IntegrityChecker.getInstance().setupPlugin(context, IntegrityChecker.pluginEventId);
        // The empty event name maps to the plugin id that was just set up.
        assertEquals(IntegrityChecker.pluginEventId, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(IntegrityChecker.getInstance().checkPlugin(context));
    }

    @Test
    public void loadPluginsLogsAPluginClassItCannotLoad() throws Exception {
        IntegrityChecker.getInstance().loadPlugins(context, new JSONObject().put("plugin", IntegrityChecker.pluginEventId));
        assertTrue(errorLogged("ClassNotFoundException"));
    }
}
