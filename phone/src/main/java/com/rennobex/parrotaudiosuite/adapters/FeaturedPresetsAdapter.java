/*
 * Feeds a list view in which each row holds a pair of preset configs. Position 0 becomes one large
 * featured card, and later rows become two cover thumbnails. Every image loads through the shared
 * Universal Image Loader. Before a load starts, initImageItem tags each image view with its
 * PresetConfig. When the load finishes, the fade-in listener reads that tag back, fills the name
 * and check mark in the parent RelativeLayout and hides the progress bar. If the preset needs a
 * flip, the listener also loads the new image and plays a two-stage Y rotation that swaps the
 * bitmap at 90 degrees. Clicking an image stores its preset in CloudOptions and opens the detail
 * activity.
 */
package com.rennobex.parrotaudiosuite.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennobex.parrotaudiosuite.activities.TunedByPresetDetailActivity;
import com.rennobex.parrotaudiosuite.entity.PairPresetConfig;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.FeaturedImageView;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.List;

public class FeaturedPresetsAdapter extends BaseAdapter {

    /**
     * View type values returned by getItemViewType; they must stay within 0 and 1 because
     * getViewTypeCount reports 2 types, and the list view requires every type to lie in the range
     * from zero to count minus one.
     */
    public static final int TOP = 0;
    public static final int OTHER = 1;
    /**
     * Starts empty so getCount returns 0 and getView returns null before setData is called.
     */
    private List<PairPresetConfig> list = new ArrayList<PairPresetConfig>();

    /**
     * One listener instance serves every load, so it keeps no per-row fields and gets the preset
     * from the view's tag and the slot layout from the view's parent.
     */
    SimpleImageLoadingListener imageLoadingListenerFadeIn = new FadeInImageLoaderListener();
    CloudManager cloudManager;

    private final Context mContext;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private CloudOptions mCloudOptions;

    public FeaturedPresetsAdapter(Context context) {
        mContext = context;
        cloudManager = CloudManager.getInstance(mContext);
        // All display calls share these options: one placeholder for loading, failure and an empty
        // URI, a 500 ms delay before loading, and RGB_565 bitmaps, which use half the memory per
        // pixel of ARGB_8888. Because resetViewBeforeLoading is false, a recycled view keeps its
        // old image until the placeholder or new image replaces it.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.no_image_tuned_by_preset_detail)
                .showImageOnLoading(R.drawable.no_image_tuned_by_preset_detail)
                .showImageForEmptyUri(R.drawable.no_image_tuned_by_preset_detail)
                .delayBeforeLoading(500)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        imageLoader = ImageLoader.getInstance();
        mCloudOptions = CloudOptions.getInstance(mContext);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the large top card: position 0 gives TOP, and positions 1, 2, 3
        // and so on give OTHER.
        return position == 0 ? TOP : OTHER;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Stores the caller's list reference as is and does not notify observers, so the caller must
     * call notifyDataSetChanged for the list view to redraw.
     */
    public void setData(List<PairPresetConfig> list) {
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // On an empty list no case runs, so view stays null and null is returned.
        if (position <= list.size() && !list.isEmpty()) {
            switch (getItemViewType(position)) {
                case TOP:
                    // The top card ignores convertView and is inflated fresh on every call.
                    // Because the view types differ, the list view never hands an OTHER row to
                    // this branch.
                    view = getTopView();
                    break;

                case OTHER:
                    view = getOtherView(convertView, position);
                    break;
            }
        }
        return view;
    }

    private View getOtherView(View convertView, int position) {
        View view = convertView;
        ItemHolder holder;
        // Inflates the row and caches its two image views in a holder only when the row is new; a
        // recycled row gets its holder back from the tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout params on the XML root are not applied to the
            // inflated view.
            view = inflater.inflate(R.layout.layout_item_featured_preset, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Only the row container is excluded from accessibility; the image views inside
                // still get content descriptions from initImageItem.
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            holder = new ItemHolder();
            FeaturedImageView imgArtist1 = (FeaturedImageView) view
                    .findViewById(R.id.imgArtist1);
            FeaturedImageView imgArtist2 = (FeaturedImageView) view
                    .findViewById(R.id.imgArtist2);
            holder.imgArtist1 = imgArtist1;
            holder.imgArtist2 = imgArtist2;
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        // Rebinds on every call, including recycled rows, so the previous row's images, tags and
        // click handlers are overwritten.
        displayImage(position, holder);
        return view;
    }

    private View getTopView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.layout_top_featured_preset, null);

        FeaturedImageView imgArtist1 = (FeaturedImageView) convertView.findViewById(R.id.imgArtist1);
        imgArtist1.setMode(50);

        PairPresetConfig pcs = list.get(0);
        // The tag and click handler must be set before displayImage, because the listener reads
        // the tag when loading completes.
        initImageItem(imgArtist1, pcs.getPresetConfig1());
        String url;
        // The top card uses featured image URLs, not cover URLs. While a flip is pending it first
        // shows the previous featured image; onLoadingComplete then fetches the current one and
        // animates the change.
        if (pcs.getPresetConfig1().needFlip()) {
            url = pcs.getPresetConfig1().getPreviousFeaturedUrl();
        } else {
            url = pcs.getPresetConfig1().getFeaturedImage();
        }

        imageLoader.displayImage(url, imgArtist1, options, imageLoadingListenerFadeIn);
        return convertView;

    }

