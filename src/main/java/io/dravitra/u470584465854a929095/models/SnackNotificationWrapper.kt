package io.dravitra.u470584465854a929095.models

import android.content.Context
import android.support.annotation.ColorInt

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.services.SnackNotification

data class SnackNotificationWrapper(
        val title: String,
        val snackNotification: SnackNotification,
        val cls: (Context) -> Unit,
        @ColorInt val backgroundColor: Int = R.color.colorPrimary)
