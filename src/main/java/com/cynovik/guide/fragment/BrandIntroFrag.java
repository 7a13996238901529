/*
 * Builds the welcome view in code. A single-panel layout shows an intro picture. A dual-panel
 * layout shows an intro video stored in the app's files directory, with an optional thumbnail, a
 * play-button overlay, and a custom media controller that can open a fullscreen player. The
 * playback position is kept in mPosition: onPause records it, onActivityResult takes it back from
 * the fullscreen player, and onPrepared seeks to it. initLanguageButton adds a language switcher
 * at the top left and is driven by LanguageButtonConsumer.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.MainActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.model.MediaControllerProxy;
import com.cynovik.guide.view.MediaController;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the Fragment of Welcome tab. It shows the intro picture or video of current site.
 */
public class BrandIntroFrag extends Fragment implements MediaPlayer.OnPreparedListener
{
    /**
     * Assigned only in the dual-panel branch. It is null in picture mode and after onDestroyView,
     * which is why onPause and the posted prepare work check it first.
     */
    private VideoView mVideoView;

    /**
     * Released and cleared in onDestroyView.
     */
    private Disposable mDisposable;

    private int mPosition = 1;// kept above 0, a stored position of 0 is replaced by 1
    private MediaController mController;

    /**
     * Built on the thread that constructs the fragment and uses that thread's looper. onPrepared
     * posts through it so its seek work runs after the current callback has returned.
     */
    private Handler mHander = new Handler();

