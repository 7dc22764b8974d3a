/*
 * Flags that change how a deep link is opened.
 */
package com.brivitra.patientengagement.core.deeplink;

public enum DeepLinkOption {
    /** Switch to the person the link names before opening it. */
    SwitchPersonContext,
    /** Wait until the person's security points are loaded. */
    AwaitSecurity
}
