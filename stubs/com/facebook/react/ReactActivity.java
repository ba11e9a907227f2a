package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for React Native's ReactActivity, which is not served here: it runs no JavaScript.
 * It asks getMainComponentName() and shows that component's name on its screen.
 */
public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }
}
