/*
 * Models a user's stats: a friend counter and the status the server computes. The status can also
 * turn its icon key into an Iconics drawable, sized by Size and coloured with getColor. This
 * Status is the nested UserStat.Status, not the wall Status in rest.models.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mikepenz.iconics.IconicsDrawable;

import io.dravitra.u470584465854a929095.R;

import java.io.Serializable;

import kotlin.Pair;

/**
 * Aggregate figures of a user, from user/{id}/stat.
 */
public class UserStat implements Serializable {

    private Counter friend;

    private Status status;

    public Counter getFriend() {
        return friend;
    }

    public Status getStatus() {
        return status;
    }

    public static class Counter implements Serializable {

        /**
         * A boxed Long, so a missing total stays null rather than becoming zero.
         */
        private Long total;

        public Long getTotal() {
            return total;
        }
    }

    /**
     * The status the server computes for a user: its text and an Iconics icon key (e.g.
     * "gmd_motorcycle") come with the stats.
     */
    public static class Status implements Serializable {

        public enum Size {
            /**
             * Icon edge lengths in dp; the one-argument getTextAndIcon uses LARGE, which is 24 dp.
             */
            SMALL(12), MEDIUM(16), LARGE(24);

            private final int dp;

            Size(int dp) {
                this.dp = dp;
            }
        }

        private String text;

        private String icon;

        public String getText() {
            return text;
        }

        public String getIcon() {
            return icon;
        }

        /**
         * Colour resource of the profile photo border.
         */
        public int getColor() {
            // Every status gets the same colour, whatever its text or icon.
            return R.color.colorPrimary;
        }

        public Pair<String, Drawable> getTextAndIcon(Context context) {
            return getTextAndIcon(context, Size.LARGE);
        }

        /**
         * The text (unknown when absent) and the icon with its bounds set, so it can go straight
         * into a compound drawable; no icon without an icon key.
         */
        public Pair<String, Drawable> getTextAndIcon(Context context, Size size) {
            Drawable drawable = null;
            if (icon != null) {
                IconicsDrawable iconics = new IconicsDrawable(context, icon).colorRes(getColor()).sizeDp(size.dp);
                // Compound drawables draw inside their bounds, so the bounds are set to the
                // intrinsic size that the sizeDp call produced.
                iconics.setBounds(0, 0, iconics.getIntrinsicWidth(), iconics.getIntrinsicHeight());
                drawable = iconics;
            }
            // The drawable is null when there is no icon key, so callers must handle a missing
            // icon.
            return new Pair<>(text != null ? text : context.getString(R.string._unknown), drawable);
        }
    }
}
