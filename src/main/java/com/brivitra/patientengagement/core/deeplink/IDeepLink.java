/*
 * Serializable, so a parsed link can be put in an intent; params map DeepLinkParam keys to values
 * of any type.
 */
package com.brivitra.patientengagement.core.deeplink;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * A parsed deep link: its URL, its parameters and the options for opening it.
 */
public interface IDeepLink extends Serializable {
    String getUrl();

    Map<DeepLinkParam, Object> getParams();

    Collection<DeepLinkOption> getDeepLinkOptions();
}