    /**
     * Create an instance of this class.
     *
     * @param isDualPanel whether the layout is dual panel
     */
    public static BrandIntroFrag newInstance(boolean isDualPanel)
    {
        // The flag is stored in the arguments so it survives when the fragment manager recreates
        // the fragment.
        BrandIntroFrag fragment = new BrandIntroFrag();
        Bundle args = new Bundle();
        args.putBoolean("is_dual_panel", isDualPanel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Missing arguments mean picture mode.
        boolean dualPanel = getArguments() != null && getArguments().getBoolean("is_dual_panel", false);
        Context context = requireContext();
        FrameLayout fragmentView = new FrameLayout(context);
        ViewGroup.LayoutParams viewLP = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fragmentView.setLayoutParams(viewLP);
        // With wrap_content height and adjusted bounds, the frame takes the scaled picture's
        // height.
        if(!dualPanel) { //if play picture
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            // Try-with-resources closes the asset stream. The bundled drawable is used only when
            // the asset cannot be opened.
            try (InputStream in = context.getAssets().open("intro_picture.jpg")) {
                Drawable d = Drawable.createFromStream(in, "intro_picture.jpg");
                imageView.setImageDrawable(d);
            } catch (IOException e) {
                e.printStackTrace();
                imageView.setImageResource(R.drawable.intro_picture);
            }
            fragmentView.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {//if play video
            // A null value means there is no video, and the frame is returned empty.
            String videoFileName = BuildConfig.INTRO_VIDEO;
            if (videoFileName != null) {
                // getIdentifier returns 0 when no such drawable exists. In that case no thumbnail
                // is added and the video view stays visible from the start.
                int thumbnailID = getResources().getIdentifier("video_preview", "drawable", "com.cynovik.guide.fundycliffsgeopark");
                if (thumbnailID != 0) {
                    ImageView thumbnail = new ImageView(context);
                    thumbnail.setImageResource(thumbnailID);
                    thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    thumbnail.setAdjustViewBounds(true);
                    fragmentView.addView(thumbnail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                ImageView playButton = new ImageView(context);
                MediaController mediaController = new MediaController(context);
                mController = mediaController;
                // These overrides keep the overlay in step with playback. start reveals the video
                // hidden behind the thumbnail and hides the play button, and pause shows the
                // button again. They use the mVideoView field, which is set below before any start
                // can happen.
                final VideoView videoView = new VideoView(context) {
                    @Override
                    public void start()
                    {
                        super.start();
                        mVideoView.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void pause()
                    {
                        super.pause();
                        playButton.setVisibility(View.VISIBLE);
                    }
                };
                // Bringing the button back at the end of the video lets the user replay it.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        playButton.setVisibility(View.VISIBLE);
                    }
                });
                mVideoView = videoView;
                // The video is read from internal storage (getFilesDir), not from assets, so the
                // file must already exist there.
                Uri uri = Uri.fromFile(new File(context.getFilesDir(), videoFileName));
                videoView.setVideoURI(uri);
                // The video stays hidden until its first start, so the thumbnail shows in its
                // place.
                if (thumbnailID != 0) {
                    mVideoView.setVisibility(View.GONE);
                }
                mediaController.setVideo(true);
                // Toggling fullscreen hands the file URI and the current position in milliseconds
                // to the fullscreen player. isFullscreen is always false because this inline
                // player is never fullscreen itself.
                mediaController.setMediaPlayer(new MediaController.VideoViewControl(videoView) {
                    @Override
                    public void toggleFullscreen()
                    {
                        FullscreenVideo.startFullscreenVideo(BrandIntroFrag.this, uri, videoView.getCurrentPosition());
                    }

                    @Override
                    public boolean isFullscreen()
                    {
                        return false;
                    }
                });
                videoView.setMediaController(new MediaControllerProxy(context, mediaController));
                // Preparation is routed to this fragment's onPrepared, which restores mPosition.
                videoView.setOnPreparedListener(this);
                fragmentView.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The play button is added last, so it is drawn above the thumbnail and the video.
                // FrameLayout's default layout params fill the frame, and CENTER keeps the icon
                // unscaled in the middle.
                playButton.setImageResource(R.drawable.btn_play_movie);
                playButton.setScaleType(ImageView.ScaleType.CENTER);
                fragmentView.addView(playButton);
                playButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        videoView.start();
                        // The controller is hidden so it does not cover the video when playback
                        // starts.
                        mediaController.hide();
                        playButton.setVisibility(View.GONE);
                    }
                });
            }
        }
        return fragmentView;
    }

    /**
     * Rules: with fewer than two app languages no button is added; with exactly two, the button
     * switches straight to the other language; with more, it opens a picker dialog. Callers must
     * remove any earlier button first, because this method only adds.
     */
    final void initLanguageButton(final Context context, final FrameLayout fragmentView) {
        // In each pair, first is the locale code, compared case-insensitively with the default
        // locale, and second is the label shown to the user.
        List<Pair<String, String>> languages = LfyMaster.getInstance().getCatalogManager().getAppLanguages();
        if (languages == null || languages.size() < 2) { //only shown if the application has multiple languages
            return;
        }
        TextView textView = new TextView(context);
        textView.setId(R.id.menu_language);
        if (languages.size() > 2) {
            textView.setText(R.string.menu_language);
            // click the text to open a language dialog
            textView.setOnClickListener(view -> {
                //get language list
                List<Pair<String, String>> appLangues = LfyMaster.getInstance().getCatalogManager().
                        getAppLanguages();
                // The list is read again when the button is clicked, so the dialog reflects the
                // catalog at that moment. Labels keep the list's order, which lets which index
                // back into appLangues. If no entry matches the current locale, selected stays 0.
                List<String> ll = new ArrayList<>(appLangues.size());
                int c = 0, selected = 0;
                for (Pair<String, String> p : appLangues) {
                    ll.add(p.second);
                    if (StringUtils.equalsIgnoreCase(p.first, LfyMaster.getInstance().getDefaultLocale())) {
                        selected = c;
                    }
                    c++;
                }
                String[] langues = ll.toArray(new String[0]);
                //create a dialog for users choosing language
                new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.menu_language)
                        .setItems(langues, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //set new language for app
                                ((MainActivity) requireActivity()).setNewLocale(appLangues.get(which).first);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();

            });
        } else {
            // Example: for [("en","English"),("fr","Français")] with default locale "en", p1
            // matches, so the button reads "Français" and switches to "fr". If neither entry
            // matches, p1 is offered.
            Pair<String, String> p1 = languages.get(0);
            Pair<String, String> p2 = languages.get(1);
            //the button offers the language that is not the current one
            final String localString;
            if (!StringUtils.equalsIgnoreCase(p1.first, LfyMaster.getInstance().getDefaultLocale())) {
                textView.setText(p1.second);
                localString = p1.first;
            } else {
                textView.setText(p2.second);
                localString = p2.first;
            }
            // The host activity must be a MainActivity, or the cast throws when the button is
            // clicked.
            textView.setOnClickListener(view -> ((MainActivity) requireActivity()).setNewLocale(localString));
        }
        //display the language button at the left top
        FrameLayout.LayoutParams textLP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLP.gravity = Gravity.TOP | Gravity.LEFT;
        // The margins are 15 and 10 density-independent pixels converted to pixels. At density 2.0
        // they become 30 px and 20 px.
        textLP.leftMargin = (int) (15 * getResources().getDisplayMetrics().density);
        textLP.topMargin = (int) (10 * getResources().getDisplayMetrics().density);
        fragmentView.addView(textView, textLP);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A controller that is showing is hidden whenever the configuration changes.
        if (mController != null && mController.isShowing()) {
            mController.hide();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The views are dropped so that a prepare callback still waiting in mHander, or a later
        // onPause, sees null instead of a view that is no longer shown.
        mVideoView = null;
        mController = null;
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The posted work checks both fields for null because the view may be destroyed before it
        // runs.
        mHander.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mController != null) {
                    mController.hide();
                }
                if (mVideoView != null) {
                    // On API 21 and above, a video that is not playing is started, seeked, and
                    // paused again, so it rests at mPosition without continuing. A video that is
                    // already playing is only seeked. Below 21, a stopped video is seeked without
                    // being started.
                    boolean isPlaying = mVideoView.isPlaying();
                    if (Build.VERSION.SDK_INT >= 21 && !isPlaying) {
                        mVideoView.start();
                    }
                    mVideoView.seekTo(mPosition);
                    if (!isPlaying) {
                        mVideoView.pause();
                    }
                }
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mVideoView != null) {
            // The position is stored in milliseconds.
            mPosition = mVideoView.getCurrentPosition();
            if (mPosition == 0)
                mPosition = 1;// keep the stored position above 0
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with this request code carry back the position and playing state. A missing or
        // zero position becomes 1.
        if (requestCode == 2345) {
            mPosition = data.getIntExtra("extra_position", 0);
            if (mPosition == 0)
                mPosition = 1;// keep the stored position above 0

            boolean isPlaying = data.getBooleanExtra("extra_playing", false);
            // Inline playback resumes if the video was playing when the other screen returned.
            if (isPlaying) {
                mVideoView.start();
            }
        }
    }
}
