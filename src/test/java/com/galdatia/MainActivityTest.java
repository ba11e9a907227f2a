/*
 * Starts MainActivity through Robolectric and checks the text view that ReactActivity.onCreate
 * sets as the content, which shows getMainComponentName().
 */
package com.galdatia;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheMainComponentsName() {
        // setup drives create, start and resume. try-with-resources closes the controller
        // afterwards.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            ViewGroup content = controller.get().findViewById(android.R.id.content);
            // The first child of the content view is the TextView set in onCreate.
            String shown = ((TextView) content.getChildAt(0)).getText().toString();
            System.out.println("MainActivity shows: " + shown);
            assertEquals("ProtectionManager", shown);
        }
    }
}
