/*
 * Sources a deep link can come from; PushNotification is the only one.
 */
package com.brivitra.patientengagement.core.deeplink;

/**
 * Where a deep link came from.
 */
public enum DeepLinkContext {
    PushNotification
}
