/*
 * Backs an expandable list of search results that always has three groups, artists, albums and
 * tracks, in that order. The constructor copies at most three items per group from the search
 * reply, stores each group's total size and records a per-group state in `states`.
 * `expandSearchData` swaps in a group's full list and `constrictSearchData` trims it back to
 * three; both re-read the reply they are given and call `notifyDataSetChanged`. `getGroupView`
 * draws each header from the stored totals and from `states`, which decides whether "see more" or
 * "see less" shows. `getChildView` fills rows from the current lists and loads cover images
 * through Universal Image Loader.
 */
package com.rennobex.parrotaudiosuite.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.entity.SearchListTunedBy;
import com.rennobex.parrotaudiosuite.entity.SearchListTunedBy.SearchResult;
import com.rennobex.parrotaudiosuite.ui.RoundedImageView;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Group positions are fixed: getGroupCount returns 3, and every lookup maps position 0, 1 and 2 to
 * the artist, album and track lists.
 */
public class ExpandSearchAdapter extends BaseExpandableListAdapter {

    /**
     * Group positions, also used as indexes into `states`.
     */
    public static final int GROUP_ARTIST = 0;
    public static final int GROUP_ALBUM = 1;
    public static final int GROUP_TRACKS = 2;
    /**
     * Per-group display state: EXPANDED shows "see less", NOT_EXPANDED shows "see more", and
     * NOT_EXPANDABLE hides the label.
     */
    public static final int STATE_EXPANDED = 0;
    public static final int STATE_NOT_EXPANDED = 1;
    public static final int STATE_NOT_EXPANDABLE = 2;
    /**
     * Rows shown for a collapsed group. It also sets how many entries the constructor puts in
     * `states`, so changing it changes that list's size, which must stay 3.
     */
    private static final int MIN_VISIBLE_COUNT = 3;
    /**
     * One entry per group, indexed by GROUP_ARTIST, GROUP_ALBUM and GROUP_TRACKS. getGroupView
     * reads it by group position, so all three entries must exist before the list draws. All three
     * stay STATE_NOT_EXPANDABLE when the constructor's guard fails.
     */
    private List<Integer> states = new ArrayList<Integer>();
    /**
     * The rows currently shown per group: either the first MIN_VISIBLE_COUNT items or, after
     * expandSearchData, the reply's full list.
     */
    private List<SearchResult.Item> mArtistItems = new ArrayList<SearchResult.Item>();
    private List<SearchResult.Item> mAlbumsItems = new ArrayList<SearchResult.Item>();
    private List<SearchResult.Item> mSongsItems = new ArrayList<SearchResult.Item>();
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Totals shown in the group headers. Only the constructor sets them, so expand and constrict
     * calls leave them unchanged.
     */
    private int mArtistsCount = 0;
    private int mAlbumsCount = 0;
    private int mSongsCount = 0;

    /**
     * A search reply may come without its albums group; that group is then empty.
     */
    private static List<SearchResult.Item> albumItems(SearchResult result) {
        // Each call with no albums group returns a new empty list, so the adapter never shares it.
        return result.getAlbums() != null ? result.getAlbums().getItems()
                : new ArrayList<SearchResult.Item>();
    }