    /**
     * Holds the two image views of an OTHER row; it is stored as the row view's tag so
     * findViewById runs only on inflation.
     */
    static class ItemHolder {
        private FeaturedImageView imgArtist1;
        private FeaturedImageView imgArtist2;

    }

    /**
     * Indexes the list directly by position, so row n shows pair n; pair 0 is shown only by
     * getTopView.
     */
    private void displayImage(int position, ItemHolder holder) {
        PairPresetConfig pcs1 = list.get(position);
        initImageItem(holder.imgArtist1, pcs1.getPresetConfig1());
        String url;
        if (pcs1.getPresetConfig1().needFlip()) {
            url = pcs1.getPresetConfig1().getPreviousCoverUrl();
        } else {
            url = pcs1.getPresetConfig1().getCoverImage();
        }
        imageLoader.displayImage(url, holder.imgArtist1, options, imageLoadingListenerFadeIn);
        // When a pair has no second config, the load is cancelled for that image view. This stops
        // an earlier load on a recycled row from finishing later and filling the empty slot.
        // clearImageItem then blanks the name, the check mark, the image and the click handler.
        if (pcs1.getPresetConfig2() != null) {
            initImageItem(holder.imgArtist2, pcs1.getPresetConfig2());
            String url2;
            if (pcs1.getPresetConfig2().needFlip()) {
                url2 = pcs1.getPresetConfig2().getPreviousCoverUrl();
            } else {
                url2 = pcs1.getPresetConfig2().getCoverImage();
            }
            imageLoader.displayImage(url2, holder.imgArtist2, options, imageLoadingListenerFadeIn);
        } else {
            imageLoader.cancelDisplayTask(holder.imgArtist2);
            clearImageItem(holder.imgArtist2);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PairPresetConfig getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    public void initImageItem(FeaturedImageView imageView,
                              final PresetConfig item) {
        // This tag is how FadeInImageLoaderListener finds the preset for the view. It is set on
        // the image view, while ItemHolder is tagged on the row view, so the two tags never
        // collide.
        imageView.setTag(item);

        imageView.setContentDescription(item.getDisplayName());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen preset reaches the detail screen through the CloudOptions singleton
                // rather than through an intent extra.
                mCloudOptions.setPresetConfigDetail(item);
                Intent intent = new Intent(mContext,
                        TunedByPresetDetailActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    public void clearImageItem(FeaturedImageView imageView) {
        // Assumes the image view's direct parent is the RelativeLayout holding tvArtistName2 and
        // imgChk2, which is the second-slot layout; that is the only slot this method is called
        // for.
        RelativeLayout rlFeaturedPreset = (RelativeLayout) imageView
                .getParent();
        ParrotTextView tvArtistName2 = (ParrotTextView) rlFeaturedPreset
                .findViewById(R.id.tvArtistName2);
        tvArtistName2.setText(null);
        rlFeaturedPreset.findViewById(R.id.imgChk2).setVisibility(View.INVISIBLE);
        imageView.setImageResource(android.R.color.transparent);
        imageView.setOnClickListener(null);
    }

    private class FadeInImageLoaderListener extends SimpleImageLoadingListener {

        public void setFeaturedInfo(RelativeLayout rlFeaturedPreset,
                                    PresetConfig presetConfig) {
            // The slot is found by layout contents: a container without tvArtistName1 is taken as
            // the second slot. While a flip is pending the previous display name is shown, and the
            // check mark is visible only when the preset type equals "artist".
            if (rlFeaturedPreset.findViewById(R.id.tvArtistName1) == null) {
                ParrotTextView tvArtistName2 = (ParrotTextView) rlFeaturedPreset
                        .findViewById(R.id.tvArtistName2);
                tvArtistName2
                        .setText(presetConfig.needFlip() ? presetConfig
                                .getPreviousDisplayName() : presetConfig
                                .getDisplayName());
                if ("artist".equals(presetConfig.getPresetType())) {
                    rlFeaturedPreset.findViewById(R.id.imgChk2).setVisibility(View.VISIBLE);
                } else {
                    rlFeaturedPreset.findViewById(R.id.imgChk2).setVisibility(View.INVISIBLE);
                }
            } else {
                ParrotTextView tvArtistName1 = (ParrotTextView) rlFeaturedPreset
                        .findViewById(R.id.tvArtistName1);
                tvArtistName1.setText(presetConfig.needFlip() ? presetConfig
                        .getPreviousDisplayName() : presetConfig
                        .getDisplayName());
                if ("artist".equals(presetConfig.getPresetType())) {
                    rlFeaturedPreset.findViewById(R.id.imgChk1).setVisibility(View.VISIBLE);
                } else {
                    rlFeaturedPreset.findViewById(R.id.imgChk1).setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onLoadingComplete(String url, View view, Bitmap bitmap) {
            final ImageView presetImage = (ImageView) view;
            // This cast relies on initImageItem having tagged the view with a PresetConfig before
            // the load began.
            final PresetConfig presetConfig = (PresetConfig) view.getTag();
            final RelativeLayout rlFeaturedPreset = (RelativeLayout) view
                    .getParent();
            setFeaturedInfo(rlFeaturedPreset, presetConfig);
            // A slot's container holds either progressBar1 or progressBar2, and whichever one
            // exists is hidden.
            View pb = rlFeaturedPreset.findViewById(R.id.progressBar1);
            if (pb == null) {
                rlFeaturedPreset.findViewById(R.id.progressBar2).setVisibility(View.GONE);
            } else {
                pb.setVisibility(View.GONE);
            }
            // The flag is cleared first, so the setFeaturedInfo call inside the inner callback
            // shows the current display name. Any later rebind in getView or displayImage then
            // loads the current URL directly, without a second flip.
            if (presetConfig.needFlip()) {
                presetConfig.setFlip(false);

                String urlImageForFlip;

                String previousCoverUrl = presetConfig.getPreviousCoverUrl();
                // Picks the new image by matching the URL that just loaded. If it equals the
                // previous cover URL, the slot is a thumbnail and gets the current cover image. In
                // every other case, including a null previousCoverUrl, the current featured image
                // is loaded.
                if (previousCoverUrl != null && previousCoverUrl.equals(url)) {
                    urlImageForFlip = presetConfig.getCoverImage();
                } else {
                    urlImageForFlip = presetConfig.getFeaturedImage();
                }

                final PresetConfig presetConfigFinal = presetConfig;
                // loadImage decodes a bitmap without binding it to a view, so the image view keeps
                // its old picture until the animation reaches its midpoint.
                imageLoader.loadImage(urlImageForFlip, options,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String arg0,
                                                          View arg1, final Bitmap bitmap2) {
                                // Rotate the card edge-on, then swap the image and rotate back
                                ObjectAnimator animRotateStart = ObjectAnimator
                                        .ofFloat(rlFeaturedPreset,
                                                "rotationY", 0.0F, 90F);
                                animRotateStart.setDuration(1000);
                                animRotateStart.setRepeatCount(0);

                                // Text changes when the rotation starts, while the image swap
                                // waits until the card is edge-on.
                                setFeaturedInfo(rlFeaturedPreset,
                                        presetConfigFinal);

                                animRotateStart
                                        .addListener(new RotateAnimatorListener(
                                                bitmap2, presetImage,
                                                rlFeaturedPreset));

                                animRotateStart.start();

                            }

                        });

            }

        }

        /**
         * Hides the slot's progress bar; the failure placeholder itself comes from showImageOnFail
         * in options.
         */
        @Override
        public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {

            if (view != null) {
                RelativeLayout rlFeaturedPreset = (RelativeLayout) view
                        .getParent();
                View pb = rlFeaturedPreset.findViewById(R.id.progressBar1);
                if (pb == null) {
                    rlFeaturedPreset.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                } else {
                    pb.setVisibility(View.GONE);
                }

                super.onLoadingFailed(imageUri, view, failReason);
            }
        }

        /**
         * As on failure, only the progress bar is hidden, and the image view keeps whatever it
         * last showed.
         */
        @Override
        public void onLoadingCancelled(String imageUri, View view) {

            if (view != null) {
                RelativeLayout rlFeaturedPreset = (RelativeLayout) view
                        .getParent();
                View pb = rlFeaturedPreset.findViewById(R.id.progressBar1);
                if (pb == null) {
                    rlFeaturedPreset.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                } else {
                    pb.setVisibility(View.GONE);
                }

                super.onLoadingCancelled(imageUri, view);
            }
        }
    }

    /**
     * Runs the second half of the flip: it holds the new bitmap and the target views until the
     * first rotation ends.
     */
    private class RotateAnimatorListener implements Animator.AnimatorListener {
        private Bitmap bitmap;
        private ImageView presetImage;
        private RelativeLayout rlFeaturedPreset;

        public RotateAnimatorListener(Bitmap bitmap, ImageView presetImage,
                                      RelativeLayout rlFeaturedPreset) {
            super();
            this.bitmap = bitmap;
            this.presetImage = presetImage;
            this.rlFeaturedPreset = rlFeaturedPreset;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // At 90 degrees the card is edge-on, so the bitmap swap cannot be seen. The card then
            // rotates from 90 back to 0 degrees over another 1000 ms, so the whole flip takes
            // about 2 seconds.
            presetImage.setImageBitmap(bitmap);
            ObjectAnimator animRotateEnd = ObjectAnimator.ofFloat(rlFeaturedPreset,
                    "rotationY", 90.0F, 0F);
            animRotateEnd.setDuration(1000);
            animRotateEnd.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    }
}
