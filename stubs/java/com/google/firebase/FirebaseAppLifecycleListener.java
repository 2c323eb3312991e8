package com.google.firebase;

/**
 * Stand-in for Firebase's app lifecycle listener type (Firebase is not served here as a plain
 * jar). app.lifecycle.DefaultAppLifecycleListener implements it and calls nothing on it.
 */
public interface FirebaseAppLifecycleListener {
}
