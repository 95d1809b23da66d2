package net.aldevel.pushsample

import android.content.Context

/** Return the process-wide runtime instance regardless of the callback-specific context wrapper. */
fun Context.runtime(): PushRuntime = (applicationContext as PushApp).runtime
