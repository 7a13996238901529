/*
 * Keeps locally cached HTML announcements ("blogs") up to date. checkUpdate collects blog ids from
 * the catalog's BLOG menu items, adding id 0 for the app's default announcement when it is enabled
 * or there are no menus. It asks the server for each blog's revision and downloads and unzips any
 * archive newer than the revision stored in default shared preferences. Observers of
 * observeUpdates are then notified. The file lookups use the same layout as the download: "blog"
 * for id 0 and "blogs_<id>" otherwise, under the external files dir. initManager must run first,
 * because every method reads mContext.
 */
package com.cynovik.sdk.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

class AnnouncementManager implements LfyMaster.LfyAnnouncementManager {
    /**
     * Created eagerly, so getInstance never returns null; mContext stays null until initManager is
     * called.
     */
    private static AnnouncementManager sInstance = new AnnouncementManager();

    private Context mContext;

    /**
     * Set at the start of checkUpdate and cleared in its doFinally, so a second call made while a
     * check runs returns without starting another.
     */
    private boolean mCheckingUpdate = false;

    /**
     * Per-blog "download in progress" flags; an absent entry reads as false. Every read and write
     * synchronizes on this object, so the check-and-set in downloadAnnouncement is atomic.
     */
    private SparseArrayCompat<Boolean> mDownloadStatus = new SparseArrayCompat<>();

    /**
     * Serialized so accept can be called from any thread; as a PublishRelay it delivers only to
     * subscribers present when a check completes and replays nothing to later ones.
     */
    private Relay<LfyMaster.LfyAnnouncementManager> mUpdateRelay = PublishRelay.<LfyMaster.LfyAnnouncementManager>create()
            .toSerialized();

    static AnnouncementManager getInstance() {
        return sInstance;
    }

    private AnnouncementManager() {

    }

    void initManager(Application application) {
        // Only the first call stores the context; later calls with another Application are
        // ignored.
        if (mContext == null) {
            mContext = application;
        }
    }

    @Override
    public File getAnnouncementFile(int blogId) {
        File blogDir;
        if (blogId == 0) {
            blogDir = new File(mContext.getExternalFilesDir(null), "blog");
        } else {
            blogDir = new File(mContext.getExternalFilesDir(null), "blogs_" + blogId);
        }
        // Prefers "<locale>.html" and falls back to index.html. For example, locale "fr" on blog 7
        // gives blogs_7/fr.html if that file exists, else blogs_7/index.html, which is returned
        // even if it does not exist either.
        String defaultLocale = LfyMaster.getInstance().getDefaultLocale();
        File blogFile = new File(blogDir, defaultLocale + ".html");
        if (!blogFile.isFile()) {
            blogFile = new File(blogDir, "index.html");
        }

        return blogFile;
    }

    @Override
    public boolean isInitialized(int blogId) {
        File blog;
        if (blogId == 0) {
            blog = new File(mContext.getExternalFilesDir(null), "blog");
        } else {
            blog = new File(mContext.getExternalFilesDir(null), "blogs_" + blogId);
        }

        // True as soon as the directory exists, whatever revision (if any) was recorded for it.
        return blog.exists() && blog.isDirectory();
    }

