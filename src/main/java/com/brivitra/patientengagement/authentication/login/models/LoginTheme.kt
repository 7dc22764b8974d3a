package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * The theme the login screen of an organization is drawn with.
 */
class LoginTheme(context: Context, val theme: IPETheme)
