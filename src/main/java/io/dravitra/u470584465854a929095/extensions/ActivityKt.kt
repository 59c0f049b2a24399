package io.dravitra.u470584465854a929095.extensions

import android.app.Activity
import android.app.ActivityManager
import android.content.Context

// true if a running task has a base activity from this app's package
fun Activity.isRunning(): Boolean {
    val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE)

    for (task in runningTaskInfos) {
        // Case is ignored, so package names differing only in letter case still match.
        if (task.baseActivity.packageName.toLowerCase() == this.packageName.toLowerCase())
            return true
    }

    return false

}
