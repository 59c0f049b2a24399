package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.content.Intent
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.rest.Backend
import java.net.URL
import java.util.Date
import rx.Observable

/**
 * A member (or the account itself). isFriend and isRequestedAsFriend are as seen by the account
 * that asked.
 */
class User : BaseWall(), Owner, WallTextable {
    var firstName: String? = null
    var lastName: String? = null
    var fullName: String? = null
    var email: String? = null
    var password: String? = null
    var gender: Gender? = null
    var dateOfBirth: Date? = null
    var presentation: String? = null
    var livingLocation: Location? = null
    var livingPlaceName: String? = null
    var userSettings: UserSettings = UserSettings()
    var userStat: UserStat? = null
    var flag: UserFlag? = null
    var currentStatus: Status? = null
    var customFields: List<CustomField>? = null
    var commonFriends: List<User>? = null
    var isFriend: Boolean = false
    var isRequestedAsFriend: Boolean = false
    private var profilePhoto: Photo? = null
    private var profileCoverPhoto: Photo? = null

    override fun getProfilePhoto(): Photo? = profilePhoto ?: displayedPhoto

    override fun getProfileCoverPhoto(): Photo? = profileCoverPhoto

    override fun onClick(context: Context) {
        val intent = Intent(context, UserActivity::class.java)
        intent.putExtra("id", idStr.toLong())
        context.startActivity(intent)
    }

    override fun postWallText(backend: Backend, message: TextWallMessage): Observable<Feed> {
        return backend.userWallMessage.post(id, message).prepareAsync()
    }

    /**
     * The first word of the displayed name when no first name is set.
     */
    fun getFirstNameFromDisplayedName(): String? {
        return firstName ?: displayedName?.trim()?.split(" ")?.firstOrNull()
    }

    /**
     * No gender strings exist in the resources yet, so the value's name is shown, e.g. "Female".
     */
    fun getGenderStr(context: Context): String {
        return gender?.name?.let { it.substring(0, 1) + it.substring(1).lowercase() }
                ?: context.getString(R.string._unknown)
    }

    fun getURL(context: Context): URL {
        return URL(context.getString(R.string.setting_root_url) + "/user/" + id)
    }

    fun getShareText(context: Context): String {
        return "\"" + displayedName + "\" " + context.getString(R.string.get_a_look_at) + " " + getURL(context)
    }
}
