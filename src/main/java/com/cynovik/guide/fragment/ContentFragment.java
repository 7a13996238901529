/*
 * Builds one content page for a waypoint: a title, an optional subtitle with clickable links, a
 * score badge, an image and an optional video area. Every value comes from the arguments bundle
 * that newInstance fills, so the page can be rebuilt from its arguments alone. Playback is not
 * handled here. The hosting activity implements ContentFragmentCallback, and the fragment forwards
 * play clicks, fullscreen results and every TextureView surface event to it, passing itself along.
 * The activity in turn drives the page through startVideo, the hide and show methods and
 * videoSizeChanged.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imageutils.BitmapUtil;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.R;
import com.cynovik.guide.game.view.ImageScore;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ContentFragment extends Fragment implements
    TextureView.SurfaceTextureListener {
    private static final String TAG = ContentFragment.class.getSimpleName();

    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_SCORE = "score";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_DEFAULT_IMAGE = "default_image";
    private static final String ARG_AUDIO = "audio";
    private static final String ARG_PADDING_BOTTOM = "paddingBottom";

    /**
     * Both views are set in onCreateView and cleared in onDestroyView. mTextureView also stays
     * null on pages without video, and the public methods check for null so that calls made while
     * no view exists do nothing.
     */
    private ImageView mPlayBtn;
    private TextureView mTextureView;

    /**
     * The files are stored as absolute path strings, and a null file becomes a null string, which
     * onCreateView treats as absent. The video path is stored under ARG_AUDIO.
     */
    public static ContentFragment newInstance(String title,
                                              String subtitle,
                                              int score,
                                              File image,
                                              int defaultImg,
                                              File video,
                                              int paddingBottom) {

        ContentFragment fragment = new ContentFragment();
        Bundle arg = new Bundle();
        arg.putString(ARG_TITLE, title);
        arg.putString(ARG_SUBTITLE, subtitle);
        arg.putInt(ARG_SCORE, score);
        arg.putString(ARG_IMAGE, image != null ? image.getAbsolutePath(): null);
        arg.putInt(ARG_DEFAULT_IMAGE, defaultImg);
        arg.putString(ARG_AUDIO, video != null ? video.getAbsolutePath(): null);
        arg.putInt(ARG_PADDING_BOTTOM, paddingBottom);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_content, container, false);

        Bundle arg = getArguments();
        // getArguments() is expected to be non-null, which holds when the fragment is built
        // through newInstance.
        String title = arg.getString(ARG_TITLE, null);

        // A null or empty title hides the title view instead of showing a blank line.
        if (StringUtils.isNotEmpty(title)) {
            ((TextView) rootView.findViewById(R.id.waypoint_title)).setText(title);
        } else {
            rootView.findViewById(R.id.waypoint_title).setVisibility(View.GONE);
        }

        String subtitle = arg.getString(ARG_SUBTITLE, null);
        TextView subtitleView = rootView.findViewById(R.id.waypoint_subtitle);
        if (StringUtils.isNotEmpty(subtitle)) {
            // LinkMovementMethod lets links in the subtitle respond to taps; the text itself goes
            // through Utils.getTextOrHtml.
            subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
            subtitleView.setText(Utils.getTextOrHtml(subtitle));
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        int score = arg.getInt(ARG_SCORE, 0);
        // A score of 0, which is also the default when the key is missing, hides both the badge
        // and its title. Any other value is drawn as an ImageScore drawable.
        if (score != 0) {
            ((ImageView) rootView.findViewById(R.id.treasure_found_item))
                .setImageDrawable(new ImageScore(getActivity(), score));
        } else {
            rootView.findViewById(R.id.treasure_found_item).setVisibility(View.GONE);
            rootView.findViewById(R.id.treasure_found_item_title).setVisibility(View.GONE);
        }

        String image = arg.getString(ARG_IMAGE, null);
        int defaultImg = arg.getInt(ARG_DEFAULT_IMAGE, 0);
        setupWaypointImage(container, (SimpleDraweeView) rootView.findViewById(R.id.waypoint_image),
            image, defaultImg);

        // The video path is kept under ARG_AUDIO. Only when TourGuideMediaPlayer.isVideo accepts
        // it is the texture view shown and registered for surface events; otherwise the play
        // button is hidden.
        String video = arg.getString(ARG_AUDIO, null);
        mPlayBtn = rootView.findViewById(R.id.btn_play_waypoint_video);
        if (TourGuideMediaPlayer.isVideo(video)) {
            mTextureView = rootView.findViewById(R.id.waypoint_texture_view);
            mTextureView.setSurfaceTextureListener(this);
            mTextureView.setVisibility(View.VISIBLE);
            // A click hides the button and asks the activity to start playback. startVideo reaches
            // the same code through performClick.
            mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
                    if (activity != null) {
                        activity.startAudio();
                    }
                }
            });
        } else {
            mPlayBtn.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.waypoint_detail).setPadding(0, 0, 0, getPaddingBottom());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these references dropped, the public methods do nothing until the view is
        // recreated.
        mTextureView = null;
        mPlayBtn = null;
    }

    /**
     * Returns the pixel value from the arguments. The fallback of 10 dp (for example 10 × density
     * 3.0 = 30 px) applies only when the key is absent, and newInstance always writes it.
     */
    private int getPaddingBottom() {
        final float scale = getResources().getDisplayMetrics().density;
        return getArguments().getInt(ARG_PADDING_BOTTOM, (int) (scale * 10.0f));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 2345 with RESULT_OK are handled. A returned position equal
        // to the full duration restarts from 0 (for example duration 60000 and position 60000 give
        // seekTo(0)). A nonzero position seeks there, and 0 keeps the current position. Playback
        // resumes when extra_playing is true.
        if ((requestCode == 2345) && (resultCode == Activity.RESULT_OK)) {
            int position = data.getIntExtra("extra_position", 0);
            ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
            if (activity == null)
                return;
            if (position == activity.getDuration()) {
                activity.seekTo(0);
            } else if (position != 0) {
                activity.seekTo(position);
            }
            if (data.getBooleanExtra("extra_playing", false)) {
                activity.startAudio();
            }
        }
    }

    /**
     * Reuses the play button's click handler, so the button is hidden and the activity starts
     * playback.
     */
    public void startVideo() {
        if (mPlayBtn != null) {
            mPlayBtn.performClick();
        }
    }

    public void hidePlayBtn() {
        if (mPlayBtn != null)
            mPlayBtn.setVisibility(View.GONE);
    }

    public void showPlayBtn() {
    }

    /**
     * Identifies the fullscreen video by the same path stored under ARG_AUDIO.
     */
    public void stopVideo() {
        FullscreenVideo.stopFullscreenVideo(getArguments().getString(ARG_AUDIO, null));
    }

    /**
     * Stretches the texture view to the screen width and keeps the video's aspect ratio. For
     * example, a width of 1080 px and a 1920×1080 video give 1080*1080/1920 = 607 px, because
     * integer division drops the fraction.
     */
    public void videoSizeChanged(Point videoSize) {
        if (mTextureView != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            mTextureView.getLayoutParams().width = width;
            mTextureView.getLayoutParams().height = width * videoSize.y / videoSize.x;
            mTextureView.requestLayout();
        }

    }

    /**
     * All four surface callbacks pass this fragment as the tag so the activity can tell pages
     * apart. Each is dropped when the fragment is not attached.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null)
            activity.onSurfaceTextureAvailable(this,st, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null)
            activity.onSurfaceTextureSizeChanged(this,st, width, height);
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture. Without an activity it is
     * released; otherwise the activity decides.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null)
            return activity.onSurfaceTextureDestroyed(this, st);
        else
            return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null)
            activity.onSurfaceTextureUpdated(this,st);
    }

    public void hideVideo() {
        if (mTextureView != null) {
            mTextureView.setVisibility(View.GONE);
        }
    }

    public void showVideo() {
        if (mTextureView != null) {
            mTextureView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shorter screen side is used as the width, so the size does not depend on orientation.
     * The height follows the image file's ratio, for example 1080 wide and an 800×600 image give
     * 810. When the path is empty, the file cannot be opened or its dimensions cannot be decoded,
     * the default resource is shown at 4:3 (1080 gives 810). If defaultImg is 0, the view is
     * hidden instead.
     */
    private void setupWaypointImage(ViewGroup container, SimpleDraweeView image, String imagePath, int defaultImg) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (StringUtils.isNotEmpty(imagePath)) {
            File imageFile = new File(imagePath);
            FileInputStream is = null;
            try {
                is = FileUtils.openInputStream(imageFile);

                // size the view to the image's aspect ratio
                Pair<Integer, Integer> dimension = BitmapUtil.decodeDimensions(is);
                if (dimension != null) {
                    image.getLayoutParams().width = screenWidth;
                    image.getLayoutParams().height = screenWidth * dimension.second / dimension.first;
                    image.setImageURI(Uri.fromFile(imageFile));
                    // The return skips the fallback below, and the finally block still closes the
                    // stream.
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        if (defaultImg != 0) {
            image.getLayoutParams().width = screenWidth;
            image.getLayoutParams().height = screenWidth * 3 / 4;
            image.setImageURI(Uri.parse("res:///" + defaultImg));
        } else {
            image.setVisibility(View.GONE);
        }
    }

    /**
     * The hosting activity implements this interface, because the fragment casts getActivity() to
     * it without checking. Duration and position live in the activity, and the surface methods
     * receive the fragment that raised them.
     */
    public interface ContentFragmentCallback {
        void startAudio();
        void pauseAudio();
        void seekTo(int position);
        int getDuration();
        int getCurrentPosition();

        void onSurfaceTextureAvailable(ContentFragment tag, SurfaceTexture st, int width, int height);
        void onSurfaceTextureSizeChanged(ContentFragment tag, SurfaceTexture st, int width, int height);
        boolean onSurfaceTextureDestroyed(ContentFragment tag, SurfaceTexture st);
        void onSurfaceTextureUpdated(ContentFragment tag, SurfaceTexture st);
    }
}
