package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.R;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.utils.DateFormat;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.circle_image_transformation.CropCircleTransformation;
import com.squareup.picasso.Picasso;

/**
 * Fills the insertion row (row_ui_insertion) and the channel row (row_ui_channel) shared by the
 * insertion and channel list adapters.
 */
class InsertionRowBinder {

    /**
     * Type of the pseudo-insertions that stand for a channel in the home feed.
     */
    static final String SUGGESTED_CHANNEL = "SUGGESTED_CHANNEL";

    /**
     * Static helpers only; never instantiated.
     */
    private InsertionRowBinder() {
    }

    /**
     * A null insertion counts as a regular one, not a suggested channel.
     */
    static boolean isSuggestedChannel(Insertion insertion) {
        return insertion != null && SUGGESTED_CHANNEL.equals(insertion.getAdvType());
    }

    static View insertionView(Context context, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it carries an InsertionHolder; a channel row would
        // make bindInsertion's cast fail.
        if (convertView != null && convertView.getTag() instanceof InsertionHolder) {
            return convertView;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.row_ui_insertion, parent, false);
        InsertionHolder holder = new InsertionHolder();
        holder.channelPicture = view.findViewById(R.id.ui_insertion_channel_picture);
        holder.channelName = view.findViewById(R.id.ui_insertion_channel_name);
        holder.date = view.findViewById(R.id.ui_insertion_date);
        holder.type = view.findViewById(R.id.ui_insertion_type);
        holder.picture = view.findViewById(R.id.ui_insertion_picture);
        holder.title = view.findViewById(R.id.ui_insertion_title);
        holder.body = view.findViewById(R.id.ui_insertion_body);
        holder.counters = view.findViewById(R.id.ui_insertion_counters);
        view.setTag(holder);
        return view;
    }

    /**
     * Every field is set, since rows are recycled. A pseudo-insertion for a channel shows the
     * channel's cover and category in place of the date and counters.
     */
    static void bindInsertion(Context context, View view, Insertion insertion, boolean showChannel) {
        // The view must come from insertionView, and the insertion must not be null.
        InsertionHolder holder = (InsertionHolder) view.getTag();
        Channel channel = insertion.getChannel();
        boolean suggested = isSuggestedChannel(insertion);

        holder.channelName.setText(channel != null ? channel.getName() : null);
        loadAvatar(context, channel != null ? channel.getProfilePictureUrl() : null, holder.channelPicture);
        // The channel header shows when the caller asks for it or when the row stands for a
        // channel.
        view.findViewById(R.id.ui_insertion_channel_layout).setVisibility(showChannel || suggested ? View.VISIBLE : View.GONE);

        if (suggested) {
            // A suggested channel reuses the date field for its category and the body field for
            // its address.
            holder.date.setText(channel != null && channel.getMainCategory() != null ? channel.getMainCategory().getName() : null);
            holder.type.setText(R.string.ui_suggested_channel);
            holder.body.setText(channel != null ? channel.getFullAddress() : null);
            holder.counters.setVisibility(View.GONE);
        } else {
            // When the publishing date is not positive, the start date is used; if neither is
            // positive, the date is cleared.
            long date = insertion.getPublishingDate() > 0 ? insertion.getPublishingDate() : insertion.getStartDate();
            holder.date.setText(date > 0 ? DateFormat.ConvertFromUnixEpochToString(date) : null);
            holder.type.setText(insertion.getType());
            holder.body.setText(insertion.getBody());
            holder.counters.setVisibility(View.VISIBLE);
            // The counters string receives the likes first, then the comments.
            holder.counters.setText(context.getString(R.string.ui_insertion_counters,
                    insertion.getLikesNumber(), insertion.getCommentsNumber()));
        }
        holder.title.setText(insertion.getTitle());
        // Runs after both branches have set the body, so an empty or null body hides the field in
        // either case.
        holder.body.setVisibility(StringUtils.hasLength(holder.body.getText()) ? View.VISIBLE : View.GONE);

        // Without a showcase URL the picture is hidden.
        if (StringUtils.hasLength(insertion.getShowCasePictureUrl())) {
            holder.picture.setVisibility(View.VISIBLE);
            Picasso.with(context).load(insertion.getShowCasePictureUrl()).into(holder.picture);
        } else {
            // Cancelling stops a pending load for the row's previous item from landing in the
            // recycled picture.
            Picasso.with(context).cancelRequest(holder.picture);
            holder.picture.setImageDrawable(null);
            holder.picture.setVisibility(View.GONE);
        }
    }

    /**
     * As in insertionView, only a view carrying a ChannelHolder is reused.
     */
    static View channelView(Context context, View convertView, ViewGroup parent) {
        if (convertView != null && convertView.getTag() instanceof ChannelHolder) {
            return convertView;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.row_ui_channel, parent, false);
        ChannelHolder holder = new ChannelHolder();
        holder.section = view.findViewById(R.id.ui_channel_section);
        holder.picture = view.findViewById(R.id.ui_channel_picture);
        holder.name = view.findViewById(R.id.ui_channel_name);
        holder.category = view.findViewById(R.id.ui_channel_category);
        holder.address = view.findViewById(R.id.ui_channel_address);
        view.setTag(holder);
        return view;
    }

    /**
     * A non-null section title is shown above the row (the first row of a block).
     */
    static void bindChannel(Context context, View view, Channel channel, CharSequence section) {
        // The view must come from channelView, and the channel must not be null.
        ChannelHolder holder = (ChannelHolder) view.getTag();
        holder.section.setText(section);
        // A null section hides the header; any non-null section, even an empty one, shows it.
        holder.section.setVisibility(section != null ? View.VISIBLE : View.GONE);
        holder.name.setText(channel.getName());
        holder.category.setText(channel.getMainCategory() != null ? channel.getMainCategory().getName() : null);
        holder.address.setText(channel.getFullAddress());
        loadAvatar(context, channel.getProfilePictureUrl(), holder.picture);
    }

    /**
     * The picture as a round avatar; without a URL, or when it fails, the placeholder avatar.
     */
    static void loadAvatar(Context context, String url, ImageView into) {
        // A null or empty URL shows the placeholder without a request.
        if (StringUtils.hasLength(url)) {
            Picasso.with(context)
                    .load(url)
                    .error(R.mipmap.photo_avatar)
                    .transform(new CropCircleTransformation())
                    .into(into);
        } else {
            into.setImageResource(R.mipmap.photo_avatar);
        }
    }

    /**
     * Cached as the view's tag, so the row's views are looked up once per inflated row.
     */
    private static class InsertionHolder {
        ImageView channelPicture;
        TextView channelName;
        TextView date;
        TextView type;
        ImageView picture;
        TextView title;
        TextView body;
        TextView counters;
    }

    private static class ChannelHolder {
        TextView section;
        ImageView picture;
        TextView name;
        TextView category;
        TextView address;
    }
}
