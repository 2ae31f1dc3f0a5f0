// Stand-in for React Native's Android library (not served by the registry): an androidx
// ComponentActivity whose resume, pause and destroy reach the React host through its delegate.
package com.facebook.react;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public abstract class ReactActivity extends ComponentActivity {
    private ReactActivityDelegate delegate;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only builds the delegate; React Native's ReactActivity also has the delegate load the
        // main component as its content.
        delegate = createReactActivityDelegate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onPause() {
        delegate.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }
}
