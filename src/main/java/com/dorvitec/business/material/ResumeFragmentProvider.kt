package com.dorvitec.business.material

import androidx.fragment.app.Fragment

/** Makes the screen shown while the resume material loads. */
fun interface ResumeFragmentProvider {
    fun createFragment(): Fragment
}
