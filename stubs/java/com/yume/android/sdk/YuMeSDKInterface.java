/*
 * Stand-in for the YuMe video ad SDK's YuMeSDKInterface: the app only declares a field of this
 * type.
 */
package com.yume.android.sdk;

public interface YuMeSDKInterface {
}
