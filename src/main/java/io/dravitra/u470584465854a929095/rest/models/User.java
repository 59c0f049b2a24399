/*
 * Models a member as read from the server and adds the behaviour its screens need. Names, sorting
 * and sharing all start from getDisplayedName, inherited from BaseWall. A click opens UserActivity
 * with the numeric id, and wall posts go through Backend's user wall message endpoint. The friend
 * flags and distance are plain fields that callers may update after an action.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.content.Intent;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.UserActivity;
import io.dravitra.u470584465854a929095.rest.Backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A member (or the account itself). isFriend and isRequestedAsFriend are as seen by the account
 * that asked; distance is in metres from it when the search had a position.
 */
public class User extends BaseWall implements Owner, WallTextable, Sortable {

    private String firstName;

    private String lastName;

    private String fullName;

    private String email;

    private String password;

    private Gender gender;

    private Date dateOfBirth;

    private String presentation;

    private Location livingLocation;

    private String livingPlaceName;

    /**
     * Starts as an empty UserSettings, so a freshly built user has settings to fill; it becomes
     * null only if it is replaced by null.
     */
    private UserSettings userSettings = new UserSettings();

    private UserStat userStat;

    private UserFlag flag;

    private Status currentStatus;

    private List<CustomField> customFields;

    private List<User> commonFriends;

    private boolean isFriend;

    private boolean isRequestedAsFriend;

    /**
     * A primitive, so it reads 0 when no distance was given.
     */
    private int distance;

    private Photo profilePhoto;

    private Photo profileCoverPhoto;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getPresentation() {
        return presentation;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public Location getLivingLocation() {
        return livingLocation;
    }

    public void setLivingLocation(Location livingLocation) {
        this.livingLocation = livingLocation;
    }

    public String getLivingPlaceName() {
        return livingPlaceName;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public UserStat getUserStat() {
        return userStat;
    }

    public UserFlag getFlag() {
        return flag;
    }

    public Status getCurrentStatus() {
        return currentStatus;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public List<User> getCommonFriends() {
        return commonFriends;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public boolean isRequestedAsFriend() {
        return isRequestedAsFriend;
    }

    public void setRequestedAsFriend(boolean requestedAsFriend) {
        isRequestedAsFriend = requestedAsFriend;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    @Override
    public Photo getProfilePhoto() {
        // Falls back to the photo BaseWall displays, so a user without a dedicated profile photo
        // still shows a picture when that one is set.
        return profilePhoto != null ? profilePhoto : getDisplayedPhoto();
    }

    @Override
    public Photo getProfileCoverPhoto() {
        return profileCoverPhoto;
    }

    @Override
    public String getSortString() {
        // Users are sorted by the same name the lists show.
        return getDisplayedName();
    }

    /**
     * The displayed name, then the living place when known.
     */
    public List<String> getDisplayedNameWithLivingPlace() {
        List<String> list = new ArrayList<>();
        // The empty string keeps the name slot first even when no name is known, e.g. no name and
        // place "Springfield" gives ["", "Springfield"].
        list.add(getDisplayedName() != null ? getDisplayedName() : "");
        if (livingPlaceName != null) {
            list.add(livingPlaceName);
        }
        return list;
    }

    /**
     * The first name, else the first word of the displayed name.
     */
    public String getFirstNameFromDisplayedName() {
        if (firstName != null) {
            return firstName;
        }
        String name = getDisplayedName();
        // Trimming first keeps a leading space from giving an empty first word: " Ann Lee" becomes
        // "Ann Lee" and then "Ann". A one-word name is returned whole, and an empty name gives an
        // empty string.
        return name != null ? name.trim().split(" ")[0] : null;
    }

    /**
     * No gender strings exist in the resources yet, so the value's name is shown, e.g. "Female".
     */
    public String getGenderStr(Context context) {
        if (gender == null) {
            return context.getString(R.string._unknown);
        }
        // The first character is kept as the enum writes it and the rest is lower-cased.
        return gender.name().charAt(0) + gender.name().substring(1).toLowerCase();
    }

    @Override
    public void onClick(Context context) {
        Intent intent = new Intent(context, UserActivity.class);
        // The extra is a long parsed from getIdStr, so a non-numeric id string throws
        // NumberFormatException before the screen opens.
        intent.putExtra("id", Long.parseLong(getIdStr()));
        context.startActivity(intent);
    }

    @Override
    public Observable<Feed> postWallText(Backend backend, TextWallMessage text) {
        // The request runs on the io scheduler and its Feed arrives on the main thread, so
        // subscribers may update views directly.
        return backend.getUserWallMessage().post(getId(), text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The page of this user on the web site, e.g. ".../user/12".
     */
    public String getURL(Context context) {
        // The root comes from the setting_root_url string resource, so every user link follows it.
        return context.getString(R.string.setting_root_url) + "/user/" + getId();
    }

    public String getShareText(Context context) {
        // Gives the quoted name, the get_a_look_at phrase and the page URL, separated by spaces;
        // Java string concatenation writes a null name as "null".
        return "\"" + getDisplayedName() + "\" " + context.getString(R.string.get_a_look_at) + " " + getURL(context);
    }
}
