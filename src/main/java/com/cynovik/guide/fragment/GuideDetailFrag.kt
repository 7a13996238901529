/*
 * Shows the detail screen for one catalog guide and runs its download, purchase, audio preview and
 * start actions. The guide is found by the id stored in the arguments. If the guide has a non-zero
 * templateId and an HTML template file exists, the screen is a WebView that reads its state as
 * JSON through a JavaScript bridge; otherwise one of three native layouts is inflated.
 * selectLocale is the central step: it sets the texts, builds Resources for the chosen language
 * and re-subscribes to the item and audio download streams. Those streams and the catalog-update
 * subscription then call resetInstall and resetAudio to redraw, and onViewCreated must call
 * selectLocale before either of them runs, because both read the selected locale and the localized
 * Resources.
 */
package com.cynovik.guide.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.facebook.common.statfs.StatFsHelper
import com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cynovik.guide.BuildConfig
import com.cynovik.guide.Constants
import com.cynovik.guide.GuideApp
import com.cynovik.guide.R
import com.cynovik.guide.WebViewActivity
import com.cynovik.guide.game.Settings
import com.cynovik.guide.manager.EventUtil
import com.cynovik.guide.util.Log
import com.cynovik.guide.util.MaterialAlertDialogBuilder
import com.cynovik.guide.util.Utils
import com.cynovik.guide.view.CircleProgressBarDrawable
import com.cynovik.museum.fragment.FloorPlanFrag
import com.cynovik.sdk.core.LfyMaster
import com.cynovik.sdk.core.LfyMaster.DownloadEvent
import com.cynovik.sdk.core.LfyMaster.DownloadEventError
import com.cynovik.sdk.core.LfyMaster.DownloadEventFinish
import com.cynovik.sdk.core.LfyMaster.DownloadEventProgress
import com.cynovik.sdk.core.LfyMaster.LfyDownloadManager
import com.cynovik.sdk.core.model.LfyCatalogItem
import com.cynovik.sdk.core.model.LfyCatalogItem.LocaleResource
import com.cynovik.sdk.core.util.LfyResource

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.ObjectHelper

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.LocaleUtils
import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Also acts as the click listener for the install, delete and audio buttons, so onClick tells them
 * apart by comparing the clicked view with the stored button fields.
 */
@Suppress("DEPRECATION")
class GuideDetailFrag : androidx.fragment.app.Fragment(), View.OnClickListener {
    /**
     * Host callback taken from the Activity in onAttach and cleared in onDetach. Every status
     * query and every action goes through it, and the download consumer ignores events while it is
     * null.
     */
    private var mCallback: FragCallback? = null
    /**
     * Set by newInstance, onAttach, onCreate and each catalog update, and cleared in onDetach, so
     * it holds the latest catalog object for the id in the arguments.
     */
    internal var mGuide: LfyCatalogItem? = null
    /**
     * Non-null view of mGuide; it throws if read before the lookup or after onDetach.
     */
    val guide: LfyCatalogItem
        get() = mGuide!!
    private var mGuideTitle: TextView? = null
    private var mGuideSubtitle: TextView? = null
    private var mGuideLocation: TextView? = null

    private var mBtnSelectLanguage: View? = null

    private var mBtnInstall: TextView? = null
    private var mBtnDeleteContent: TextView? = null
    private var mProgressInstall: ProgressBar? = null
    private var mBtnAudio: TextView? = null
    private var mBtnPlayAudio: ImageView? = null
    private var mProgressAudio: ProgressBar? = null
    /**
     * Maps a locale code to its flag view. initFlags fills it only in the older layout.
     */
    private var mFlags: HashMap<String, View?>? = null
    /**
     * Non-null only on the HTML template path. resetAudio and resetInstall check it and skip all
     * native widgets when it is set.
     */
    private var mWebview: WebView? = null
    /**
     * Resources built for the selected locale's language in selectLocale. Button labels are read
     * from it so they follow the guide language instead of the device language, which means
     * selectLocale must run before any label is set.
     */
    private var mLocalizedResource: Resources? = null
    /**
     * Main-looper handler. JavaScript interface methods are called off the main thread, so they
     * post here before touching views or fragment state.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Actions the host performs for this fragment. The status that getGuideStatus returns decides
     * both the install button's label in resetInstall and its action in onInstallClicked.
     */
    interface FragCallback : NicknameDialog.NicknameCallback {
        fun getGuideStatus(frag: GuideDetailFrag, locale: LocaleResource?): GuideStatus
        fun startGuide(frag: GuideDetailFrag, locale: LocaleResource)
        val downloadManager: LfyDownloadManager
        fun buyGuide(guide: LfyCatalogItem?)
        fun playAudio(frag: GuideDetailFrag, locale: LocaleResource?): Boolean
        fun pauseAudio(frag: GuideDetailFrag, locale: LocaleResource?): Boolean
        fun isAudioPlaying(frag: GuideDetailFrag, locale: LocaleResource?): Boolean
        fun createGameInstance(frag: GuideDetailFrag)
    }

    /**
     * The host Activity must implement this: onAttach casts its context to it and throws
     * ClassCastException otherwise.
     */
    interface ActivityCallback {
        fun getCallback(): GuideDetailCallback
        fun getGuide(index: Int): LfyCatalogItem?
        fun indexOfGuide(guide: LfyCatalogItem): Int
        fun getCurrentFrag(): GuideDetailFrag?
    }

