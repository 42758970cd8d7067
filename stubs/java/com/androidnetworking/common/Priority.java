/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking), which is not served:
 * the request priority, which sets the priority of the download thread.
 */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
