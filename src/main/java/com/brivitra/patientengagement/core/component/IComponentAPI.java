package com.brivitra.patientengagement.core.component;

/**
 * Marker for the APIs a component offers through the {@link ComponentAPIProvider}.
 */
public interface IComponentAPI {
}
