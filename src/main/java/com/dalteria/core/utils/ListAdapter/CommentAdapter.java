/*
 * Shows comments in a list with the author's round picture, full name, formatted date and text,
 * and keeps a set of selected positions. Selection changes go through selectView, which updates a
 * SparseBooleanArray and triggers a redraw. isEnabled decides per row whether it can be interacted
 * with: only the current user's own comments younger than 24 hours.
 */
package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.R;
import com.dalteria.core.dto.comments.Comment;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.utils.DateFormat;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.circle_image_transformation.CropCircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {

    private List<Comment> commentList;
    /**
     * Keyed by list position and holding only true values, since deselection deletes the key;
     * size() is therefore the selected count.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private Context appContext;
    private UserProfile usrProfile;

    public CommentAdapter(Context appContext, List<Comment> commentList, UserProfile usrProfile) {
        super(appContext, 0, commentList);
        this.commentList = commentList;
        this.appContext = appContext;
        this.mSelectedItemsIds = new SparseBooleanArray();
        this.usrProfile = usrProfile;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = getItem(position);

        // Reuses the recycled row when given one, so every field below is set on each call to
        // overwrite the previous comment's values.
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_item, parent, false);
        }

        final ImageView authorPicture = convertView.findViewById(R.id.authorPicture);
        final TextView date = convertView.findViewById(R.id.date);
        final TextView authorName = convertView.findViewById(R.id.authorName);
        final TextView text = convertView.findViewById(R.id.text);

        date.setText(DateFormat.ConvertFromUnixEpochToFullDateString(comment.getDate()));
        authorName.setText(String.format(
                "%s %s",
                comment.getAuthor().getFirstname(),
                comment.getAuthor().getLastname()
        ));
        text.setText(comment.getText());
        // Without a URL a recycled view drops its pending load and shows the placeholder.
        if (StringUtils.hasLength(comment.getAuthor().getProfilePictureUrl())){
            Picasso.with(getContext())
                    .load(comment.getAuthor().getProfilePictureUrl())
                    .transform(new CropCircleTransformation())
                    .into(authorPicture);
        } else {
            Picasso.with(getContext()).cancelRequest(authorPicture);
            authorPicture.setImageResource(R.mipmap.photo_avatar);
        }

        return convertView;
    }

    // toggle selection
    public void toggleSelection(int position){
        // A position absent from the array reads as false, so the first toggle selects it and the
        // second removes it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    // remove selection
    public void removeSelection(){
        // Replaces the array rather than clearing it, so a reference taken earlier from
        // getSelectedIds keeps the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    // add selection
    public void selectView(int position, boolean value){
        if (value){
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    // get number of selected items
    public int getSelectedCount(){
        return this.mSelectedItemsIds.size();
    }

    // get selected ids
    public SparseBooleanArray getSelectedIds(){
        // Returns the live array, not a copy; it changes with later selections until
        // removeSelection swaps it out.
        return this.mSelectedItemsIds;
    }


    @Override
    public boolean isEnabled(int position) {

        Comment current = commentList.get(position);

        // Elapsed seconds since the comment date, which is compared as Unix epoch seconds; a
        // comment made 3600 s ago gives delta 3600, under the 86400-second day limit.
        long delta = ((System.currentTimeMillis() / 1000) - current.getDate());

        // Remove comment button only if last less than 24h
        return current.getAuthor().getUserId().equals(usrProfile.getUserId()) && delta < 86400;
    }
}
