/*
 * Tests TSLog's level filter and TSLogReader. At level 3, info records and error records with
 * their exception are kept, and debug records are dropped. destroyLog then reports success and
 * empties the log, so getLog returns null.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    @Test
    public void recordsWithinTheLevelAreReadBackUntilTheLogIsDestroyed() {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication());
        // Level 3 keeps info and error but drops debug. Level 5 is set only after the three
        // records are written.
        TSLog.setLogLevel(3);
        TSLog.logger.info("kept info");
        TSLog.logger.error("kept error", new IllegalStateException("the cause"));
        TSLog.logger.debug("dropped debug");
        TSLog.setLogLevel(5);

        String log = TSLogReader.getLog();
        assertTrue(log.contains("INFO kept info"));
        // The exception's text follows the message on the next line.
        assertTrue(log.contains("ERROR kept error\njava.lang.IllegalStateException: the cause"));
        assertFalse(log.contains("dropped debug"));

        // A one-element array lets the anonymous callback set a flag the test reads. The check
        // right after expects destroyLog to call back before it returns.
        final boolean[] destroyed = {false};
        bgGeo.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                destroyed[0] = true;
            }

            @Override
            public void onFailure(String error) {
                fail(error);
            }
        });
        assertTrue(destroyed[0]);
        assertNull(TSLogReader.getLog());
    }
}
