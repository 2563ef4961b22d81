/*
 * Stand-in for Google Play services' connection result (Play services are not rebuilt here).
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
