/*
 * Hooks DeliveryRecovery into the start of every app process.
 */
package com.brinenia.app

import android.app.Application

open class BrineniaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        DeliveryRecovery.processStarted(this)
    }
}
