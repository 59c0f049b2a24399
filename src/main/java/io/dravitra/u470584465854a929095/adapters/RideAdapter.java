/*
 * Binds a list of Ride objects to RecyclerView rows inflated from list_ride_item, with one
 * ViewHolder per row holding its six child views. onBindViewHolder loads the owner photo and the
 * static map image with Picasso, routes clicks to the ride or its owner, and sets the three texts,
 * passing each through the optional highlight term. Stable ids come from each ride's id. The list
 * is held by reference, so a caller that changes it must notify the adapter.
 */
package io.dravitra.u470584465854a929095.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.rest.models.Ride;
import io.dravitra.u470584465854a929095.utils.IconUtils;
import io.dravitra.u470584465854a929095.utils.TextViewUtils;

import java.util.List;

public class RideAdapter extends RecyclerView.Adapter<RideAdapter.ViewHolder> {

    private final Context context;
    private final List<Ride> rides;
    /**
     * Search term to highlight in the row texts; null or empty turns highlighting off.
     */
    private final String highlightText;
    /**
     * Person icon built once at 32dp and reused as the placeholder, the error image and the
     * fallback avatar for every row.
     */
    private final IconicsDrawable personIcon;

    /**
     * Looks up the row's views once, when the holder is created, so binding does not repeat
     * findViewById on every scroll.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout relativeLayout;
        RoundedImageView topPhotoImageView;
        TextView topNameTextView;
        TextView topDescriptionTextView;

        ImageView bodyImageView;
        TextView bodyTextView;

        public ViewHolder(View v) {
            super(v);
            this.relativeLayout = (RelativeLayout) v.findViewById(R.id.relative_layout);
            this.topPhotoImageView = (RoundedImageView) v.findViewById(R.id.top_photo);
            this.topNameTextView = (TextView) v.findViewById(R.id.top_name);
            this.topDescriptionTextView = (TextView) v.findViewById(R.id.top_description);

            this.bodyImageView = (ImageView) v.findViewById(R.id.body_image);
            this.bodyTextView = (TextView) v.findViewById(R.id.body_text);
        }
    }

    /**
     * Convenience constructor without highlighting; it passes a null highlight term.
     */
    public RideAdapter(Context context, List<Ride> rides) {
        this(context, rides, null);
    }


    public RideAdapter(Context context, List<Ride> rides, final String highlightText) {
        this.context = context;
        this.rides = rides;
        this.highlightText = highlightText;
        this.personIcon = IconUtils.getDarkPersonIcon(context).sizeDp(32);
        // Stable ids let RecyclerView match rows across data changes by ride id rather than by
        // position; getItemId supplies them.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_ride_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        // Must be unique per ride because stable ids are on; two rides sharing an id would confuse
        // RecyclerView's row matching.
        return rides.get(position).getId();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Ride ride = rides.get(position);
        //load image
        //top
        if (ride.getOwner() != null && ride.getOwner().getDisplayedPhoto() != null) {
            Picasso.with(context)
                    .load(ride.getOwner().getDisplayedPhoto().getHighURL())
                    .fit()
                    .centerCrop()
                    .error(personIcon).placeholder(personIcon)
                    .into(holder.topPhotoImageView);
        } else {
            // A recycled holder may still have a pending photo load from a previous ride;
            // cancelling it stops that load from overwriting the person icon set next.
            Picasso.with(context).cancelRequest(holder.topPhotoImageView);
            holder.topPhotoImageView.setImageDrawable(personIcon);
        }
        // Owner may be null here even though the photo branch checks for it; tapping the avatar
        // then does nothing.
        holder.topPhotoImageView.setOnClickListener(v -> {
            if (ride.getOwner() != null) ride.getOwner().onClick(context);
        });
        holder.relativeLayout.setOnClickListener(v -> ride.onClick(context));


        holder.bodyImageView.setOnClickListener(v -> ride.onClick(context));
        // A null or empty static map URL takes the placeholder branch and hides the body caption.
        if (ride.getStaticMapsURL() != null && !ride.getStaticMapsURL().isEmpty()) {
            // Visibility is reset here because a recycled holder may have had its caption made
            // invisible by the else branch below.
            holder.bodyImageView.setVisibility(View.VISIBLE);
            holder.bodyTextView.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(ride.getStaticMapsURL())
                    .fit()
                    .centerCrop()
                    .error(context.getResources().getDrawable(R.drawable.placeholder))
                    .placeholder(context.getResources().getDrawable(R.drawable.placeholder))
                    .into(holder.bodyImageView);
        } else {
            // INVISIBLE rather than GONE keeps the caption's space, so the row layout does not
            // shift.
            holder.bodyTextView.setVisibility(View.INVISIBLE);

            // Loading the placeholder through Picasso also replaces any pending map request for
            // this ImageView, so an earlier ride's map cannot land here.
            Picasso.with(context)
                    .load(R.drawable.placeholder)
                    .fit()
                    .centerCrop()
                    .into(holder.bodyImageView);
        }

        //set texts
        holder.topNameTextView.setText(ride.getName());
        // Highlighting runs after setText because the helper is given the view, not the string,
        // and works on the text already in it.
        setHighlightText(holder.topNameTextView);
        holder.topDescriptionTextView.setText(ride.getDescription());
        setHighlightText(holder.topDescriptionTextView);
        holder.bodyTextView.setText(ride.getBodyImageTextStr());
        setHighlightText(holder.bodyTextView);
    }

    @Override
    public int getItemCount() {
        return rides.size();
    }


    /**
     * Skips the helper when no term is set, so a null or empty term leaves the plain text
     * untouched.
     */
    private void setHighlightText(final TextView textView) {
        if (highlightText != null && highlightText.length() > 0) {
            TextViewUtils.INSTANCE.highlightText(textView, highlightText);
        }
    }
}
