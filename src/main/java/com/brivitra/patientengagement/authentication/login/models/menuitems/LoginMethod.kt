/*
 * Subclasses LoginFeature so a login method gets the same URI handling, and builds one from a
 * parsed configuration entry.
 */
package com.brivitra.patientengagement.authentication.login.models.menuitems

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile

/**
 * Another way to log in or sign up offered on the login screen.
 */
class LoginMethod() : LoginFeature() {
    constructor(method: LoginConfigurationFile.Feature, language: String) : this() {
        name = method.name?.getString(language)
        uri = method.uri
    }
}
