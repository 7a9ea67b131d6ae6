package com.brinenia.app

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/** Robolectric starts no ContentProvider, so androidx.startup never initializes WorkManager: do it here. */
class TestApp : BrineniaApp() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
