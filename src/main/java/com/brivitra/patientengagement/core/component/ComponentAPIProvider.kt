/*
 * Holds a ConcurrentHashMap from key to API in the one instance the companion exposes; registering
 * again under a key replaces the earlier API.
 */
package com.brivitra.patientengagement.core.component

import java.util.concurrent.ConcurrentHashMap

/**
 * The one registry of component APIs: the application registers each implementation under its key,
 * components look them up by key and the interface they need.
 */
class ComponentAPIProvider private constructor() {

    private val componentAPIs = ConcurrentHashMap<ComponentAPIKey, IComponentAPI>()

    fun registerComponentAPI(key: ComponentAPIKey, componentAPI: IComponentAPI) {
        componentAPIs[key] = componentAPI
    }

    fun <T> getComponentAPI(key: ComponentAPIKey, componentClass: Class<T>): T? {
        val componentAPI = componentAPIs[key]
        // Null when nothing is registered or the API does not implement componentClass; isInstance
        // is false for null, so one check covers both.
        return if (componentClass.isInstance(componentAPI)) componentClass.cast(componentAPI) else null
    }

    companion object {
        private val instance = ComponentAPIProvider()

        @JvmStatic
        fun getInstance(): ComponentAPIProvider = instance

        fun <T> getComponentAPI(key: ComponentAPIKey, componentClass: Class<T>): T? = instance.getComponentAPI(key, componentClass)
    }
}