    /**
     * Receiver for the size changes that ImageFrame forwards.
     */
    interface OnSizeChangedListener {
        fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int)
    }

    /**
     * Each value maps to one label in resetInstall and one action in onInstallClicked. Its name is
     * also sent to the HTML template as the "state" field in uiData.
     */
    enum class GuideStatus {
        DOWNLOADED, UPGRADE_AVAILABLE, STARTING_DOWNLOAD, DOWNLOADING, UNZIPPING, AVAILABLE, BUY, CREATE_GAME
    }

    /**
     * Takes the callback, looks the guide up if newInstance did not set it, logs an open event,
     * and subscribes to catalog updates. OUTDOOR items are logged as outdoor, and every other item
     * type is logged as indoor.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val callback = context as ActivityCallback
        mCallback = callback.getCallback()
        if (mGuide == null) {
            // The fragment must be created with an ARG_GUIDE argument; the !! throws otherwise.
            mGuide = LfyMaster.getInstance().catalogManager.findGuideById(arguments!!.getString(ARG_GUIDE))
        }
        mGuide?.let {
            EventUtil.logGuideOpened(
                context, it.id, when (it.itemType) {
                    LfyCatalogItem.ItemType.OUTDOOR -> EventUtil.GuideType.OUTDOOR
                    else -> EventUtil.GuideType.INDOOR
                }
            )
        }
        mCallback = callback.getCallback()
        // Finishing and returning here means no catalog subscription is made for a guide that
        // cannot be found.
        if (mGuide == null && context is Activity) {
            context.finish()
            return
        }
        // Each catalog change looks the guide up again by id, so mGuide never points at a stale
        // item. If the guide has been removed, the activity finishes. The subscription lives until
        // onDetach disposes it.
        mCatalogSubscriber = LfyMaster.getInstance().catalogManager.observeUpdates()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val updatedGuide = LfyMaster.getInstance().catalogManager.findGuideById(arguments!!.getString(ARG_GUIDE))
                if (updatedGuide == null) {
                    (context as Activity).finish()
                    return@subscribe
                }
                mGuide = updatedGuide
                // Redraws the button or the WebView for the fresh catalog item.
                resetInstall()
            }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        mWebview = WebView(activity!!.applicationContext).apply {

            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // map links go to Google Maps, other web links to the in-app browser
            webViewClient = object : WebViewClient() {
                // Returns true in every branch, so the template page never navigates away itself.
                // Map links first try the maps app package, then any app that can handle them.
                // Other http or https links open in WebViewActivity with an empty title and
                // navigate-up turned off. Any other scheme, such as tel: or mailto:, goes to the
                // system, and it is dropped when no app handles it.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    if (StringUtils.startsWithAny(url, "https://maps.google.com/", "https://www.google.com/maps")) {
                        try {
                            val mapIntent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            val mapIntent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(mapIntent)
                        }
                        return true
                    } else if (StringUtils.startsWithAny(url, "http://", "https://")) {
                        startActivity(WebViewActivity.createWithTitleAndUrl(requireContext(), "", url, false, false).putExtra(
                            "extra_disable_nav_up", true))
                        return true
                    } else {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                        return true
                    }
                }
            }
            webChromeClient = WebChromeClient()
            settings.run {
                defaultTextEncodingName = "utf-8"
                useWideViewPort = false
                loadWithOverviewMode = false
                builtInZoomControls = false
                setSupportZoom(false)
                javaScriptCanOpenWindowsAutomatically = true
                allowFileAccess = true
                domStorageEnabled = true
                javaScriptEnabled = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                displayZoomControls = false
                // Force dark follows the system night mode when the WebView supports it; an
                // undefined mode is treated as light.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    val nightModeFlags =
                        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    when (nightModeFlags) {
                        Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> WebSettingsCompat.setForceDark(
                            settings,
                            WebSettingsCompat.FORCE_DARK_OFF
                        )
                        Configuration.UI_MODE_NIGHT_YES -> {
                            WebSettingsCompat.setForceDark(
                                settings,
                                WebSettingsCompat.FORCE_DARK_ON
                            )
                            // In night mode, the page's own dark theme is used instead of
                            // automatic darkening, when that strategy is supported.
                            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                                WebSettingsCompat.setForceDarkStrategy(
                                    settings,
                                    WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the guide up again from the arguments, which also covers recreation after process
     * death, when the field set by newInstance is gone. If the guide is not found, the activity
     * finishes and onCreateView returns null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGuide = LfyMaster.getInstance().catalogManager.findGuideById(arguments!!.getString(ARG_GUIDE))
        if (mGuide == null) {
            requireActivity().finish()
        }
    }

    /**
     * Takes the native path when templateId is 0 or no template file exists, and the WebView path
     * otherwise. For the native path, the build flag picks the new layout first; otherwise a
     * screen taller than it is wide gets the portrait layout and any other gets the landscape one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mGuide == null) {
            return null
        }
        // htmlUrl checks the file system each time it is read, so this test and the later loadUrl
        // each look for the file.
        if (mGuide?.templateId == 0 || htmlUrl == null) {
            val metrics = resources.displayMetrics
            val view: View = when {
                BuildConfig.USE_NEW_GUIDE_DETAIL -> {
                    inflater.inflate(R.layout.guide_detail_new, container, false)
                }
                metrics.heightPixels > metrics.widthPixels -> {
                    Log.d(TAG, "portrait guide detail")
                    inflater.inflate(R.layout.guide_detail, container, false)
                }
                else -> {
                    Log.d(TAG, "portrait land short detail")
                    inflater.inflate(R.layout.guide_detail_land, container, false)
                }
            }
            // Games get the game placeholder and every other guide the tour placeholder, used both
            // while loading and on failure.
            val game = mGuide!!.isGame
            val image = view.findViewById<SimpleDraweeView>(R.id.guide_image)
            val placeholderRes = when {
                game -> R.drawable.placeholder_game
                else -> R.drawable.placeholder_tour
            }
            // A hierarchy inflated from XML is updated in place; only a view without one gets a
            // new hierarchy. The circular progress drawable shows while the image loads.
            if (image.hierarchy == null) {
                image.hierarchy = GenericDraweeHierarchyBuilder(resources)
                    .setProgressBarImage(CircleProgressBarDrawable(), CENTER)
                    .setPlaceholderImage(placeholderRes, CENTER)
                    .setFailureImage(placeholderRes, CENTER)
                    .build()
            } else {
                image.hierarchy.setProgressBarImage(CircleProgressBarDrawable(), CENTER)
                image.hierarchy.setPlaceholderImage(placeholderRes, CENTER)
                image.hierarchy.setFailureImage(placeholderRes, CENTER)
            }
            // New layout: full screen width at 4:3, e.g. 1080 px gives 810 px high. Portrait: the
            // frame gets half the grandparent's inner width at 175:235, e.g. 1080 px with 40 px
            // padding on each side gives 500 by 671. Landscape: the size is only known after
            // layout, so ImageSizeListener requests the image later.
            val desiredWidth = metrics.widthPixels
            when {
                BuildConfig.USE_NEW_GUIDE_DETAIL -> {
                    val desiredHeight = metrics.widthPixels * 3 / 4
                    image.setImageURI(mGuide!!.getImageUrl(desiredWidth, desiredHeight))
                }
                metrics.heightPixels > metrics.widthPixels -> {
                    val imageFrame = (image.parent as View)
                    val sizeLayoutParams = imageFrame.layoutParams
                    (image.parent.parent as View).run {
                        // The width is taken from the grandparent's padding but written into the
                        // image frame's layout params, and the height is derived from it.
                        sizeLayoutParams.width = (metrics.widthPixels - paddingLeft - paddingRight) / 2
                    }
                    sizeLayoutParams.height = sizeLayoutParams.width * 235 / 175
                    image.setImageURI(mGuide!!.getImageUrl(sizeLayoutParams.width, sizeLayoutParams.height))
                }
                else -> {
                    image.addOnLayoutChangeListener(ImageSizeListener(this, metrics, image))
                }
            }
            // Bold icon glyph followed by the point count, parsed as HTML. selectLocale rewrites
            // it later using the localized icon string.
            if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                val locations_options = view.findViewById<TextView>(R.id.location_numbers)
                val string = String.format("<b>%s</b> %s", getString(R.string.icon_locations), mGuide!!.numberOfPoints)
                locations_options.text = HtmlCompat.fromHtml(string, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            // The challenge row exists in the new layout but is shown only for games.
            if (game && BuildConfig.USE_NEW_GUIDE_DETAIL) {
                view.findViewById<View>(R.id.challenge_numbers).visibility = View.VISIBLE
                val challenge_numbers = view.findViewById<TextView>(R.id.challenge_numbers)
                val string = String.format("<b>%s</b> %s", getString(R.string.icon_challenges), mGuide!!.numberOfChallenges)
                challenge_numbers.text = HtmlCompat.fromHtml(string, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            // With a sponsor, the new layout fills four inline fields and hides each blank one,
            // while the old layout shows a button that opens SponsorFrag. Without a sponsor, all
            // of these views are hidden.
            val sponsor = mGuide!!.sponsor
            if (sponsor != null) {
                if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                    if (StringUtils.isNotBlank(sponsor.title)) {
                        val sponsor_title = view.findViewById<TextView>(R.id.sponsor_title)
                        sponsor_title.text = sponsor.title
                    } else {
                        view.findViewById<View>(R.id.sponsor_title).visibility = View.GONE
                    }
                    if (StringUtils.isNotBlank(sponsor.subtitle)) {
                        val sponsor_subtitle = view.findViewById<TextView>(R.id.sponsor_subtitle)
                        sponsor_subtitle.text = sponsor.subtitle
                    } else {
                        view.findViewById<View>(R.id.sponsor_subtitle).visibility = View.GONE
                    }
                    if (StringUtils.isNotBlank(sponsor.imageUrl)) {
                        val sponsor_image = view.findViewById<SimpleDraweeView>(R.id.sponsor_image)
                        // The image address is built from the sponsor id; sponsor.imageUrl only
                        // decides whether the image view is shown.
                        val imgSrc = java.lang.String.format(
                            "%s/store/resource/stream/%s/sponsor/%s/",
                            "https://cms.example", "demo-store", sponsor.id
                        )
                        sponsor_image.setImageURI(imgSrc)
                    } else {
                        view.findViewById<View>(R.id.sponsor_image).visibility = View.GONE
                    }
                    if (StringUtils.isNotBlank(sponsor.description)) {
                        val sponsor_description = view.findViewById<TextView>(R.id.sponsor_description)
                        sponsor_description.text = sponsor.description
                    } else {
                        view.findViewById<View>(R.id.sponsor_description).visibility = View.GONE
                    }
                } else {
                    val btnSponsor = view.findViewById<View>(R.id.btn_sponsor)
                    btnSponsor.visibility = View.VISIBLE
                    btnSponsor.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Uses R.id.main when the activity has it and guide_detail_content
                            // otherwise. The sponsor page is added on top with a push-down
                            // animation and a back stack entry, so Back removes it.
                            val containerId =
                                if (activity!!.findViewById<View>(R.id.main) == null) R.id.guide_detail_content
                                else R.id.main
                            fragmentManager!!.beginTransaction()
                                .setCustomAnimations(R.anim.push_down_in, 0, 0, R.anim.push_down_out)
                                .add(containerId, SponsorFrag.newInstance(mGuide!!.id))
                                .addToBackStack(null)
                                .commit()
                        }
                    })
                }
            } else if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                view.findViewById<View>(R.id.sponsor_title).visibility = View.GONE
                view.findViewById<View>(R.id.sponsor_subtitle).visibility = View.GONE
                view.findViewById<View>(R.id.sponsor_image).visibility = View.GONE
                view.findViewById<View>(R.id.sponsor_description).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.btn_sponsor).visibility = View.GONE
            }
            mGuideTitle = view.findViewById<View>(R.id.guide_title) as TextView
            mGuideSubtitle = view.findViewById<View>(R.id.guide_subtitle) as TextView
            // Lets links in the HTML subtitle set by selectLocale respond to taps.
            mGuideSubtitle!!.movementMethod = LinkMovementMethod.getInstance()
            mBtnInstall = view.findViewById<View>(R.id.btn_install) as TextView
            mBtnInstall!!.setOnClickListener(this)
            if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                // These views exist only in the new layout; the delete button's click listener is
                // attached with !!, so that layout must contain it.
                mGuideLocation = view.findViewById<View>(R.id.guide_location_name) as TextView

                mBtnDeleteContent = view.findViewById(R.id.btn_delete_content)
                mBtnDeleteContent!!.setOnClickListener(this)
            }
            mProgressInstall = view.findViewById<View>(R.id.progress_install) as ProgressBar
            // The audio buttons may be absent and are used with safe calls, but progress_audio is
            // cast to a non-null ProgressBar, so every native layout must contain it.
            mBtnAudio = view.findViewById(R.id.btn_audio)
            mBtnAudio?.setOnClickListener(this)
            mBtnPlayAudio = view.findViewById(R.id.btn_play_audio)
            mBtnPlayAudio?.setOnClickListener(this)
            mProgressAudio = view.findViewById<View>(R.id.progress_audio) as ProgressBar
            // The picker is hidden when the guide has fewer than two locales. Otherwise it lists
            // the locale names in the map's value order, and a tap passes the locale at that index
            // to selectLocale.
            if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                mBtnSelectLanguage = view.findViewById(R.id.btn_select_language)
                if (mGuide!!.locales.size < 2) {
                    mBtnSelectLanguage!!.visibility = View.GONE
                } else {
                    mBtnSelectLanguage!!.setOnClickListener {
                        // lets the user pick one of the guide's languages
                        val locales = mGuide!!.locales.values.toList()
                        MaterialDialog(requireContext()).show {
                            listItems(items = locales.map { it.localeName }) { _, index, _ ->
                                selectLocale(locales[index])
                            }
                        }
                    }
                }
                // The map container is sized to 9:16 of the screen width, e.g. 1080 px gives 607
                // px. The map is added as a child fragment, and selectLocale later finds it by
                // this container id.
                val map = view.findViewById<View>(R.id.guide_map_fragment)
                map.layoutParams.height = metrics.widthPixels * 9 / 16
                childFragmentManager.beginTransaction()
                    .add(R.id.guide_map_fragment, GuideDetailMapFrag.newInstance(mGuide!!.id))
                    .commit()
            } else {
                // The older layouts show one tappable flag per locale instead of a picker.
                val languages = view.findViewById<LinearLayout>(R.id.guide_languages)
                initFlags(languages)
            }
            return view
        }
        // The WebView gets its bridge and content in onViewCreated, not here.
        createWebView()
        return mWebview!!
    }

    // keeps the landscape image at a 175:235 ratio of its laid out width
    private class ImageSizeListener internal constructor(
        frag: GuideDetailFrag?, metrics: DisplayMetrics, sizeView: SimpleDraweeView
    ) : View.OnLayoutChangeListener {
        /**
         * Weak references, so the listener held by the view keeps neither the view nor the
         * fragment alive.
         */
        private val sizeView: WeakReference<SimpleDraweeView>
        private val ref: WeakReference<GuideDetailFrag?>
        /**
         * Takes the width from the new bounds and sets the height to 235/175 of it, e.g. 350 px
         * wide gives 470 px high. The early return when the view is already that size stops the
         * loop, because setting layout params starts another layout pass.
         */
        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            val width = right - left
            val desiredHeight = width * 235 / 175
            val imageView = sizeView.get()
            if (imageView == null || imageView.getHeight() == desiredHeight && imageView.getWidth() == width) {
                return
            }
            val params = imageView.getLayoutParams()
            params.height = desiredHeight
            params.width = width
            imageView.layoutParams = params
            // The image is requested at the exact laid-out size.
            imageView.setImageURI(ref.get()!!.mGuide?.getImageUrl(width, desiredHeight))
        }

        init {
            ref = WeakReference(frag)
            this.sizeView = WeakReference(sizeView)
        }
    }

    /**
     * A FrameLayout that passes onSizeChanged on to at most one listener. Setting a new listener
     * replaces the old one, and setting null stops the forwarding.
     */
    class ImageFrame : FrameLayout {
        private var sizeChangedListener: OnSizeChangedListener? = null

        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

        override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
            super.onSizeChanged(w, h, oldW, oldH)
            val listener = sizeChangedListener
            if (listener != null) {
                sizeChangedListener!!.onSizeChanged(w, h, oldW, oldH)
            }
        }

        fun setOnSizeChangedListener(sizeChangedListener: OnSizeChangedListener?) {
            this.sizeChangedListener = sizeChangedListener
        }
    }

    /**
     * The catalog subscription lives from attach to detach. The item and audio subscriptions are
     * created by selectLocale, downloadGuide or onClick and disposed in onDestroyView.
     */
    private var mCatalogSubscriber: Disposable? = null
    private var mItemDownloadSubscriber: Disposable? = null
    private var mAudioDownloadSubscriber: Disposable? = null

    /**
     * Drops events once the fragment is detached. An error is logged and shown as a dialog, a
     * finish clears floor plan progress for indoor guides, and progress moves the bar. Every
     * handled event ends in resetInstall, so the label keeps up with the status the host reports.
     */
    private val mItemDownloadConsumer = Consumer<DownloadEvent> { downloadEvent ->
        if (mCallback == null) return@Consumer
        if (downloadEvent is DownloadEventError) {
            guideDownloadError(downloadEvent)
        } else if (downloadEvent is DownloadEventFinish) {
            if (mGuide!!.itemType == LfyCatalogItem.ItemType.INDOOR) {
                FloorPlanFrag.clearProgress(activity)
            }
        } else if (downloadEvent is DownloadEventProgress) {
            guideDownloadProgress(downloadEvent.progress.toInt())
        }
        resetInstall()
    }

    /**
     * A finished audio download starts playback at once; an error resets the controls and shows
     * the network dialog. Other events are ignored.
     */
    private val mAudioDownloadConsumer = Consumer<DownloadEvent> { downloadEvent ->
        if (downloadEvent is DownloadEventFinish) {
            audioDownloaded()
        } else if (downloadEvent is DownloadEventError) {
            audioDownloadFail()
        }
    }

    /**
     * Disposes both download streams, destroys the WebView and drops every view reference, so a
     * fragment kept on the back stack does not hold its old view tree. mGuide and mCallback stay
     * set until onDetach.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mItemDownloadSubscriber?.dispose()
        mItemDownloadSubscriber = null
        mAudioDownloadSubscriber?.dispose()
        mAudioDownloadSubscriber = null
        mWebview?.destroy()
        mWebview = null

        mGuideTitle = null
        mGuideSubtitle = null
        mGuideLocation = null
        mFlags = null
        mBtnSelectLanguage = null

        mBtnInstall = null
        mBtnDeleteContent = null
        mProgressInstall = null
        mBtnAudio = null
        mBtnPlayAudio = null
        mProgressAudio = null
    }

    /**
     * Plays the audio for the selected locale, then redraws the audio controls.
     */
    private fun audioDownloaded() {
        mCallback?.playAudio(this, mSelectedLocale)
        resetAudio()
    }

    /**
     * Showing the dialog after the state is saved throws IllegalStateException. That exception is
     * swallowed, so the dialog is simply not shown.
     */
    fun audioDownloadFail() {
        resetAudio()
        try {
            NetworkErrorDialog()
                .show(fragmentManager!!, "error_dialog")
        } catch (ignored: IllegalStateException) {
        }

    }

    /**
     * Lets the host redraw the audio controls after playback state changes.
     */
    fun audioPlayed(locale: LocaleResource?) {
        resetAudio()
    }

    /**
     * For example, 50 percent downloaded shows as 45 on the bar. The WebView redraw is posted so
     * the template gets the same progress.
     */
    fun guideDownloadProgress(percent: Int) {
        if (mProgressInstall != null) {
            // the download fills 90% of the bar, unpacking the rest
            mProgressInstall!!.progress = (percent * 0.9).toInt()
        }
        invalidateWebview()
    }

    /**
     * Records the exception when there is one and otherwise logs the error code, so every failure
     * leaves a trace.
     */
    fun guideDownloadError(event: DownloadEventError) {
        if (event.error != null) {
            FirebaseCrashlytics.getInstance().recordException(event.error!!)
        } else {
            FirebaseCrashlytics.getInstance().log("guide download error: " + event.errorCode)
        }
        try {
            // error code -2 means the storage is full
            (if (event.errorCode == -2) StorageFullDialog() else NetworkErrorDialog())
                .show(fragmentManager!!, "error_dialog")
        } catch (ignored: IllegalStateException) {
        }
    }

    /**
     * An offline start of a non-indoor game shows the no-network dialog. Otherwise a game's
     * invitation code is saved, and the install button is clicked by code so onInstallClicked acts
     * on the status after resetInstall.
     */
    fun gameStarted(online: Boolean) {
        resetInstall()
        if (!online && mGuide!!.itemType != LfyCatalogItem.ItemType.INDOOR) {
            try {
                NetworkErrorDialog()
                    .setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message)
                    .show(fragmentManager!!, "error_dialog")
            } catch (ignored: IllegalStateException) {
            }
        } else {
            if (mGuide!!.isGame && mGuide!!.gameInfo != null) {
                Settings.getInstance().saveInvitationCode(mGuide!!.gameInfo!!.invitationCode)
            }
            mBtnInstall?.performClick()
        }
    }

    /**
     * Indoor guides redraw and click install again. Other guides open the redeem screen over the
     * whole content, committed allowing state loss so this also works after the state is saved.
     */
    fun gameLocked() {
        if (mGuide!!.itemType == LfyCatalogItem.ItemType.INDOOR) {
            resetInstall()
            mBtnInstall?.performClick()
        } else {
            resetInstall()
            fragmentManager!!.beginTransaction()
                .add(android.R.id.content, RedeemFragment(), "redeem_fragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Null until onViewCreated first calls selectLocale; many methods use it with !! and rely on
     * that order.
     */
    private var mSelectedLocale: LocaleResource? = null
    /**
     * Ignores null. It updates the texts, builds mLocalizedResource, rewrites the localized counts
     * and the delete label, forwards the locale to the map fragment, rebinds both download streams
     * to this guide and locale, and redraws the audio and install controls.
     */
    internal fun selectLocale(locale: LocaleResource?) {
        if (locale == null) {
            return
        }
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            (mBtnSelectLanguage as? TextView)?.text = locale.localeName
            // A blank location name shows as empty text.
            mGuideLocation?.text = if (StringUtils.isNotBlank(locale.locationName)) locale.locationName else ""
        }
        mGuideTitle?.text = locale.title
        mGuideSubtitle?.text = Utils.getTextOrHtml(locale.subtitle)
        mSelectedLocale = locale
        // Copies the current configuration and sets the guide locale on it. If the locale code
        // cannot be parsed, the exception is printed and the copy keeps the device locale, so
        // strings fall back to it.
        val localizedConfiguration = Configuration(requireContext().resources.configuration)
        try {
            localizedConfiguration.setLocale(LocaleUtils.toLocale(locale.localeCode))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mLocalizedResource = requireContext().createConfigurationContext(localizedConfiguration).resources
        // Views that a layout does not contain are not found, and their text is skipped.
        view?.run {
            findViewById<TextView>(R.id.location_numbers)?.let {
                val text = String.format("<b>%s</b> %s", mLocalizedResource!!.getString(R.string.icon_locations), mGuide!!.numberOfPoints)
                it.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
        view?.run {
            findViewById<TextView>(R.id.challenge_numbers)?.let {
                val text = String.format("<b>%s</b> %s", mLocalizedResource!!.getString(R.string.icon_challenges), mGuide!!.numberOfChallenges)
                it.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
        mBtnDeleteContent?.text = mLocalizedResource!!.getString(R.string.menu_delete_content)
        (childFragmentManager.findFragmentById(R.id.guide_map_fragment) as GuideDetailMapFrag?)?.selectLocale(mSelectedLocale)
        // Disposes the old subscription before observing the new guide and locale. When observe
        // returns null, no new subscription is made and the field keeps the disposed one.
        val downloadManager = mCallback!!.downloadManager
        mItemDownloadSubscriber?.dispose()
        downloadManager.observeItemDownload(mGuide!!, mSelectedLocale!!)
            ?.let {
                mItemDownloadSubscriber = it
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mItemDownloadConsumer)
            }
        mAudioDownloadSubscriber?.dispose()
        downloadManager.observeAudioDownload(mGuide!!, mSelectedLocale!!)?.let {
            mAudioDownloadSubscriber = it
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mAudioDownloadConsumer)
        }
        resetAudio()
        resetInstall()
    }

    /**
     * Does nothing in WebView mode. With no audio URL, all audio controls are hidden. Otherwise
     * the states are checked in order: downloading, then playing, then downloaded, then not
     * downloaded. Image level 1 marks the playing state and 0 every other state.
     */
    private fun resetAudio() {
        if (mWebview != null) {
            return
        }
        if (mSelectedLocale?.audioUrl != null) {
            mBtnAudio!!.visibility = View.VISIBLE
            mBtnPlayAudio?.visibility = View.VISIBLE
            if (mCallback!!.downloadManager.isDownloadingAudio(mGuide!!, mSelectedLocale!!)) {
                mProgressAudio!!.visibility = View.VISIBLE
                mBtnAudio!!.text = mLocalizedResource!!.getString(R.string.btn_guide_audio)
                mBtnAudio!!.isEnabled = false
                mBtnPlayAudio?.isEnabled = false
                mBtnPlayAudio?.setImageLevel(0)
            } else if (mCallback!!.isAudioPlaying(this, mSelectedLocale)) {
                mProgressAudio!!.visibility = View.GONE
                mBtnAudio!!.text = mLocalizedResource!!.getString(R.string.audio_playing)
                mBtnAudio!!.isEnabled = true
                mBtnPlayAudio?.setImageLevel(1)
                mBtnPlayAudio?.isEnabled = true
            } else if (mCallback!!.downloadManager.isDownloadedAudio(mGuide!!, mSelectedLocale!!)) {
                mProgressAudio!!.visibility = View.GONE
                // GuideApp.isLauschtour picks which label the downloaded, not-playing state uses.
                mBtnAudio!!.text = if (GuideApp.isLauschtour) mLocalizedResource!!.getString(R.string.btn_guide_audio) else mLocalizedResource!!.getString(R.string.audio_play)
                mBtnAudio!!.isEnabled = true
                mBtnPlayAudio?.setImageLevel(0)
                mBtnPlayAudio?.isEnabled = true
            } else {
                mProgressAudio!!.visibility = View.GONE
                mBtnAudio!!.text = mLocalizedResource!!.getString(R.string.btn_guide_audio)
                mBtnAudio!!.isEnabled = true
                mBtnPlayAudio?.setImageLevel(0)
                mBtnPlayAudio?.isEnabled = true
            }
        } else {
            mProgressAudio!!.visibility = View.GONE
            mBtnAudio!!.visibility = View.GONE

            mBtnPlayAudio?.visibility = View.GONE
        }
    }

    /**
     * Whole megabytes above one mebibyte, whole kilobytes above zero, and an empty string
     * otherwise. For example, 5,500,000 bytes gives 5 MB and 600,000 bytes gives 585 KB. The
     * leading space or newline lets it be appended to the install label, and Locale.US fixes the
     * digits.
     */
    val downloadSize: String
        get() = mSelectedLocale!!.downloadSize.let {
            when {
                it > 1024 * 1024 -> String.format(Locale.US, if (BuildConfig.USE_NEW_GUIDE_DETAIL) " %s MB" else "\n%s MB", it / 1024 / 1024)
                it > 0 -> String.format(Locale.US, if (BuildConfig.USE_NEW_GUIDE_DETAIL) " %s KB" else "\n%s KB", it / 1024)
                else -> ""
            }
        }

    /**
     * Posts to the main thread and calls the page's global invalidate with uiData embedded as a
     * JavaScript object literal. Errors are caught in the page and logged to its console. Without
     * a WebView the post does nothing.
     */
    internal fun invalidateWebview() {
        handler.post {
            mWebview?.run {
                val command = "try { invalidate(" + uiData + "); } catch (ex) { console.log(ex); }"
                evaluateJavascript(command) { }
            }
        }
    }

    /**
     * In WebView mode it only refreshes the template. It returns early while no view is bound.
     * Otherwise it sets the label, enabled state and progress for the current status, then
     * announces the label for accessibility only when it changed, ignoring case.
     */
    fun resetInstall() {
        if (mWebview != null) {
            invalidateWebview()
            return
        }
        if (mBtnInstall == null) {
            return
        }
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            mBtnDeleteContent?.run {
                // The delete button shows only while the item is downloaded.
                visibility = if (LfyMaster.getInstance().downloadManager.isDownloadedItem(mGuide!!)) View.VISIBLE else View.GONE
            }
        }
        val previous = mBtnInstall!!.text
        when (mCallback!!.getGuideStatus(this, mSelectedLocale)) {
            GuideStatus.AVAILABLE -> {
                // The formatted download size is placed into the install string.
                mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.btn_install, downloadSize)
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.GONE
            }
            GuideStatus.BUY -> {
                mBtnInstall!!.text = LfyMaster.getInstance().paymentManager!!.getPriceDisplay(mGuide)
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.GONE
            }
            // The button stays enabled while a download starts or runs, so a tap opens the cancel
            // dialog.
            GuideStatus.STARTING_DOWNLOAD -> {
                mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.dialog_download_starting)
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.VISIBLE
                mProgressInstall!!.progress = 0
            }
            GuideStatus.DOWNLOADING -> {
                mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.dialog_downloading_tour)
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.VISIBLE
                val percent = mCallback!!.downloadManager.getItemDownloadProgress(mGuide!!, mSelectedLocale!!)
                // Same 0.9 scale as the download consumer, e.g. 80 percent gives 72.
                mProgressInstall!!.progress = (percent * 0.9).toInt()
            }
            GuideStatus.UNZIPPING -> {
                mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.dialog_downloading_tour)
                // Unzipping disables the button and holds the bar at 90, the point where the
                // download share ends.
                mBtnInstall!!.isEnabled = false
                mProgressInstall!!.visibility = View.VISIBLE
                mProgressInstall!!.progress = 90
            }
            GuideStatus.DOWNLOADED, GuideStatus.UPGRADE_AVAILABLE -> {
                when {
                    // For outdoor games, offline guides show "start" and online guides show
                    // "join".
                    GuideApp.isLauschtour -> when {
                        mGuide!!.isOutdoorGame -> {
                            mBtnInstall!!.text = mLocalizedResource!!.getString(
                                if (mGuide!!.isOffline)
                                    R.string.btn_start_game
                                else
                                    R.string.btn_join_game
                            )
                        }
                        mGuide!!.isGame -> {
                            mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.btn_start_game)
                        }
                        else -> {
                            mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.btn_start_tour)
                        }
                    }
                    else -> {
                        mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.btn_start)
                    }
                }
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.GONE
            }
            GuideStatus.CREATE_GAME -> {
                mBtnInstall!!.text = mLocalizedResource!!.getString(if (mGuide!!.isOffline) R.string.btn_start_game else R.string.btn_join_game)
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.GONE
            }
        }
        if (!StringUtils.equalsIgnoreCase(previous, mBtnInstall!!.text)) {
            mBtnInstall!!.announceForAccessibility(mBtnInstall!!.text)
        }
    }

    /**
     * Adds one flag per locale. Each is inserted at index 0, so the row ends up in the reverse of
     * the map's iteration order.
     */
    private fun initFlags(container: LinearLayout) {
        val locales = mGuide!!.locales
        mFlags = HashMap(locales.size)
        for (v in locales.values) {
            mFlags!![v.localeCode] = getFlag(container, v)
        }
    }

    /**
     * Codes missing from FLAG_IMAGES are logged and get the R.drawable.en image. The tag carries
     * the locale so the shared listener knows which one was tapped.
     */
    private fun getFlag(container: LinearLayout, locale: LocaleResource): View {
        val flag = ImageView(container.context)
        if (Constants.FLAG_IMAGES.containsKey(locale.localeCode)) {
            flag.setImageResource(Constants.FLAG_IMAGES[locale.localeCode]!!)
        } else {
            Log.e(TAG, "Cannot get flag for: " + locale.localeCode)
            flag.setImageResource(R.drawable.en)
        }
        flag.contentDescription = locale.localeName
        flag.scaleType = ImageView.ScaleType.FIT_XY
        flag.adjustViewBounds = true
        container.addView(flag, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            rightMargin = 10
        })
        flag.tag = locale
        flag.setOnClickListener(mFlagListener)
        return flag
    }

    /**
     * Reads the locale back from the tapped flag's tag.
     */
    private val mFlagListener = View.OnClickListener { v ->
        val locale = v.tag as LocaleResource
        selectLocale(locale)
    }

    /**
     * Shown through childFragmentManager, so parentFragment is the detail fragment. Only the
     * locale code is stored, which survives recreation. OK stops that locale's download and
     * redraws.
     */
    class CancelDownloadFrag : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val localeCode = arguments?.getString("locale")
            return MaterialAlertDialogBuilder(activity!!)
                .setTitle(R.string.dialog_title_cancel_download)
                .setMessage(R.string.dialog_message_cancel_download)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val frag = parentFragment as GuideDetailFrag?
                    val callback = frag!!.mCallback!!
                    callback.downloadManager.stopItemDownload(frag.guide, frag.guide.getLocale(localeCode)!!)
                    frag.resetInstall()
                }.create()
        }

        companion object {
            /**
             * Puts the locale code into the arguments for onCreateDialog to read.
             */
            fun newInstance(locale: LocaleResource): CancelDownloadFrag {
                return CancelDownloadFrag().apply {
                    arguments = Bundle().apply {
                        putString("locale", locale.localeCode)
                    }
                }
            }
        }
    }

    /**
     * Full-screen sponsor page. The guide is looked up in onAttach from ARG_GUIDE, and the HTML is
     * built from the non-empty sponsor fields followed by a separator and an about page from the
     * assets.
     */
    class SponsorFrag : Fragment() {
        private var mGuide: LfyCatalogItem? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.sponsor_view, container, false)
            (view.findViewById<View>(R.id.tour_title) as TextView).text = mGuide!!.defaultLocale.title
            val sponsor = mGuide!!.sponsor
            // Throws NullPointerException with this message when the guide has no sponsor; the
            // button that opens this page is shown only when a sponsor exists.
            ObjectHelper.requireNonNull(sponsor, "Get null sponsor in sponsor fragment")
            val builder = StringBuilder(300)
            if (StringUtils.isNotEmpty(sponsor!!.title)) {
                builder.append("<p><center><strong>")
                builder.append(sponsor.title)
                builder.append("</strong></center></p>")
            }
            if (StringUtils.isNotEmpty(sponsor.subtitle)) {
                builder.append("<p><center>")
                builder.append(sponsor.subtitle)
                builder.append("</center></p>")
            }
            if (StringUtils.isNotEmpty(sponsor.imageUrl)) {
                builder.append("<center><img src=\"")
                builder.append(sponsor.imageUrl)
                // The image is scaled to 90% of the page width.
                builder.append("\" alt=\"\" border=\"0\" width=\"90%\" height=\"\"></center><br>")
            }
            if (StringUtils.isNotEmpty(sponsor.description)) {
                builder.append("<p><center>")
                builder.append(sponsor.description)
                builder.append("</center></p>")
            }
            builder.append("<hr />")
            // A missing or unreadable asset is only printed and left out. The base URL of the
            // android_asset folder makes relative references in the asset HTML resolve to the
            // app's assets.
            try {
                builder.append(activity!!.assets.open("about_company.html").use { IOUtils.toString(it, "UTF-8") })
                builder.append("<hr />")
            } catch (e: IOException) {
                e.printStackTrace()
            }
            (view.findViewById<View>(R.id.webview) as WebView)
                .loadDataWithBaseURL("file:///android_asset/", builder.toString(), "text/html", "UTF-8", null)
            return view
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            mGuide = LfyMaster.getInstance().catalogManager.findGuideById(arguments!!.getString(ARG_GUIDE))
        }

        companion object {
            /**
             * Stores the guide id as a Serializable under ARG_GUIDE for onAttach to read.
             */
            fun newInstance(guideId: String?): SponsorFrag {
                val args = Bundle()
                args.putSerializable(ARG_GUIDE, guideId)
                val frag = SponsorFrag()
                frag.arguments = args
                return frag
            }
        }
    }

    /**
     * JSON for the template: "data" holds one entry per locale with "language_code", "state" (the
     * GuideStatus name) and "download_progress", next to "default_locale_code" and "price". For
     * example, a guide with two locales, one downloaded, yields two entries with the states
     * DOWNLOADED and AVAILABLE. After detach it returns "{}".
     */
    private val uiData: String
        get() {
            if (mGuide == null) {
                return "{}"
            }
            val results = JSONArray()
            for ((key, value) in mGuide!!.locales) {
                val item = JSONObject()
                item.put("language_code", key)
                val state = mCallback!!.getGuideStatus(this, value).name
                item.put("state", state)
                item.put("download_progress", mCallback!!.downloadManager.getItemDownloadProgress(mGuide!!, value))
                results.put(item)
            }
            val paymentManager = LfyMaster.getInstance().paymentManager
            val rv = JSONObject().apply {
                put("data", results)
                put("default_locale_code", mGuide!!.defaultLocale!!.localeCode)
                put("price", paymentManager!!.getPriceDisplay(mGuide))
            }
            return rv.toString()
        }

    /**
     * Guides with a test code, a voucher code or a test game first try test-guides/<id>/index.html
     * under the files root. Otherwise, or when that file is missing, the path is
     * tours/<id>/index.html in the catalog. If neither file exists it returns null and
     * onCreateView takes the native path. All three test conditions are combined with a
     * non-short-circuit or, so each one is evaluated.
     */
    private val htmlUrl: String?
        get() {
            var url: String? = null
            if (StringUtils.isNotBlank(mGuide?.testCode) or StringUtils.isNotBlank(mGuide?.voucherCode) or (mGuide?.gameInfo?.isTest == true)) {
                url = LfyResource.getFilesRootPath().absolutePath + "/test-guides/" + mGuide!!.id + "/index.html"
            }
            if (url == null || !File(url).isFile) {
                url = LfyResource.getCatalogPathFor("tours/" + mGuide!!.id + "/index.html").absolutePath
            }
            if (url == null || !File(url).isFile) {
                Log.w(TAG, "cannot load guide detail template")
                return null
            }
            return url
        }

    /**
     * Selects the default locale first, which sets mSelectedLocale and mLocalizedResource. For the
     * WebView, the LfyGuideInfo bridge is registered before loadUrl so the page scripts can call
     * it as soon as they run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectLocale(mGuide!!.defaultLocale)
        resetAudio()
        val wv = mWebview
        if (wv != null) {
            // bridge used by the guide's HTML template
            wv.addJavascriptInterface(object {
                @JavascriptInterface
                fun getData(): String = uiData

                @JavascriptInterface
                fun install(localeCode: String?) {
                    // An unknown locale code resolves to null, and nothing happens.
                    handler.post { mGuide?.getLocale(localeCode)?.let { onInstallClicked(it) } }
                }

                @JavascriptInterface
                fun deleteContent() {
                    handler.post { showDeleteDialog() }
                }
            }, "LfyGuideInfo")
            wv.loadUrl("file://" + htmlUrl)
        }
    }

    /**
     * Redraws both control groups, since download or playback state may have changed while another
     * screen was in front.
     */
    override fun onResume() {
        super.onResume()
        resetAudio()
        resetInstall()
    }

    /**
     * Drops the guide and callback and ends the catalog subscription, which pairs with the work
     * done in onAttach.
     */
    override fun onDetach() {
        super.onDetach()
        mGuide = null
        mCallback = null
        mCatalogSubscriber?.dispose()
    }

    /**
     * The audio buttons pause when playing, play when downloaded, and otherwise start a download
     * with the progress shown. Labels and icon levels are set before the callback runs. The
     * install button acts on the selected locale, and the delete button asks for confirmation.
     */
    @SuppressLint("ApplySharedPref")
    override fun onClick(v: View) {
        when (v) {
            mBtnAudio, mBtnPlayAudio -> if (mCallback!!.isAudioPlaying(this, mSelectedLocale)) {
                mBtnAudio!!.text = if (GuideApp.isLauschtour) mLocalizedResource!!.getText(R.string.btn_guide_audio) else mLocalizedResource!!.getText(
                    R.string.audio_play
                )
                mBtnPlayAudio?.setImageLevel(0)
                mCallback!!.pauseAudio(this, mSelectedLocale)
            } else {
                if (mCallback!!.downloadManager.isDownloadedAudio(mGuide!!, mSelectedLocale!!)) {
                    mBtnAudio!!.text = mLocalizedResource!!.getText(R.string.audio_playing)
                    mBtnPlayAudio?.setImageLevel(1)
                    mCallback!!.playAudio(this, mSelectedLocale)
                } else {
                    mProgressAudio!!.visibility = View.VISIBLE
                    mBtnAudio!!.text = mLocalizedResource!!.getText(R.string.btn_guide_audio)
                    mBtnPlayAudio?.setImageLevel(0)
                    // downloadAudio must return a stream; the !! throws otherwise.
                    mAudioDownloadSubscriber = mCallback!!.downloadManager.downloadAudio(mGuide!!, mSelectedLocale!!)!!.subscribe(mAudioDownloadConsumer)
                }
            }
            mBtnInstall -> {
                onInstallClicked(mSelectedLocale!!)
            }
            mBtnDeleteContent -> {
                showDeleteDialog()
            }
        }
    }

    /**
     * Shows the cached size in megabytes as a float, e.g. 15,728,640 bytes shows as 15.0. OK
     * removes the cache and the game info, then, for every locale, sets the stored stop point to 0
     * and removes the pin usage key, both keyed by guide id and locale code. apply writes in the
     * background.
     */
    internal fun showDeleteDialog() {
        val downloadManager = LfyMaster.getInstance().downloadManager!!
        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_delete_content)
            message(text = getString(R.string.dialog_message_delete_content, downloadManager.getCachedGuideSize(mGuide) / 1024f / 1024.0f))
            negativeButton(R.string.cancel)
            positiveButton(R.string.ok) {
                downloadManager.removeCacheForGuide(mGuide)
                mGuide!!.clearGameInfo()
                val edit = requireContext().getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE).edit()
                for (resource in mGuide!!.locales.values) {
                    edit.putInt(mGuide!!.id + "_" + resource.localeCode + "_StopPoint", 0)
                        .remove(mGuide!!.id + "_" + resource.localeCode + "_pin_usage")
                }
                edit.apply()
                resetInstall()
            }
        }
    }

    /**
     * BUY hands off to the host. UPGRADE asks first: upgrade downloads with force set, so the
     * space check is skipped, while skip starts the existing content. A running download opens the
     * cancel dialog. CREATE_GAME disables the button until gameStarted or gameLocked redraws it.
     * UNZIPPING does nothing.
     */
    internal fun onInstallClicked(locale: LocaleResource) {
        when (mCallback!!.getGuideStatus(this, locale)) {
            GuideStatus.AVAILABLE -> downloadGuide(locale, false)
            GuideStatus.BUY -> mCallback!!.buyGuide(guide)
            GuideStatus.UPGRADE_AVAILABLE -> MaterialDialog(activity!!).show {
                title(
                    R.string.dialog_title_upgrade_available
                )
                positiveButton(R.string.upgrade) { downloadGuide(locale, true) }
                negativeButton(R.string.cancel)
                neutralButton(R.string.skip) {
                    mCallback!!.startGuide(this@GuideDetailFrag, locale)
                }
            }
            GuideStatus.DOWNLOADED -> mCallback!!.startGuide(this, locale)
            GuideStatus.DOWNLOADING, GuideStatus.STARTING_DOWNLOAD -> CancelDownloadFrag.newInstance(locale)
                .show(childFragmentManager, "dialog_cancel_download")
            GuideStatus.CREATE_GAME -> {
                if (mGuide!!.isOutdoorGame && GuideApp.isLauschtour) {
                    mBtnInstall?.setText(R.string.title_starting_game)
                }
                mBtnInstall?.isEnabled = false
                mCallback!!.createGameInstance(this)
            }
            else -> {
            }
        }
    }

    /**
     * Reads the free external storage. For example, a 200 MB download needs 450 MB free. When the
     * space is short, it shows a dialog and returns false, and "download anyway" calls
     * downloadGuide again with force set.
     */
    private fun checkDownloadSpace(locale: LocaleResource): Boolean {
        val freeSpace = StatFsHelper.getInstance().getFreeStorageSpace(StatFsHelper.StorageType.EXTERNAL)
        // twice the download size plus 50 MB must be free
        return if (locale.downloadSize * 2 + (50 * 1024 * 1024) > freeSpace) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_title_storage_almost_full)
                .setMessage(getString(R.string.dialog_message_storage_almost_full, freeSpace / 1024f / 1024))
                .setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
                .setPositiveButton(R.string.download_anyway) { d, _ ->
                    downloadGuide(locale, true)
                    d.dismiss()
                }.show()
            false
        } else {
            true
        }
    }

    /**
     * Without force, it stops unless the space check passes. It shows the starting state at once,
     * then asks the host download manager for the item, passing a payment tag and the stored
     * receipt, and observes the events on the main thread.
     */
    private fun downloadGuide(locale: LocaleResource, force: Boolean) {
        if (!force && !checkDownloadSpace(locale)) {
            return
        }
        mBtnInstall?.setText(R.string.dialog_download_starting)
        mProgressInstall?.visibility = View.VISIBLE
        mProgressInstall?.progress = 0
        invalidateWebview()
        val receipt = LfyMaster.getInstance().paymentManager!!.getReceiptForProduct(mGuide)
        // receipts starting with "PAY-" come from PayPal
        val payment = when {
            // Any other receipt, including null, gets the other tag.
            StringUtils.startsWith(receipt, "PAY-") -> "paypal_cynovik_live"
            else -> "nopay_cynovik_live"
        }
        mCallback!!.downloadManager.downloadItem(mGuide!!, locale, payment, receipt)
            ?.let { mItemDownloadSubscriber = it.observeOn(AndroidSchedulers.mainThread()).subscribe(mItemDownloadConsumer) }
    }

    companion object {
        private val TAG = GuideDetailFrag::class.java.simpleName
        /**
         * Argument key shared with SponsorFrag.
         */
        const val ARG_GUIDE = "guide"

        @JvmStatic
        fun newInstance(guideId: String?): GuideDetailFrag {
            val args = Bundle()
            args.putSerializable(ARG_GUIDE, guideId)
            val frag = GuideDetailFrag()
            frag.mGuide = LfyMaster.getInstance().catalogManager.findGuideById(guideId)
            frag.arguments = args
            return frag
        }
    }
}
