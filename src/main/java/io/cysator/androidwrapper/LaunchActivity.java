/*
 * Sets MainActivity as the splash screen's target class before the inherited onCreate runs.
 */
package io.cysator.androidwrapper;

import android.os.Bundle;

import com.solvimex.devwrapper.SplashActivity;

public class LaunchActivity extends SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.mainActivityClass = MainActivity.class;
        super.onCreate(savedInstanceState);
    }
}
