/* Stand-in for the Facebook SDK's logging behaviours (an AAR): the one the plug-ins switch on. */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
