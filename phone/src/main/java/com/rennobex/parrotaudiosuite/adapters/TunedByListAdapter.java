/*
 * A single list adapter whose constructor mode decides both which backing list is counted and how
 * each row is filled. Artist, genre and album modes use their own lists, and the remaining handled
 * modes read PresetConfig items from itemsList. getView recycles rows through a ViewHolder in the
 * view tag and switches on the mode to a filler method. It then calls showImage, which hides the
 * logo and squares it once layout has run. Callers load data through addArtistToList and the
 * addItemsToList overloads, each of which triggers a redraw.
 */
package com.rennobex.parrotaudiosuite.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.entity.Artist;
import com.rennobex.parrotaudiosuite.entity.ArtistList;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.TunedByAlbumList;
import com.rennobex.parrotaudiosuite.entity.TunedByGenreList;
import com.rennobex.parrotaudiosuite.ui.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.List;

public class TunedByListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Set only in the constructor, so one adapter keeps a single row style for its whole life.
     */
    private int mode;
    private int buttomBarHeight;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Four backing lists, of which only one is read for a given mode.
     */
    private List<PresetConfig> itemsList = new ArrayList<PresetConfig>();
    private List<String> genres = new ArrayList<String>();
    private List<Artist> artists = new ArrayList<Artist>();
    private List<String> albums = new ArrayList<String>();
    /**
     * A single LayoutParams object is shared by the text container of every genre and album row,
     * with 30 px side margins and 40 px top and bottom margins.
     */
    private final RelativeLayout.LayoutParams paramsGenresAndAlbums;
    String tagOwnerName;
    String noImageUri;
    String button;

    public TunedByListAdapter(Context context, int mode, int buttomBarHeight) {
        this.context = context;
        this.buttomBarHeight = buttomBarHeight;
        this.mode = mode;
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.no_image_tuned_by)
                .showImageOnLoading(R.drawable.no_image_tuned_by)
                .build();
        paramsGenresAndAlbums =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsGenresAndAlbums.addRule(RelativeLayout.ALIGN_LEFT);
        paramsGenresAndAlbums.addRule(RelativeLayout.CENTER_VERTICAL);
        paramsGenresAndAlbums.setMargins(30, 40, 30, 40);
        tagOwnerName = context.getResources().getString(R.string.tag_owner_name);
        noImageUri = "drawable://" + R.drawable.no_image_tuned_by;

        button = context.getString(R.string.button);
    }

    /**
     * Example: mode 106 with 3 genres gives 3 rows, and any mode outside the listed ones gives 0.
     */
    @Override
    public int getCount() {
        // 106: genres, 100: artists, 108: albums
        return (isPresetsMode() || isSearchMode()) ? itemsList.size() :
                mode == 106 ? genres.size() :
                        mode == 100 ? artists.size() :
                                mode == 108 ? albums.size() : 0;
    }

    private boolean isSearchMode() {
        return mode == 105
                || mode == 107;
    }

    private boolean isPresetsMode() {
        return mode == 104
                || mode == 102
                || mode == 103;
    }

    /**
     * Reads itemsList whatever the mode, including the artist, genre and album modes.
     */
    @Override
    public Object getItem(int position) {
        return itemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * The getters return the live lists, so a change made by the caller shows only after a later
     * notifyDataSetChanged.
     */
    public List<PresetConfig> getAllItem() {
        return itemsList;
    }

    public List<Artist> getAllArtists() {
        return artists;
    }

    public List<String> getAllGenres() {
        return genres;
    }

    public List<String> getAllAlbums() {
        return albums;
    }

    /**
     * Empties all four lists without notifying the list, so the caller must trigger a redraw.
     */
    public void clearLists() {
        artists.clear();
        genres.clear();
        albums.clear();
        itemsList.clear();
    }

    /**
     * Artists and itemsList are replaced, while genres and albums below are appended. For example,
     * two calls with 20 genres each give 40 rows unless clearLists runs in between.
     */
    public void addArtistToList(ArtistList artists) {
        this.artists.clear();
        this.artists.addAll(artists.getArtists());
        notifyDataSetChanged();
    }

    public void addItemsToList(List<PresetConfig> presetsList) {
        itemsList.clear();
        itemsList.addAll(presetsList);
        notifyDataSetChanged();
    }

    public void addItemsToList(TunedByGenreList genreList) {
        genres.addAll(genreList.getGenres());
        notifyDataSetChanged();
    }

    public void addItemsToList(TunedByAlbumList albumsList) {
        albums.addAll(albumsList.getAlbums());
        notifyDataSetChanged();
    }

    /**
     * Artist rows get an orange border and hide the preset text. A missing or empty cover loads
     * the placeholder URI through the image loader.
     */
    private void getViewByArtistCode(ViewHolder viewHolder, final int position) {
        Artist artist = artists.get(position);
        viewHolder.logo.drawOrangeBorder(true);
        if (artist.getCoverImage() == null || 0 == artist.getCoverImage().length()) {
            imageLoader.displayImage(noImageUri, viewHolder.logo, options);
        } else {
            imageLoader.displayImage(artist.getCoverImage(), viewHolder.logo, options);
        }
        viewHolder.name.setText(artist.getName());
        viewHolder.preset.setVisibility(View.GONE);
    }

    /**
     * Album rows hide the logo and use the shared margin params, so only the name is shown.
     */
    private void getViewByAlbumCode(ViewHolder viewHolder, final int position) {
        String albumName = albums.get(position);
        viewHolder.container.setLayoutParams(paramsGenresAndAlbums);
        viewHolder.logo.setVisibility(View.GONE);
        viewHolder.name.setText(albumName);
        viewHolder.preset.setVisibility(View.GONE);
    }

    /**
     * Search rows show the artist as the name. Unlike the other modes, a missing cover sets the
     * placeholder drawable directly instead of going through the loader.
     */
    private void getViewBySearchCode(ViewHolder viewHolder, final int position) {
        PresetConfig objectItem = itemsList.get(position);
        viewHolder.logo.drawOrangeBorder(true);
        viewHolder.name.setText(objectItem.getArtist());
        if (objectItem.getCoverImage() == null || 0 == objectItem.getCoverImage().length()) {
            viewHolder.logo.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.no_image_tuned_by));
        } else {
            imageLoader.displayImage(objectItem.getCoverImage(), viewHolder.logo, options);
        }
        viewHolder.preset.setVisibility(View.GONE);
    }

    private void getViewByGenreCode(ViewHolder viewHolder, final int position) {
        String genreName = genres.get(position);
        viewHolder.logo.setVisibility(View.GONE);
        viewHolder.container.setLayoutParams(paramsGenresAndAlbums);
        viewHolder.name.setText(genreName);
        viewHolder.preset.setVisibility(View.GONE);
    }

    /**
     * The byline is made by replacing the tag_owner_name text inside by_xxx with the full name.
     * For example, with "by NAME" and "NAME", a full name "X" gives "by X"; without a full name
     * the line is blank.
     */
    private void getViewPresetListByGenreCode(ViewHolder viewHolder, final int position) {
        PresetConfig objectItem = itemsList.get(position);
        String tagOwnerByNameExpand;
        if (!TextUtils.isEmpty(objectItem.getFullname())) {
            tagOwnerByNameExpand =
                    context.getString(R.string.by_xxx).replace(tagOwnerName,
                            objectItem.getFullname());
            viewHolder.name.setText(tagOwnerByNameExpand);
        } else {
            viewHolder.name.setText("");
        }
        // The dark gray text is set only in this mode, and since the mode never changes, recycled
        // rows never need it reset.
        viewHolder.name.setTextColor(Color.DKGRAY);
        viewHolder.preset.setText(objectItem.getName());
        if (objectItem.getCoverImage() == null || 0 == objectItem.getCoverImage().length()) {
            imageLoader.displayImage(noImageUri, viewHolder.logo, options);
        } else {
            imageLoader.displayImage(objectItem.getCoverImage(), viewHolder.logo, options);
        }
    }

    /**
     * Used for modes 103, 104 and 107. It differs from the genre preset rows by drawing the orange
     * border and keeping the default text color.
     */
    private void getViewPresetsList(ViewHolder viewHolder, final int position) {
        PresetConfig objectItem = itemsList.get(position);
        String tagOwnerByNameExpand;
        viewHolder.logo.drawOrangeBorder(true);
        viewHolder.preset.setText(objectItem.getName());
        if (!TextUtils.isEmpty(objectItem.getFullname())) {
            tagOwnerByNameExpand =
                    context.getString(R.string.by_xxx).replace(tagOwnerName,
                            objectItem.getFullname());
            viewHolder.name.setText(tagOwnerByNameExpand);
        } else {
            viewHolder.name.setText("");
        }
        if (objectItem.getCoverImage() == null || 0 == objectItem.getCoverImage().length()) {
            imageLoader.displayImage(noImageUri, viewHolder.logo, options);
        } else {
            imageLoader.displayImage(objectItem.getCoverImage(), viewHolder.logo, options);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent, without attaching, gives the root its layout params; the
            // next lines read those params to set the height.
            view = inflater.inflate(R.layout.list_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.container = (LinearLayout) view.findViewById(R.id.textContainer);
            viewHolder.name = (TextView) view.findViewById(R.id.artistName);
            viewHolder.preset = (TextView) view.findViewById(R.id.presetName);
            viewHolder.logo = (RoundedImageView) view.findViewById(R.id.artistLogo);
            ViewGroup.LayoutParams parametersList = view.getLayoutParams();
            parametersList.height = buttomBarHeight;
            view.setLayoutParams(parametersList);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Search mode 105 has its own filler, while mode 107 uses the preset-list filler.
        switch (mode) {
            case 100:
                getViewByArtistCode(viewHolder, position);
                break;
            case 108:
                getViewByAlbumCode(viewHolder, position);
                break;
            case 105:
                getViewBySearchCode(viewHolder, position);
                break;
            case 107:
            case 104:
            case 103:
                getViewPresetsList(viewHolder, position);
                break;
            case 106:
                getViewByGenreCode(viewHolder, position);
                break;
            case 102:
                getViewPresetListByGenreCode(viewHolder, position);
                break;
            default:
                break;
        }
        // Runs after the filler so the logo is hidden before the deferred resize shows it again.
        showImage(viewHolder);
        viewHolder.name.setSelected(true);
        // Reads the row as preset text, name and the button word.
        view.setContentDescription(viewHolder.preset.getText() + " " + viewHolder.name.getText() + " " + button);
        viewHolder.preset.setSelected(true);
        return view;
    }

    /**
     * The logo stays hidden until its runnable runs, so its resize to a square is not seen on
     * screen.
     */
    private void showImage(ViewHolder viewHolder) {
        // genre and album rows have no logo
        if (mode != 106 && mode != 108) {
            RoundedImageView image = viewHolder.logo;
            image.setVisibility(View.INVISIBLE);
            image.post(new ImageRunnable(image));
        }
    }

    private class ViewHolder {
        private LinearLayout container;
        private TextView name, preset;
        private RoundedImageView logo;
    }

    /**
     * Runs after layout, when the real size is known. If the image is not square its width is set
     * to its height; for example, 120×96 becomes 96×96. Then it is shown.
     */
    private class ImageRunnable implements Runnable {
        private RoundedImageView image;

        public ImageRunnable(RoundedImageView image) {
            this.image = image;
        }

        @Override
        public void run() {
            // post queues the check until after the pending layout pass, so getWidth and getHeight
            // hold measured sizes rather than 0.
            if (image.getWidth() != image.getHeight()) {
                ViewGroup.LayoutParams params = image.getLayoutParams();
                params.width = image.getHeight();
                image.setLayoutParams(params);
            }
            image.setVisibility(View.VISIBLE);
        }
    }
}