    private int getRevision(int blogId) {
        String key;
        if (blogId == 0) {
            key = "blog_revision";
        } else {
            key = "blog_revision_" + blogId;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // -1 means never downloaded, so any server revision of 0 or more triggers a download.
        return sharedPreferences.getInt(key, -1);
    }

    @Override
    public void checkUpdate() {
        if (mCheckingUpdate) {
            return;
        }
        mCheckingUpdate = true;
        List<MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();

        AnnouncementManager manager = this;
        Set<Integer> blogIds = new HashSet<>();
        // blog id 0 stands for the app's default announcement
        if (LfyMaster.getInstance().useDefaultAnnouncement() || menus == null) {
            blogIds.add(0);
        }

        if (menus != null) {
            for (MenuItem menuItem : menus) {
                if (menuItem.getMenuType() == MenuItemType.BLOG) {
                    blogIds.add(menuItem.getBlogId());
                }
            }
        }

        // Each id's revision request runs independently; a failed request yields -1, which is
        // never greater than the stored value, so that blog is skipped.
        Observable.fromIterable(blogIds)
                .flatMapSingle(blogId -> manager.getRevisionFromServer(blogId))
                .flatMapCompletable(pair -> {
                    int preRevision = getRevision(pair.first);
                    if (pair.second > preRevision) {
                        // Download errors are printed and swallowed per blog, so one failing
                        // archive does not stop the others or block the completion notification.
                        return downloadAnnouncement(pair.first, pair.second)
                                .doOnError(Throwable::printStackTrace)
                                .onErrorComplete();
                    } else {
                        return Completable.complete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    mCheckingUpdate = false;
                })
                .doOnComplete(() -> mUpdateRelay.accept(this))
                .doOnError(Throwable::printStackTrace)
                .onErrorComplete()
                .subscribe();

    }

    @Override
    public Observable<LfyMaster.LfyAnnouncementManager> observeUpdates() {
        return mUpdateRelay;
    }

    private Single<Pair<Integer, Integer>> getRevisionFromServer(final int blogId) {
        LfyMaster instance = LfyMaster.getInstance();

        String urlString;
        if (blogId == 0) {
            urlString = "/blogs/blog_revision/" + instance.getAppId()
                    + "/?";
        } else {
            urlString = "/blogs/get_blog_revision_new/" + blogId
                    + "?";
        }

        // The response body must be a bare integer; an HTTP failure or a non-numeric body both map
        // to revision -1 instead of an error.
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(urlString))
                .map(response -> Pair.create(blogId, Integer.parseInt(response.body().string())))
                .onErrorReturnItem(Pair.create(blogId, -1));
    }

    private Completable downloadAnnouncement(final int blogId, final int revision) {
        synchronized (mDownloadStatus) {
            if (mDownloadStatus.get(blogId, false)) {
                // A concurrent download of the same blog fails at once; checkUpdate swallows this
                // error.
                return Completable.error(new Exception("Downloading announcement is already in progress"));
            }
            mDownloadStatus.put(blogId, true);
        }
        LfyMaster instance = LfyMaster.getInstance();

        String urlString;
        if (blogId == 0) {
            urlString = String.format("/blogs/get_blog_archive/%s/?", instance.getAppId());
        } else {
            urlString = String.format("/blogs/get_blog_archive_new/%s?", blogId);
        }

        // The zip goes to the external cache dir and is deleted in doFinally whether the download
        // succeeds or fails.
        File destination = new File(mContext.getExternalCacheDir(), blogId == 0 ? "blog.zip" : "blogs_" + blogId + ".zip");

        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(urlString))
                .observeOn(Schedulers.io())
                .doOnSuccess(response -> {
                    InputStream inputStream = response.body().byteStream();

                    FileUtils.copyInputStreamToFile(inputStream, destination);
                    File extractedArchive = com.cynovik.sdk.core.util.FileUtils.unzipArchive(destination,
                            mContext.getExternalFilesDir(null));
                    // The revision is stored only when extraction returned a result, so a failed
                    // unzip leaves the old revision and the blog is retried on the next check.
                    if (extractedArchive != null) {
                        String key;
                        if (blogId == 0) {
                            key = "blog_revision";
                        } else {
                            key = "blog_revision_" + blogId;
                        }
                        PreferenceManager.getDefaultSharedPreferences(mContext)
                                .edit().putInt(key, revision).apply();
                    }
                })
                .toCompletable().doFinally(() -> {
                    FileUtils.deleteQuietly(destination);
                    // Clears the flag on success, error or disposal alike, so the blog can be
                    // downloaded again later.
                    synchronized (mDownloadStatus) {
                        mDownloadStatus.put(blogId, false);
                    }
                });
    }
}
