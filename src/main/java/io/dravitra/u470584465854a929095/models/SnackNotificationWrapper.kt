package io.dravitra.u470584465854a929095.models

import android.content.Context
import android.support.annotation.ColorInt

import io.dravitra.u470584465854a929095.services.SnackNotification

data class SnackNotificationWrapper(
        val title: String,
        val snackNotification: SnackNotification,
        val cls: (Context) -> Unit,
        /** Without a colour the snack shows the theme's primary colour. */
        @ColorInt val backgroundColor: Int? = null)
