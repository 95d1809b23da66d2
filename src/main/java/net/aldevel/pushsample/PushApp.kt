/*
 * Builds the process-wide PushRuntime in Application.onCreate, which Android runs before any
 * activity or service of the app is created.
 */
package net.aldevel.pushsample

import android.app.Application

/** Creates the one PushRuntime of the process. */
class PushApp : Application() {
    lateinit var runtime: PushRuntime

    override fun onCreate() {
        super.onCreate()
        runtime = PushRuntime(this)
    }
}
