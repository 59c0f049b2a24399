/*
 * A mention tag built on the client from a User and its position indices; clicks and the shown
 * text are delegated to that user.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;

/**
 * A mentioned user in a text; a click opens the user.
 */
public class UserMentionTag extends TagEntityAbstract {

    private User user;

    private String text;

    private int[] indices;

    /**
     * The user must be non-null here because its name seeds text; the type is set so GsonUtils
     * reads the tag back as a UserMentionTag.
     */
    public UserMentionTag(User user, int[] indices) {
        this.user = user;
        this.indices = indices;
        this.text = user.getDisplayedName();
        setType(BaseType.USER_MENTION_TAG);
    }

    public User getUser() {
        return user;
    }

    @Override
    public void onTagEntityClick(Context context) {
        if (user != null) {
            user.onClick(context);
        }
    }

    @Override
    public String getTextShown() {
        // Prefers the user's current name, so a renamed user shows the new name; text is only the
        // fallback.
        return user != null && user.getDisplayedName() != null ? user.getDisplayedName() : text;
    }

    @Override
    public int[] getIndices() {
        return indices;
    }

    @Override
    public void setIndices(int[] indices) {
        this.indices = indices;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }
}
