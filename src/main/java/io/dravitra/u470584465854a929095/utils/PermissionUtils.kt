/*
 * Wraps Dexter runtime-permission requests for fixed permission groups and for any list of
 * permissions. Every request goes through requestPermissions. It runs the callback only when all
 * requested permissions are granted. Otherwise it shows an explanatory dialog, and from there it
 * sends the user to the app's system settings page only when some permission was permanently
 * denied.
 */
package io.dravitra.u470584465854a929095.utils

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import io.dravitra.u470584465854a929095.R

object PermissionUtils {

    fun requestBasicPermissions(context: Context) {
        requestPermissions(
            context,
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        )
    }

    /**
     * onSuccess is passed straight through and runs only if both the SMS and phone-state
     * permissions end up granted.
     */
    fun requestSendSMSPermission(context: Context, onSuccess: (() -> Unit)? = null) {
        requestPermissions(
            context,
            arrayOf(
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE
            ), onSuccess = onSuccess
        )
    }


    fun requestReadContactsPermission(context: Context) {
        requestPermissions(
            context,
            arrayOf(
                Manifest.permission.READ_CONTACTS
            )
        )
    }

    fun requestPermissions(
        context: Context,
        permissions: Array<String>,
        onSuccess: (() -> Unit)? = null
    ) {
        try {
            // Dexter is initialized with the application context, while the dialog below still
            // uses the caller's context, which must be able to show a window.
            Dexter.initialize(context.applicationContext)
            Dexter.checkPermissions(object : MultiplePermissionsListener {
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // No rationale is shown here; continuing the token lets the system permission
                    // prompt appear anyway.
                    token.continuePermissionRequest()
                }

                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        onSuccess?.invoke()
                        return
                    }

                    AlertDialog.Builder(context)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_message)
                        .setPositiveButton(android.R.string.ok) { di, _ ->
                            di.dismiss()
                            // Only permanently denied permissions need the settings screen,
                            // because asking again would no longer prompt the user.
                            if (report.isAnyPermissionPermanentlyDenied) {
                                goToAppPermissionsSettings(context)
                            }
                        }.show()
                }
            }, permissions.toList())
        } catch(e: Exception) {
            // Any failure while starting the check is printed and swallowed, so the caller gets
            // neither onSuccess nor an error.
            e.printStackTrace()
        }
    }

    fun goToAppPermissionsSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
        // NEW_TASK is needed to start an activity from a context that is not an Activity, such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

}