    public ExpandSearchAdapter(Context context, SearchListTunedBy items) {

        this.context = context;
        // Seeds one NOT_EXPANDABLE entry per group, so getGroupView has a state to read even when
        // the guard below fails.
        for (int i = 0; i < MIN_VISIBLE_COUNT; i++)
            states.add(STATE_NOT_EXPANDABLE);
        // Artists and songs are required and albums are optional. If any required part is null,
        // the three lists stay empty and every group shows zero rows.
        if (items != null && items.getSearchResult() != null &&
                items.getSearchResult().getArtists() != null &&
                items.getSearchResult().getSongs() != null) {
            List<SearchResult.Item> artistItems =
                    items.getSearchResult().getArtists().getItems();
            List<SearchResult.Item> albumsItems = albumItems(items.getSearchResult());
            List<SearchResult.Item> songsItems =
                    items.getSearchResult().getSongs().getItems();
            // Stores the full sizes before trimming, so a header can read "ARTISTS (7)" while only
            // three rows are listed.
            mArtistsCount = artistItems.size();
            mAlbumsCount = albumsItems.size();
            mSongsCount = songsItems.size();
            // Strictly greater than: a group with exactly 3 items gets no "see more" label, while
            // one with 4 shows 3 rows and becomes NOT_EXPANDED.
            if (artistItems.size() > MIN_VISIBLE_COUNT) {
                // subList is a view over the reply's list, so it is copied into a new ArrayList to
                // keep the adapter's rows independent of that list.
                this.mArtistItems = new ArrayList<SearchResult.Item>(
                        artistItems.subList(0, MIN_VISIBLE_COUNT));
                states.set(0, STATE_NOT_EXPANDED);
            } else {
                this.mArtistItems = new ArrayList<SearchResult.Item>(artistItems);
                states.set(0, STATE_NOT_EXPANDABLE);
            }
            if (albumsItems.size() > MIN_VISIBLE_COUNT) {
                this.mAlbumsItems = new ArrayList<SearchResult.Item>(
                        albumsItems.subList(0, MIN_VISIBLE_COUNT));
                states.set(1, STATE_NOT_EXPANDED);
            } else {
                this.mAlbumsItems = new ArrayList<SearchResult.Item>(albumsItems);
                states.set(1, STATE_NOT_EXPANDABLE);
            }
            if (songsItems.size() > MIN_VISIBLE_COUNT) {
                this.mSongsItems = new ArrayList<SearchResult.Item>(
                        songsItems.subList(0, MIN_VISIBLE_COUNT));
                states.set(2, STATE_NOT_EXPANDED);
            } else {
                this.mSongsItems = new ArrayList<SearchResult.Item>(songsItems);
                states.set(2, STATE_NOT_EXPANDABLE);
            }
        }
        // One shared loader and one options object serve every row. Images are cached in memory
        // and on disk, with a transparent image shown while loading or after a failure.
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(android.R.color.transparent)
                .showImageOnLoading(android.R.color.transparent)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * Shows one group's full list and marks it EXPANDED. The reply is checked with the same guard
     * as the constructor; if the guard fails, nothing changes and no refresh happens.
     */
    public void expandSearchData(SearchListTunedBy items, int groupPosition) {
        if (items != null && items.getSearchResult() != null &&
                items.getSearchResult().getArtists() != null &&
                items.getSearchResult().getSongs() != null) {
            List<SearchResult.Item> artistItems =
                    items.getSearchResult().getArtists().getItems();
            List<SearchResult.Item> albumsItems = albumItems(items.getSearchResult());
            List<SearchResult.Item> songsItems =
                    items.getSearchResult().getSongs().getItems();
            if (groupPosition == 0) {
                states.set(0, STATE_EXPANDED);
                // The list from getItems is stored directly, unlike the constructor and
                // constrictSearchData, which store copies.
                this.mArtistItems = artistItems;
            } else if (groupPosition == 1) {
                states.set(1, STATE_EXPANDED);
                this.mAlbumsItems = albumsItems;
            } else if (groupPosition == 2) {
                this.mSongsItems = songsItems;
                states.set(2, STATE_EXPANDED);
            }
            // For a group position outside 0 to 2 no state or list changes, but the list still
            // refreshes.
            notifyDataSetChanged();
        }
    }

    /**
     * Checks only for nulls, not for empty lists. It is the same guard the constructor and
     * expandSearchData write inline.
     */
    private boolean isSearchItemsNotEmpty(SearchListTunedBy items) {
        return items != null && items.getSearchResult() != null &&
                items.getSearchResult().getArtists() != null &&
                items.getSearchResult().getSongs() != null;
    }

    /**
     * Applies the constructor's trimming rule to one group only, so a group with 2 items becomes
     * NOT_EXPANDABLE and its label is hidden, not set to "see more".
     */
    public void constrictSearchData(SearchListTunedBy items, int groupPosition) {
        if (isSearchItemsNotEmpty(items)) {
            List<SearchResult.Item> artistItems =
                    items.getSearchResult().getArtists().getItems();
            List<SearchResult.Item> albumsItems = albumItems(items.getSearchResult());
            List<SearchResult.Item> songsItems =
                    items.getSearchResult().getSongs().getItems();
            if (groupPosition == 0) {
                if (artistItems.size() > MIN_VISIBLE_COUNT) {
                    this.mArtistItems = new ArrayList<SearchResult.Item>(
                            artistItems.subList(0, MIN_VISIBLE_COUNT));
                    states.set(0, STATE_NOT_EXPANDED);
                } else {
                    this.mArtistItems = new ArrayList<SearchResult.Item>(artistItems);
                    states.set(0, STATE_NOT_EXPANDABLE);
                }
            } else if (groupPosition == 1) {
                if (albumsItems.size() > MIN_VISIBLE_COUNT) {
                    this.mAlbumsItems = new ArrayList<SearchResult.Item>(
                            albumsItems.subList(0, MIN_VISIBLE_COUNT));
                    states.set(1, STATE_NOT_EXPANDED);
                } else {
                    this.mAlbumsItems = new ArrayList<SearchResult.Item>(albumsItems);
                    states.set(1, STATE_NOT_EXPANDABLE);
                }
            } else if (groupPosition == 2) {
                if (songsItems.size() > MIN_VISIBLE_COUNT) {
                    this.mSongsItems = new ArrayList<SearchResult.Item>(
                            songsItems.subList(0, MIN_VISIBLE_COUNT));
                    states.set(2, STATE_NOT_EXPANDED);
                } else {
                    this.mSongsItems = new ArrayList<SearchResult.Item>(songsItems);
                    states.set(2, STATE_NOT_EXPANDABLE);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's own list, so a caller that changes it changes what getGroupView shows
     * on the next redraw.
     */
    public List<Integer> getStates() {
        return states;
    }

    @Override
    public int getGroupCount() {

        // All three headers always show, even for a group with no rows.
        return 3;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Counts the rows currently shown, not the totals used in the headers.
        if (groupPosition == GROUP_ARTIST)
            return mArtistItems.size();
        else if (groupPosition == GROUP_ALBUM)
            return mAlbumsItems.size();
        else if (groupPosition == GROUP_TRACKS)
            return mSongsItems.size();
        else
            return 0;
    }

    @Override
    public List<SearchResult.Item> getGroup(int groupPosition) {
        // An unknown position yields a new empty list, not null.
        return groupPosition == GROUP_ARTIST ? mArtistItems :
                groupPosition == GROUP_ALBUM ? mAlbumsItems :
                        groupPosition == GROUP_TRACKS ? mSongsItems :
                                new ArrayList<>();
    }

    @Override
    public SearchResult.Item getChild(int groupPosition, int childPosition) {
        // childPosition must be below the shown row count, or the list's get throws. An unknown
        // group yields null.
        return groupPosition == GROUP_ARTIST ? mArtistItems.get(childPosition) :
                groupPosition == GROUP_ALBUM ? mAlbumsItems.get(childPosition) :
                        groupPosition == GROUP_TRACKS ? mSongsItems.get(childPosition) :
                                null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0, which is consistent with hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Create ui for a group.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
            ViewGroup parent) {
        // New headers are inflated only when there is no view to reuse. Reused headers keep their
        // height and are just refilled below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the row gets AbsListView layout params here: full
            // width and a height converted from 30 dp.
            convertView = infalInflater.inflate(R.layout.group_view, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) ToastManager.convertDpToPixel(30, context)));
        }
        TextView textGroup = (TextView) convertView.findViewById(R.id.group_title);
        // The header text is the localized group name in upper case plus the stored total, for
        // example "TRACKS (12)".
        if (groupPosition == GROUP_ARTIST) {
            textGroup.setText(context.getResources()
                    .getString(R.string.artists).toUpperCase() + " (" + mArtistsCount + ")");
        } else if (groupPosition == GROUP_ALBUM) {
            textGroup.setText(context.getResources()
                    .getString(R.string.albums).toUpperCase() + " (" + mAlbumsCount + ")");
        } else if (groupPosition == GROUP_TRACKS) {
            textGroup.setText(context.getResources()
                    .getString(R.string.tracks).toUpperCase() + " (" + mSongsCount + ")");
        }
        TextView seeMore = (TextView) convertView.findViewById(R.id.see_more);
        // Looks up the state by position, so `states` must have an entry for every group the list
        // asks for.
        if (states.get(groupPosition) == STATE_EXPANDED) {
            seeMore.setText(context.getResources()
                    .getString(R.string.see_less));
            seeMore.setVisibility(View.VISIBLE);
        } else if (states.get(groupPosition) == STATE_NOT_EXPANDED) {
            seeMore.setText(context.getResources()
                    .getString(R.string.see_more));
            seeMore.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the label still takes its space and headers keep the
            // same layout.
            seeMore.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Create ui for a children.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row stores its views in a ViewHolder tag, and a reused row reads them back,
        // avoiding findViewById on each bind.
        ViewHolder viewHolder;
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(R.layout.list_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) row.findViewById(R.id.presetName);
            viewHolder.subName = (TextView) row.findViewById(R.id.artistName);
            viewHolder.logo = (RoundedImageView) row.findViewById(R.id.artistLogo);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }
        // Sets the placeholder before binding, so a reused row never briefly shows the previous
        // item's cover.
        viewHolder.logo
                .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_image_tuned_by));
        // Each branch reads from the list for its group. Artists show only a name, albums add the
        // artist, and tracks add "album - artist".
        if (groupPosition == GROUP_ARTIST) {
            viewHolder.name.setText(mArtistItems.get(childPosition).getArtist());
            // A reused row may come from the album or track group. The album and track branches
            // set the sub-line back to VISIBLE, and this branch hides it.
            viewHolder.subName.setVisibility(View.GONE);
            // A cover URL is loaded only when it is non-null and non-empty; otherwise the
            // placeholder is set again.
            if (mArtistItems.get(childPosition).getCoverImage() != null && mArtistItems
                    .get(childPosition).getCoverImage().length() != 0) {
                imageLoader.displayImage(mArtistItems.get(childPosition).getCoverImage(),
                        viewHolder.logo, options);
            } else {
                viewHolder.logo.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.no_image_tuned_by));
            }
        } else if (groupPosition == GROUP_ALBUM) {
            viewHolder.name.setText(mAlbumsItems.get(childPosition).getAlbum());
            viewHolder.subName.setText(mAlbumsItems.get(childPosition).getArtist());
            viewHolder.subName.setVisibility(View.VISIBLE);
            if (mAlbumsItems.get(childPosition).getCoverImage() != null && mAlbumsItems
                    .get(childPosition).getCoverImage().length() != 0) {
                imageLoader.displayImage(mAlbumsItems.get(childPosition).getCoverImage(),
                        viewHolder.logo, options);
            } else {
                viewHolder.logo.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.no_image_tuned_by));
            }
        } else if (groupPosition == GROUP_TRACKS) {
            viewHolder.name.setText(mSongsItems.get(childPosition).getSong());
            // String concatenation turns a null album or artist into the text "null" in this line.
            viewHolder.subName.setText(
                    mSongsItems.get(childPosition).getAlbum() + " - " + mSongsItems
                            .get(childPosition).getArtist());
            // The size is in scaled pixels, TextView's default unit, and is set only in the track
            // branch.
            viewHolder.subName.setTextSize(13);
            viewHolder.subName.setVisibility(View.VISIBLE);
            if (mSongsItems.get(childPosition).getCoverImage() != null && mSongsItems
                    .get(childPosition).getCoverImage().length() != 0) {
                imageLoader.displayImage(mSongsItems.get(childPosition).getCoverImage(),
                        viewHolder.logo, options);
            } else {
                viewHolder.logo.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.no_image_tuned_by));
            }
        }
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row can be tapped; callers read the tapped item through getChild or
        // getChildTextValue.
        return true;
    }

    /**
     * The arguments are in the reverse order of getChild: child first, then group. It returns the
     * same main text that getChildView puts in the name field, or null for an unknown group.
     */
    public String getChildTextValue(int childPosition, int groupPosition) {
        return groupPosition == GROUP_ARTIST ? mArtistItems.get(childPosition).getArtist() :
                groupPosition == GROUP_ALBUM ? mAlbumsItems.get(childPosition).getAlbum() :
                        groupPosition == GROUP_TRACKS ? mSongsItems.get(childPosition).getSong() :
                                null;
    }

    /**
     * Holder for the list items.
     */
    private class ViewHolder {

        /**
         * Item name.
         */
        private TextView name;

        /**
         * Item subName.
         */
        private TextView subName;

        /**
         * Item logo.
         */
        private RoundedImageView logo;
    }
}
