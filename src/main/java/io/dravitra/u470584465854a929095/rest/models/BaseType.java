/*
 * String constants whose values are the constant names in camel case, so code can compare type
 * strings against one shared set instead of repeating literals.
 */
package io.dravitra.u470584465854a929095.rest.models;

public class BaseType {

    /**
     * The Has-prefixed values, from here through HAS_UPLOADED_PHOTO plus HAS_RATE at the end, form
     * one family of names.
     */
    public static final String HAS_STATUS = "HasStatus";

    public static final String HAS_TAG_ENTITY = "HasTagEntity";

    public static final String HAS_PHOTO = "HasPhoto";

    public static final String HAS_PHOTO_ALBUM = "HasPhotoAlbum";

    public static final String HAS_WRITE = "HasWrite";

    public static final String HAS_DISPLAY = "HasDisplay";

    public static final String HAS_RIDE = "HasRide";

    public static final String HAS_WALL_MESSAGE = "HasWallMessage";

    public static final String HAS_LIKE = "HasLike";

    public static final String HAS_COMMENT = "HasComment";

    public static final String HAS_UPLOADED_PHOTO = "HasUploadedPhoto";

    /**
     * From here through URL_TAG the values name single kinds, such as posts, media, places, users,
     * comments and tags.
     */
    public static final String TEXT_WALL_MESSAGE = "TextWallMessage";

    public static final String STATUS = "Status";

    public static final String PHOTO = "Photo";

    public static final String PHOTO_ALBUM = "PhotoAlbum";

    public static final String DISPLAY = "Display";

    public static final String RIDE = "Ride";

    public static final String EVENT = "Event";

    public static final String LOCATION = "Location";

    public static final String USER = "User";

    public static final String GROUP = "Group";

    public static final String SIMPLE_DISPLAY = "SimpleDisplay";

    public static final String STATUS_TEXT_COMMENT = "StatusTextComment";

    public static final String PHOTO_TEXT_COMMENT = "PhotoTextComment";

    public static final String NODE_TO_RELATIONSHIP_TEXT_COMMENT = "NodeToRelationshipTextComment";

    public static final String NODE_TO_RELATIONSHIP = "NodeToRelationship";

    public static final String HASH_TAG = "HashTag";

    public static final String USER_MENTION_TAG = "UserMentionTag";

    /**
     * The value keeps URL in capitals, so it reads "URLTag" rather than "UrlTag".
     */
    public static final String URL_TAG = "URLTag";

    /**
     * The Is-prefixed values, through IS_LIVING, form a second family alongside the Has names.
     */
    public static final String IS_FRIEND = "IsFriend";

    public static final String IS_MEMBER = "IsMember";

    public static final String IS_OWNER = "IsOwner";

    public static final String IS_SUGGESTED = "IsSuggested";

    public static final String IS_LIVING = "IsLiving";

    public static final String HAS_RATE = "HasRate";

}
