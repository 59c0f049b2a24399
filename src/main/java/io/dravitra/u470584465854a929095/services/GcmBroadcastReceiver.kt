/*
 * Forwards every received push intent to NotificationIntentService as JobIntentService work.
 */
package io.dravitra.u470584465854a929095.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

/**
 * Hands each GCM push message, extras unchanged, to NotificationIntentService.
 */
class GcmBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        JobIntentService.enqueueWork(context, NotificationIntentService::class.java, JOB_ID, intent)
    }

    companion object {
        /**
         * JobIntentService expects one fixed job id per service class, so this value must stay the
         * same for every enqueue.
         */
        const val JOB_ID = 1000
    }
}
