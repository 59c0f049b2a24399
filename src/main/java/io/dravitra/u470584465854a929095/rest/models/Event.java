/*
 * Holds one event as the server sends it and derives display state from it. getTotalMembers counts
 * the member list, while isAvailable and getEventTypeStrWithColor compare the end and start dates
 * with the device clock. A click opens EventActivity with the numeric id. postWallText posts
 * through the backend on an IO thread and delivers on the main thread. getURL and getShareText
 * build the shared link from the root URL resource and the id.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.EventActivity;
import io.dravitra.u470584465854a929095.rest.Backend;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * An event with seats; isMember is as seen by the account that asked. Dates are the server's UTC
 * values (see DateParser.getLocalDate).
 */
public class Event extends BaseWall implements Owner, WallTextable {

    private String name;

    private String description;

    private Date startDate;

    private Date endDate;

    private Location location;

    private int maxSeats;

    private int freeSeats;

    /**
     * Boxed so it can be absent; null means no distance was sent, hence the Nullable getter.
     */
    private Integer distanceInMeters;

    private boolean member;

    private boolean cancelled;

    private EventMemberAccessControl eventMemberAccessControl;

    private List<EventMember> eventMembers;

    private List<CustomField> customFields;

    /**
     * Read from the JSON key static_maps_url. getBodyImageURL falls back to it when there is no
     * displayed photo.
     */
    @SerializedName("static_maps_url")
    private String staticMapsURL;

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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getMaxSeats() {
        return maxSeats;
    }

    public void setMaxSeats(int maxSeats) {
        this.maxSeats = maxSeats;
    }

    public int getFreeSeats() {
        return freeSeats;
    }

    /**
     * Members going (wanting to, waiting for confirmation, or confirmed), counted on the member
     * list so joins and quits applied to it show at once.
     */
    public int getTotalMembers() {
        // Starts at zero, so a null member list gives 0.
        int total = 0;
        if (eventMembers != null) {
            for (EventMember member : eventMembers) {
                EventStatus status = member.getStatus();
                // WANT_TO_PARTICIPATE, WAITING_CONFIRMATION and CONFIRMED are counted; every other
                // status is not, WAITING_FOR_FREE_SEAT included. For example, members CONFIRMED,
                // WAITING_FOR_FREE_SEAT and HAS_CANCELLED give 1.
                if (status == EventStatus.WANT_TO_PARTICIPATE || status == EventStatus.WAITING_CONFIRMATION
                        || status == EventStatus.CONFIRMED) {
                    total++;
                }
            }
        }
        return total;
    }

    @android.support.annotation.Nullable
    public Integer getDistanceInMeters() {
        return distanceInMeters;
    }

    public boolean isMember() {
        return member;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Open to answers: not cancelled and not over yet.
     */
    public boolean isAvailable() {
        // A null endDate counts as never ending. Date.after is strict, so an end exactly at the
        // current millisecond is no longer available.
        return !cancelled && (endDate == null || endDate.after(new Date()));
    }

    public EventMemberAccessControl getEventMemberAccessControl() {
        return eventMemberAccessControl;
    }

    public void setEventMemberAccessControl(EventMemberAccessControl eventMemberAccessControl) {
        this.eventMemberAccessControl = eventMemberAccessControl;
    }

    public List<EventMember> getMembers() {
        return eventMembers;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public String getStaticMapsURL() {
        return staticMapsURL;
    }

    @Override
    public String getBodyImageURL() {
        // Uses the displayed photo's high URL when there is one, otherwise the static map URL,
        // which may also be null.
        return getDisplayedPhoto() != null ? getDisplayedPhoto().getHighURL() : staticMapsURL;
    }

    @Override
    public Photo getProfilePhoto() {
        return getDisplayedPhoto();
    }

    @Override
    public Photo getProfileCoverPhoto() {
        return profileCoverPhoto;
    }

    @Override
    public void onClick(Context context) {
        Intent intent = new Intent(context, EventActivity.class);
        // getIdStr must parse as a long, or Long.parseLong throws NumberFormatException.
        intent.putExtra(EventActivity.ID, Long.parseLong(getIdStr()));
        context.startActivity(intent);
    }

    @Override
    public Observable<Feed> postWallText(Backend backend, TextWallMessage text) {
        // The request runs on the IO scheduler and results arrive on the Android main thread, so
        // subscribers can update views directly.
        return backend.getEventWallMessage().post(getId(), text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The page of this event on the web site, e.g. ".../event/12".
     */
    public String getURL(Context context) {
        return context.getString(R.string.setting_root_url) + "/event/" + getId();
    }

    /**
     * The description, or the name when there is none.
     */
    public String getShareDescription(Context context) {
        // An empty description falls back to name as well; with both missing the result is "".
        return description != null && !description.isEmpty() ? description : (name != null ? name : "");
    }

    /**
     * The event's state as a label and a colour resource: cancelled, finished, in progress, or
     * plain "Event" while upcoming.
     */
    public Object[] getEventTypeStrWithColor(Context context) {
        // The checks run in priority order: cancelled beats finished, and finished beats in
        // progress. An event cancelled after its end still shows as cancelled. Element 0 is the
        // label String, element 1 a boxed colour resource id, and callers must cast them.
        Date now = new Date();
        if (cancelled) {
            return new Object[]{context.getString(R.string.cancelled), R.color.colorFifth};
        } else if (endDate != null && endDate.before(now)) {
            return new Object[]{context.getString(R.string._finished), R.color.colorSixth};
        } else if (startDate != null && startDate.before(now)) {
            return new Object[]{context.getString(R.string.in_progress), R.color.colorPrimaryComplementaryTwoWithoutOpacity};
        }
        return new Object[]{context.getString(R.string.event), R.color.colorPrimary};
    }

    public String getShareText(Context context) {
        // The name is wrapped in quotes and followed by the event's URL.
        return "\"" + name + "\" " + context.getString(R.string.get_a_look_at) + " " + getURL(context);
    }
}
