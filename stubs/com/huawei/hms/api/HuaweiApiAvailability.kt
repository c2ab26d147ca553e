// Stand-in for Huawei Mobile Services, which no registry serves: a service this device doesn't have.
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
    /** never 0 (success): HMS is not on this device */
    fun isHuaweiMobileServicesAvailable(context: Context): Int = SERVICE_MISSING

    companion object {
        const val SERVICE_MISSING = 1
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = instance
    }
}
