package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.content.Intent
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.rest.Backend
import java.net.URL
import rx.Observable

/**
 * A group (club); isMember is as seen by the account that asked.
 */
class Group : BaseWall(), Owner, WallTextable {
    var name: String? = null
    var description: String? = null
    var location: Location? = null
    var groupMemberAccessControl: GroupMemberAccessControl? = null
    var customFields: List<CustomField>? = null
    var members: MutableList<GroupMember> = mutableListOf()
    var isMember: Boolean = false
    private var profilePhoto: Photo? = null
    private var profileCoverPhoto: Photo? = null

    /**
     * Follows members, so joins and leaves applied to the list show at once.
     */
    val totalMembers: Int
        get() = members.count { it.status == null || it.status == GroupStatus.MEMBER }

    /**
     * A non-public group takes members only after the owner approves them.
     */
    val isApprovable: Boolean
        get() = groupMemberAccessControl != null && groupMemberAccessControl != GroupMemberAccessControl.PUBLIC

    override val bodyImageURL: String?
        get() = (profilePhoto ?: displayedPhoto)?.highURL

    override fun getProfilePhoto(): Photo? = profilePhoto ?: displayedPhoto

    override fun getProfileCoverPhoto(): Photo? = profileCoverPhoto

    override fun onClick(context: Context) {
        val intent = Intent(context, GroupActivity::class.java)
        intent.putExtra(GroupActivity.ID, idStr.toLong())
        context.startActivity(intent)
    }

    override fun postWallText(backend: Backend, message: TextWallMessage): Observable<Feed> {
        return backend.groupWallMessage.post(id, message).prepareAsync()
    }

    fun getURL(context: Context): URL {
        return URL(context.getString(R.string.setting_root_url) + "/group/" + id)
    }

    fun getShareText(context: Context): String {
        return "\"" + name + "\" " + context.getString(R.string.get_a_look_at) + " " + getURL(context)
    }
}
