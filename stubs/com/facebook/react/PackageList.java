// Stand-in for React Native's Android library (not served by the registry): the autolinked packages, none here.
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // This stub always returns an empty list, whereas React Native's generated PackageList
        // also returns its core package and every autolinked one.
        return new ArrayList<>();
    }
}
