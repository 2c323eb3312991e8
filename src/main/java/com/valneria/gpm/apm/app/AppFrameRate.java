package com.valneria.gpm.apm.app;

/**
 * The app's frame-rate record; ApmModule keeps a field of this type and fills none of it.
 */
public class AppFrameRate {
}
