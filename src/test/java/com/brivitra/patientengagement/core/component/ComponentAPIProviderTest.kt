/*
 * Checks that the component API provider hands back an API only for the key it was registered
 * under, and only when that API implements the requested interface. OnboardingStandIn implements
 * IComponentAPI and nothing more, so the lookup for IApplicationComponentAPI must give null.
 */
package com.brivitra.patientengagement.core.component

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ComponentAPIProviderTest {
    private class OnboardingStandIn : IComponentAPI

    @Test
    fun returnsWhatWasRegisteredUnderItsKeyOnly() {
        val api = OnboardingStandIn()
        val provider = ComponentAPIProvider.getInstance()
        provider.registerComponentAPI(ComponentAPIKey.Onboarding, api)

        assertSame(api, provider.getComponentAPI(ComponentAPIKey.Onboarding, IComponentAPI::class.java))
        assertNull(provider.getComponentAPI(ComponentAPIKey.InfectionControl, IComponentAPI::class.java))
        // Registered, but not of the asked-for interface.
        assertNull(provider.getComponentAPI(ComponentAPIKey.Onboarding, IApplicationComponentAPI::class.java))
    }
}
