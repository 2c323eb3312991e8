package com.fenvitix.api.push;

/** A local notification that the game asks a push plug-in to schedule. */
public class INTLLocalNotification {
}
