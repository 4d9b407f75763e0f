package com.solvimex.devwrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts mainActivityClass, which the subclass sets before calling onCreate, and finishes.
 */
public class SplashActivity extends Activity {
    protected Class<? extends Activity> mainActivityClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, mainActivityClass));
        finish();
    }
}
