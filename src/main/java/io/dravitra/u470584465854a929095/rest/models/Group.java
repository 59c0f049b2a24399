/*
 * Holds a group as the server sends it. Member counts come from the member list, and isApprovable
 * comes from the access-control setting. The profile photo prefers the group's own photo over the
 * displayed one, and the body image is that photo's high URL. A click opens GroupActivity with the
 * numeric id, and wall posts go through the backend on an IO thread and arrive on the main thread.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.content.Intent;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.GroupActivity;
import io.dravitra.u470584465854a929095.rest.Backend;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A group (club); isMember is as seen by the account that asked.
 */
public class Group extends BaseWall implements Owner, WallTextable {

    private String name;

    private String description;

    private Location location;

    private GroupMemberAccessControl groupMemberAccessControl;

    private List<CustomField> customFields;

    /**
     * Starts as an empty list, which getTotalMembers iterates without a null check.
     */
    private List<GroupMember> members = new ArrayList<>();

    private boolean isMember;

    private Photo profilePhoto;

    private Photo profileCoverPhoto;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public GroupMemberAccessControl getGroupMemberAccessControl() {
        return groupMemberAccessControl;
    }

    public void setGroupMemberAccessControl(GroupMemberAccessControl groupMemberAccessControl) {
        this.groupMemberAccessControl = groupMemberAccessControl;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    /**
     * Follows members, so joins and leaves applied to the list show at once.
     */
    public int getTotalMembers() {
        int total = 0;
        for (GroupMember member : members) {
            // Only MEMBER counts, so people WAITING_FOR_APPROVAL are left out. For example, three
            // members and one waiting give 3.
            if (member.getStatus() == GroupStatus.MEMBER) {
                total++;
            }
        }
        return total;
    }

    /**
     * A non-public group takes members only after the owner approves them.
     */
    public boolean isApprovable() {
        // A missing access-control value counts as not approvable.
        return groupMemberAccessControl != null && groupMemberAccessControl != GroupMemberAccessControl.PUBLIC;
    }

    @Override
    public String getBodyImageURL() {
        Photo photo = getProfilePhoto();
        // Unlike Event there is no map fallback; with no photo the body image is null.
        return photo != null ? photo.getHighURL() : null;
    }

    @Override
    public Photo getProfilePhoto() {
        return profilePhoto != null ? profilePhoto : getDisplayedPhoto();
    }

    @Override
    public Photo getProfileCoverPhoto() {
        return profileCoverPhoto;
    }

    @Override
    public void onClick(Context context) {
        Intent intent = new Intent(context, GroupActivity.class);
        // getIdStr must parse as a long, or Long.parseLong throws NumberFormatException.
        intent.putExtra(GroupActivity.ID, Long.parseLong(getIdStr()));
        context.startActivity(intent);
    }

    @Override
    public Observable<Feed> postWallText(Backend backend, TextWallMessage text) {
        // The request runs on the IO scheduler and results arrive on the main thread for view
        // updates.
        return backend.getGroupWallMessage().post(getId(), text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The page of this group on the web site, e.g. ".../group/12".
     */
    public String getURL(Context context) {
        // Built from the root URL resource and the id, with the same layout as Event.getURL but
        // the "/group/" path.
        return context.getString(R.string.setting_root_url) + "/group/" + getId();
    }

    public String getShareText(Context context) {
        return "\"" + name + "\" " + context.getString(R.string.get_a_look_at) + " " + getURL(context);
    }
}
