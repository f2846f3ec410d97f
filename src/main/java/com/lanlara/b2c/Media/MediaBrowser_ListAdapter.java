/*
 * Shows media records as themed cards in a RecyclerView, each with a title, a description, a
 * thumbnail and, outside preview mode, a hold-to-remove button. The host builds the adapter
 * through createListAdaptor, which stores the theme, callback and mode in static fields that every
 * view holder reads, and then supplies records with setNewData. Binding tags the views with the
 * record ID and starts a background task that reads or builds a cached JPEG thumbnail beside the
 * media file; the task compares tags before it shows its bitmap. Holding remove deletes the file
 * and its database row, then tells the callback; tapping a thumbnail opens the media viewer.
 */
package com.lanlara.b2c.Media;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class MediaBrowser_ListAdapter extends RecyclerView.Adapter<MediaBrowser_ListAdapter.MediaViewHolder> {
    private List<Media_Record> mediaList;

    /**
     * These are static, so every instance shares them: building a second adapter replaces the
     * theme, callback, mode and activity used by the new holders and click handlers of the first.
     */
    private static boolean mPreviewMode;
    private static ThemePack mThemePack;
    private static MediaListCallback mCallBack;
    private static Activity mActivity;
    /**
     * createListAdaptor creates only the thumbs folder, but mkdirs also creates PATH_MEDIA and
     * PATH_VIDEOS on the way if they are missing.
     */
    public static final String
            PATH_MEDIA = "/sdcard/B2C/Media",
            PATH_VIDEOS = PATH_MEDIA + "/Videos",
            PATH_VIDEO_THUMBS = PATH_VIDEOS + "/Thumbs";

    /**
     * This is the only way to build the adapter, since the constructor is private. It must set the
     * static theme and mode before any holder is created, because MediaViewHolder's constructor
     * reads them. The mkdirs result is ignored, so a folder that can't be made is not reported
     * here.
     */
    public static MediaBrowser_ListAdapter createListAdaptor(
            Activity hostActivity,
            ThemePack themePack,
            MediaListCallback callBack,
            boolean previewMode) {

        File lPath = new File(PATH_VIDEO_THUMBS);

        if (!lPath.isDirectory()) {
            lPath.mkdirs();
        }

        mPreviewMode = previewMode;
        mThemePack = themePack;
        mCallBack = callBack;
        return new MediaBrowser_ListAdapter(hostActivity);
    }

    /**
     * The caller's list is held by reference, so later changes to it appear at the next bind;
     * notifyDataSetChanged rebinds every visible card.
     */
    public void setNewData(List<Media_Record> updateList){
        mediaList = updateList;
        notifyDataSetChanged();
    }

    private MediaBrowser_ListAdapter(Activity hostActivity) {
        mActivity = hostActivity;

    }

    @Override
    public int getItemCount() {
        // Before the first setNewData the list is null and counts as empty, so no bind runs
        // against it.
        return ((mediaList == null) ? 0 : mediaList.size());
    }

    @Override
    public void onBindViewHolder(MediaViewHolder mediaViewHolder, int i) {

        // Skips a position past the end of the current list, leaving that holder as it was.
        if (i < mediaList.size()) {
            mediaViewHolder.vTitle.setText(mediaList.get(i).getTitle());
            mediaViewHolder.vDescription.setText(mediaList.get(i).getDescription());

            if (!mPreviewMode) {
                mediaViewHolder.vRemoveButton.setTag(mediaList.get(i).getID());
            }

            // The IDs are set before the tasks below are built, because each task captures the
            // thumbnail's tag in its constructor. When the holder is later rebound to another
            // record, the tag changes and the older task's bitmap is discarded.
            mediaViewHolder.vThumbImage.setTag(mediaList.get(i).getID());
            mediaViewHolder.vContainer.setTag(mediaList.get(i).getID());

            // Type 0 gets a photo thumbnail and type 1 a video thumbnail. Any other type starts no
            // task, so the ImageView keeps whatever the recycled holder last showed.
            switch (mediaList.get(i).getMediaType()) {
                case 0:

                    // From Honeycomb on, execute runs tasks one at a time on a serial executor, so
                    // the thread pool is used to let several thumbnails load at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new getPhotoThumb(mediaViewHolder.vThumbImage, mediaList.get(i).getFilename())
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    } else {
                        new getPhotoThumb(mediaViewHolder.vThumbImage, mediaList.get(i).getFilename())
                                .execute(0);
                    }

                    break;

                case 1:

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new getVideoThumb(mediaViewHolder.vThumbImage, mediaList.get(i).getFilename())
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    } else {
                        new getVideoThumb(mediaViewHolder.vThumbImage, mediaList.get(i).getFilename())
                                .execute(0);
                    }
                    break;
            }
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.card_media, viewGroup, false);

        return new MediaViewHolder(itemView);
    }

    /**
     * Loads or builds the cached thumbnail of a photo on a background thread. The task keeps the
     * ImageView it was given and that view's record tag, so if the view is recycled for another
     * item before the task finishes, the bitmap is dropped.
     */
    private class getPhotoThumb extends AsyncTask<Object, Object, Bitmap> {

        private ImageView mView;
        private String mPhotoFileName;
        private Object mTag;

        public getPhotoThumb(ImageView mView, String photoFileName) {
            this.mView = mView;
            this.mPhotoFileName = photoFileName;
            this.mTag = mView.getTag();
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {

            Bitmap preview, thumb;
            File thumbFile;

            try {

                // Every ".yrfcip" in the path is replaced. A path without it maps to itself, so
                // the check below finds the photo file and decodes it whole as the thumbnail.
                String yrfcip_th_filename = mPhotoFileName.replace(".yrfcip", ".yrfcip_th");

                thumbFile = new File(yrfcip_th_filename);

                if (!thumbFile.exists() || thumbFile.length() == 0) {

                    // The cache file is created before decoding. If decoding or compressing then
                    // throws, an empty file is left behind, which later binds build again.
                    thumbFile.createNewFile();

                    // Decoded at a fraction of its size that still covers 512x384, as a full-size
                    // camera photo may not fit in memory.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mPhotoFileName, options);
                    // The smaller ratio is used so that both sides stay at least 512 and 384. For
                    // example, 1024x768 gives 1024/512=2 and 768/384=2, so a sample of 2 decodes
                    // at 512x384; a 400x300 photo gives 0, which is raised to 1.
                    options.inSampleSize = Math.max(1, Math.min(options.outWidth / 512, options.outHeight / 384));
                    options.inJustDecodeBounds = false;
                    preview = BitmapFactory.decodeFile(mPhotoFileName, options);
                    // extractThumbnail scales and centre-crops to exactly 512x384, so a 4:3 image
                    // is kept whole and other shapes lose their edges.
                    thumb = ThumbnailUtils.extractThumbnail(
                            preview,
                            512,
                            384);

                    // The thumbnail is written as JPEG at quality 50, and try-with-resources
                    // closes the stream even if compress throws.
                    try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                        thumb.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        out.flush();
                    }

                } else {
                    // A non-empty cache file is decoded as it is, with no size check.
                    thumb = BitmapFactory.decodeFile(yrfcip_th_filename);
                }

            } catch (Exception ex) {
                // A failed build returns null, which onPostExecute still passes on to the view.
                thumb = null;
                ex.printStackTrace();
            }
            return thumb;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {

            // mTag was read when the task was made. If a bind has since put another record's ID on
            // this view, the result belongs to a different card and is dropped.
            if (!mTag.equals(mView.getTag())) {
                return;
            }
            // A null bitmap clears the image, and the fade below still runs.
            mView.setImageBitmap(bmp);
            // The view is faded in from fully transparent over 500 ms (a float, so the view's alpha
            // and not the image's). alphaBy(1) replaces the earlier alpha(1) target, and starting
            // from 0 both give a final alpha of 1.
            mView.setAlpha(0f);

            mView.animate().
                    alpha(1).
                    alphaBy(1).
                    setDuration(500L).
                    setInterpolator(new DecelerateInterpolator()).
                    start();
        }
    }

    /**
     * This is the video counterpart of getPhotoThumb, with the same tag check and fade. The frame
     * from createVideoThumbnail is stored as returned, without the 512x384 crop that photos get.
     */
    private class getVideoThumb extends AsyncTask<Object, Object, Bitmap> {
        private ImageView mView;
        private String mVideoFileName;
        private Object mTag;

        public getVideoThumb(ImageView mView, String videoFileName) {
            this.mView = mView;
            this.mVideoFileName = videoFileName;
            this.mTag = mView.getTag();
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {
            Bitmap preview;
            File thumbFile;

            try {

                // Same caching scheme as photos, using the ".yrfdiv" to ".yrfdiv_th" suffix. The
                // frame comes from ThumbnailUtils.createVideoThumbnail with MINI_KIND; when that
                // returns null, compress throws, preview becomes null and the empty cache file
                // stays until a later bind builds it again.
                String yrfdiv_th_filepath = mVideoFileName.replace(".yrfdiv", ".yrfdiv_th");

                thumbFile = new File(yrfdiv_th_filepath);

                if (!thumbFile.exists() || thumbFile.length() == 0) {

                    thumbFile.createNewFile();
                    preview = ThumbnailUtils.createVideoThumbnail(mVideoFileName, MediaStore.Video.Thumbnails.MINI_KIND);


                    try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                        preview.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        out.flush();
                    }

                } else {
                    preview = BitmapFactory.decodeFile(yrfdiv_th_filepath);
                }

            } catch (Exception ex) {
                preview = null;
                ex.printStackTrace();
            }
            return preview;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {

            if (!mTag.equals(mView.getTag())) {
                return;
            }
            mView.setImageBitmap(bmp);
            mView.setAlpha(0f);
            mView.animate().
                    alpha(1).
                    alphaBy(1).
                    setDuration(500L).
                    setInterpolator(new DecelerateInterpolator()).
                    start();
        }
    }

    /**
     * Styles each card once from the static theme when the holder is created; the per-record text,
     * tags and thumbnail are applied only in onBindViewHolder.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {
        protected TextView
                vTitle,
                vDescription;

        protected ImageView vThumbImage;
        protected FrameLayout vRemoveFrame;
        protected SVGButton vRemoveButton;
        protected View vContainer;

        public MediaViewHolder(View v) {

            super(v);
            vContainer = v.findViewById(R.id.detailsContainer);
            vTitle = (TextView) v.findViewById(R.id.txtTitle);
            vDescription = (TextView) v.findViewById(R.id.txtDescription);
            vThumbImage = (ImageView) v.findViewById(R.id.cardImage);
            vRemoveFrame = (FrameLayout) v.findViewById(R.id.frame_btnRemove);

            vTitle.setBackgroundColor(mThemePack.mThemeColour);
            // Shifting right by one halves the margin and by two quarters it. With a 16 px margin,
            // the title gets 8 px of right and bottom padding and the description gets 4 px of top
            // padding.
            vTitle.setPadding(0, 0, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1);
            vDescription.setBackgroundColor(mThemePack.mThemeColour);
            vDescription.setPadding(0, mThemePack.mElementMargin >> 2, mThemePack.mElementMargin >> 1, 0);
            vContainer.setPadding(
                    mThemePack.mElementMargin >> 1,
                    mThemePack.mElementMargin >> 1,
                    mThemePack.mElementMargin >> 1,
                    mThemePack.mElementMargin >> 1);

            // This replaces the container's inflated layout params, putting the full theme margin
            // on all four sides.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(
                    mThemePack.mElementMargin,
                    mThemePack.mElementMargin,
                    mThemePack.mElementMargin,
                    mThemePack.mElementMargin);

            vContainer.setLayoutParams(layoutParams);
            vTitle.setTypeface(mThemePack.mTypeFace);
            // Sizes are given in pixels, so the theme's font sizes are used without further
            // scaling.
            vTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    mThemePack.mFontSizeNormal);
            vDescription.setTypeface(mThemePack.mTypeFace);
            vDescription.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    mThemePack.mFontSizeSmall);
            vContainer.setBackgroundColor(mThemePack.mThemeColourDark);

            // In preview mode no remove button is made, so vRemoveButton stays null and bind skips
            // tagging it.
            if (!mPreviewMode) {

                // The button is 44*2*mScale px; at a scale of 1.5 that is 132 px, and the int cast
                // drops any fraction.
                vRemoveButton = new SVGButton(
                        vContainer.getContext(),
                        SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO,
                        (int) (44 * 2 * mThemePack.mScale),
                        mThemePack.mSVGButtonBack,
                        0);

                vRemoveButton.addLabel("REMOVE\n(Hold)", mThemePack, 0.5f);
                vRemoveFrame.addView(vRemoveButton);
                vRemoveFrame.setPadding(0, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1, 0);

                // Only a long press removes, matching the "(Hold)" label; a plain tap on the
                // button does nothing here.
                vRemoveButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // The button is reset to the theme's start alpha and scale before the
                        // press animation plays. For each property, the ...By call replaces the
                        // target set just before it.
                        v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                        v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                        v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

                        v.animate().
                                scaleX(mThemePack.mAnim_Buttons.mScaleTo).
                                scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).
                                scaleY(mThemePack.mAnim_Buttons.mScaleTo).
                                scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).
                                alpha(mThemePack.mAnim_Buttons.mAlphaTo).
                                alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).
                                setDuration(mThemePack.mAnim_Buttons.mDuration).
                                setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).
                                setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).
                                start();

                        // A new connector is made and opened for each press.
                        Db_Connector db_connector = new Db_Connector(itemView.getContext());

                        boolean result = false;

                        db_connector.open();

                        // The tag is the record ID set in bind, boxed as an Integer, and the cast
                        // unboxes it.
                        if (v.getTag() != null) {

                            int media_id = (int) v.getTag();
                            final Cursor row = db_connector.getMediaItem(media_id);

                            // The path comes from the media_filename column. The file and row are
                            // removed only when the ID still has a row, but the callback below
                            // fires either way.
                            if(row.moveToFirst()){
                                Helper_File_IO.deleteFile(row.getString(row.getColumnIndex("media_filename")));
                                db_connector.removeMediaItem(media_id);
                            }

                            row.close();
                            db_connector.close();
                            // The adapter does not drop the card itself; the shown list changes
                            // only when the host passes new data to setNewData.
                            mCallBack.mediaItemRemoved();
                            result = true;
                        }
                        // Returning true consumes the hold. An untagged button returns false, so
                        // the long press is not marked as handled.
                        return result;
                    }
                });

            }

            // A tap opens the viewer with the static host activity, the tapped view and the record
            // ID that bind stored in the tag.
            vThumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity_MediaViewer.launch(mActivity, v, (int) v.getTag());
                }
            });
        }
    }

    /**
     * Called after a hold-to-remove on a tagged button, so that the host can reload its records.
     */
    public interface MediaListCallback {
        void mediaItemRemoved();
    }
}
