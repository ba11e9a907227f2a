package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error to the user as a Toast; run it on the main thread.
 */
public class ErrorReporter implements Runnable {
    private final Context context;
    private final String name;
    private final String desc;

    public ErrorReporter(Context context, String name, String desc) {
        this.context = context;
        this.name = name;
        this.desc = desc;
    }

    @Override
    public void run() {
        Toast.makeText(context, name + ": " + desc, Toast.LENGTH_LONG).show();
    }
}
