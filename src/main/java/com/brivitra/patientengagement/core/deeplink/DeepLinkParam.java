/*
 * Keys of the parameter map an IDeepLink carries.
 */
package com.brivitra.patientengagement.core.deeplink;

public enum DeepLinkParam {
    WprId,
    RemoteOrgId
}
