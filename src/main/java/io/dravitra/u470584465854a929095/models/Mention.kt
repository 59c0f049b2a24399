/*
 * Adapts a REST Base object to the Spyglass Mentionable interface so it can be offered as a
 * mention suggestion.
 */
package io.dravitra.u470584465854a929095.models

import android.annotation.SuppressLint
import android.os.Parcel

import com.linkedin.android.spyglass.mentions.Mentionable

import io.dravitra.u470584465854a929095.rest.models.Base

@SuppressLint("ParcelCreator")
data class Mention(var base: Base) : Mentionable {

    /**
     * Uses 0 as the id when base has none.
     */
    override fun getSuggestibleId(): Int = base.id?.toInt() ?: 0

    override fun getSuggestiblePrimaryText(): String = base.displayedName ?: "no name"

    /**
     * Backspace removes the whole mention at once rather than letter by letter.
     */
    override fun getDeleteStyle(): Mentionable.MentionDeleteStyle = Mentionable.MentionDeleteStyle.FULL_DELETE


    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
    }

    /**
     * Every display mode shows the same primary text.
     */
    override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode): String = suggestiblePrimaryText
}
