package com.brivitra.patientengagement.core.midlogin

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens shown in the middle of logging in (onboarding steps between the password
 * and the home page).
 */
open class MidLoginActivity : AppCompatActivity()
