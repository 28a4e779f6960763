/*
 * Feeds a RecyclerView sidebar with a user header at position 0, followed by one row per
 * navigation title. The header reads the photo, first name and last name from the "myPreferences"
 * SharedPreferences each time it is bound, so notifyHeaderChanged is how callers refresh it after
 * those values change. Rows map adapter position p to navTitles[p - 1], pick an icon by p, and
 * report clicks with the adapter position, header offset included. View type and holderId share
 * the same two constants, which decide both the layout that is inflated and the binding that runs.
 */
package it.garnotix.myapplication.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.images_utils.ImagesUtil;

/**
 * Adapter to provide a Recycler View with a user data header followed by the navigation items.
 */
public class SidebarAdapter extends RecyclerView.Adapter<SidebarAdapter.SidebarAdapterViewHolder> {

    private static final int VIEW_HOLDER_TYPE_HEADER = 0;
    private static final int VIEW_HOLDER_TYPE_ITEM = 1;
    /**
     * Because the header takes slot 0, every item position is one more than its title index.
     */
    private static final int HEADER_POSITION = 0;

    /**
     * The order of the titles must match the icons hard-coded for positions 1 to 5 in
     * onBindViewHolder.
     */
    private final String[] navTitles;
    private final SidebarAdapter.OnItemClickListener clickListener;

    public SidebarAdapter(
            final String[] navTitles,
            final OnItemClickListener clickListener
    ) {
        this.navTitles = navTitles;
        this.clickListener = clickListener;
    }

    /**
     * Rebinds only the header row, which rereads the stored preferences; item rows are left
     * untouched.
     */
    public void notifyHeaderChanged() {
        notifyItemChanged(HEADER_POSITION);
    }

    @Override
    public SidebarAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, so the RecyclerView can attach the
        // row itself while the layout params still come from the parent.
        final View itemView = viewType == VIEW_HOLDER_TYPE_ITEM ?
                LayoutInflater.from(parent.getContext())
                        .inflate(it.garnotix.myapplication.R.layout.sidebar_item, parent, false) :
                LayoutInflater.from(parent.getContext())
                        .inflate(it.garnotix.myapplication.R.layout.sidebar_header, parent, false);
        return new SidebarAdapterViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(SidebarAdapterViewHolder holder, int position) {
        if (holder.holderId == VIEW_HOLDER_TYPE_ITEM) {
            // For example, position 3 shows navTitles[2] with ic_sidebar_info.
            holder.setTitle(navTitles[position - 1]);
            // Any position above 5 matches no case, so 0 is passed as the icon resource.
            int icon = 0;
            switch (position) {
                case 1:
                    icon = it.garnotix.myapplication.R.drawable.ic_sidebar_profile;
                    break;
                case 2:
                    icon = it.garnotix.myapplication.R.drawable.ic_sidebar_messages;
                    break;
                case 3:
                    icon = it.garnotix.myapplication.R.drawable.ic_sidebar_info;
                    break;
                case 4:
                    icon = it.garnotix.myapplication.R.drawable.ic_sidebar_sync;
                    break;
                case 5:
                    icon = it.garnotix.myapplication.R.drawable.ic_sidebar_logout;
                    break;
            }
            holder.setIcon(icon);
            // Set on every bind; each call replaces the listener set on that row before.
            holder.enableClickListener();
        } else {
            holder.performHeaderSetup();
        }
    }

    /**
     * Return the number of elements for the array plus Header.
     *
     * @return navTitles Array length plus 1, due to Header.
     */
    @Override
    public int getItemCount() {
        return navTitles.length + 1; //the extra spot for the Header
    }

    /**
     * Only position 0 is the header; every other position is an item row.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_HOLDER_TYPE_HEADER;
        else return VIEW_HOLDER_TYPE_ITEM;
    }

    public interface OnItemClickListener {
        /**
         * Receives the adapter position including the header, so the first title arrives as 1.
         */
        void onClick(int position);
    }

    class SidebarAdapterViewHolder extends RecyclerView.ViewHolder {

        /**
         * These are filled in only for item holders; header holders leave them null, so setTitle,
         * setIcon and enableClickListener are only called when holderId is the item type.
         */
        private LinearLayout linearLayout;
        private AppCompatTextView textView;
        private AppCompatImageView imageView;

        int holderId; // 1 = normal; 0 = header layout

        SidebarAdapterViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == VIEW_HOLDER_TYPE_ITEM) {
                linearLayout = itemView.findViewById(it.garnotix.myapplication.R.id.rowId);
                textView = itemView.findViewById(it.garnotix.myapplication.R.id.rowText);
                imageView = itemView.findViewById(it.garnotix.myapplication.R.id.rowIcon);
                holderId = VIEW_HOLDER_TYPE_ITEM;
            } else {
                holderId = VIEW_HOLDER_TYPE_HEADER;
            }
        }

        void setTitle(String title) {
            textView.setText(title);
        }

        void setIcon(int drawable) {
            imageView.setImageResource(drawable);
        }

        void enableClickListener() {
            // The position is read when the click happens, not when the row is bound, so it
            // follows later moves of the row.
            linearLayout.setOnClickListener(sidebarRowView -> clickListener.onClick(getAdapterPosition()));
        }

        void performHeaderSetup() {
            final ImageView headerImage = itemView.findViewById(it.garnotix.myapplication.R.id.sidebar_header_image_view);
            // Read on every header bind, so the header shows the values stored at that moment.
            final SharedPreferences pref = itemView.getContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
            final String userPhoto = pref.getString("userPhoto", null);
            // A missing or empty photo leaves the image view at the visibility it already has.
            if (!TextUtils.isEmpty(userPhoto)) {
                headerImage.setVisibility(View.VISIBLE);
                ImagesUtil.updateImageView(userPhoto,
                        headerImage,
                        70,
                        70);
            }

            final AppCompatTextView headerUserName = itemView.findViewById(it.garnotix.myapplication.R.id.nameAutoscaleTextView);
            final AppCompatTextView headerSurName = itemView.findViewById(it.garnotix.myapplication.R.id.surnameAutoscaleTextView);
            // A missing name passes null to setText.
            headerUserName.setText(pref.getString("firstName", null));
            headerSurName.setText(pref.getString("lastName", null));
        }
    }
}
