/*
 * Declares a Firebase app lifecycle listener that adds no methods or state of its own.
 */
package app.lifecycle;

import com.google.firebase.FirebaseAppLifecycleListener;

public final class DefaultAppLifecycleListener implements FirebaseAppLifecycleListener {}
