/*
 * Routes menu links to actions: links in the app's custom scheme pick a screen or dialog by their
 * host, WhatsApp links and other schemes go to the system as view intents, and plain web links are
 * left to the caller. canHandleUrl is a check that takes no action, and handleUrl performs the
 * dispatch. The logout and account-deletion flows share the user id held in Settings. Clearing
 * that id and then calling goToLogin restarts the app at its login screen.
 */
package com.cynovik.guide.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.afollestad.materialdialogs.MaterialDialog
import com.cynovik.guide.BuildConfig
import com.cynovik.guide.R
import com.cynovik.guide.WebViewActivity
import com.cynovik.guide.game.Settings
import com.cynovik.sdk.core.LfyMaster

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale

import org.apache.commons.lang3.StringUtils

object MenuUrlUtil {

    fun canHandleUrl(url: String?): Boolean {
        if (StringUtils.isNotBlank(url) && url!!.startsWith("cynovik://")) {
            val uri = Uri.parse(url)
            val hosts = arrayOf("rate_app", "feedback", "scoreboard", "delete_content", "delete_account", "logout", "showcategories", "show_category_page")
            return hosts.contains(uri.host?.lowercase(Locale.getDefault()))
        }
        return true
    }

    // The category list screens are looked up by reflection.
    private fun showCategories(context: Context, uri: Uri, title: String) {
        try {
            // Both classes and the static getIntent method are resolved by name at run time. If
            // either class or the method is missing, the error is printed and nothing opens.
            val iIconListActivity = Class.forName("com.cynovik.guide.IconListActivity")
            val iServicesList = Class.forName("com.cynovik.guide.ServicesList")
            val mGetIntent = iIconListActivity.getDeclaredMethod("getIntent", Context::class.java,
                    Class::class.java, String::class.java, Bundle::class.java)
            val mapMarkers = LfyMaster.getInstance().markerManager.mapMarkers
            // With no map markers loaded, no screen is started.
            if (mapMarkers != null) {
                val names = uri.getQueryParameter("name")
                if (names == null) {
                    context.startActivity(mGetIntent.invoke(null, context, iServicesList, title, null) as Intent)
                } else {
                    val b = Bundle()
                    // The name query is split on commas, so "name=a,b" passes the array ["a","b"]
                    // under arg_categories.
                    b.putStringArray("arg_categories", names.split(',').toTypedArray())
                    context.startActivity(mGetIntent.invoke(null, context, iServicesList, title, b) as Intent)
                }
            }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }
    }

    fun rateApp(context: Context) {
        try {
            val api = "market://details?id=com.cynovik.guide.fundycliffsgeopark"
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
            // Without a store app, the error is only printed.
            context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(api)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    fun openScoreboard(context: Context, disableNavUp: Boolean, title: String) {
        // With serverPath "S", appId "A", locale "en" and user "u", this gives
        // "S/index.html#/leaderboard/A/en?user_id=u".
        val url = String.format("%s/index.html#/leaderboard/%s/%s?user_id=%s",
                LfyMaster.getInstance().serverPath,
                LfyMaster.getInstance().appId,
                LfyMaster.getInstance().defaultLocale,
                Settings.getInstance().userId)
        context.startActivity(WebViewActivity.createWithTitleAndUrl(context, title, url, false, true)
                .putExtra("extra_disable_nav_up", disableNavUp))
    }

    fun showDeleteContent(context: Context) {
        val downloadManager = LfyMaster.getInstance().downloadManager
        if (downloadManager.hasCachedAnyGuide()) {
            val dialog = MaterialDialog(context)
            dialog.title(R.string.dialog_title_delete_content)
            // The cached size is divided by 1024 twice before it is formatted, so 5242880 is shown
            // as 5.0.
            dialog.message(text = context.getString(R.string.dialog_message_delete_content, downloadManager.getAllCachedGuideSize() / 1024f / 1024f))
            dialog.negativeButton(R.string.cancel)
            // Cached guides are removed only when the user confirms.
            dialog.positiveButton(R.string.ok) { downloadManager.removeAllCachedGuides() }
            dialog.show()
        } else {
            AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_title_no_content_downloaded)
                    .setPositiveButton(R.string.ok, null)
                    .show()
        }
    }

    fun loginOrOut(context: Context) {
        // With no user id this goes straight to login, and no dialog is shown.
        if (StringUtils.isBlank(Settings.getInstance().userId)) {
            goToLogin(context)
        } else {
            val dialog = MaterialDialog(context)
            dialog.title(text = context.getString(R.string.dialog_title_logout, Settings.getInstance().nickName))
            dialog.positiveButton(R.string.cancel)
            // The affirmative action sits on the negative button. It clears the stored user id
            // before it starts login.
            dialog.negativeButton(R.string.yes) {
                Settings.getInstance().userId = null
                goToLogin(context)
            }
            dialog.show()
        }
    }

    /**
     * The subscription returned by subscribe is not kept, so the lint warning for an unused result
     * is suppressed.
     */
    @SuppressLint("CheckResult")
    fun deleteAccount(context: Context) {
        // The id is read once here, and that value is the one sent for deletion. A blank id shows
        // no dialog.
        val userId = Settings.getInstance().userId
        if (StringUtils.isBlank(userId)) {
            return
        }
        val dialog = MaterialDialog(context)
        dialog.title(text = context.getString(R.string.dialog_title_delete_account, Settings.getInstance().nickName))
        dialog.positiveButton(R.string.cancel)
        dialog.neutralButton(R.string.privacy_policy) { context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://company.example/app-privacy-policy"))) }
        dialog.negativeButton(R.string.yes) {
            val lfyMaster = LfyMaster.getInstance()
            // The result is observed on the main thread because the callback updates Settings,
            // shows a toast or starts an activity. The id is cleared only when no error comes
            // back.
            lfyMaster.gameManager.deleteGameUser(userId).observeOn(AndroidSchedulers.mainThread())
                    .subscribe { _, e: Throwable? ->
                        if (e == null) {
                            Settings.getInstance().userId = null
                            goToLogin(context)
                        } else {
                            Toast.makeText(context, "Delete failed", Toast.LENGTH_SHORT).show()
                        }
                    }
        }
        dialog.show()
    }

    private fun goToLogin(context: Context) {
        // CLEAR_TASK works only together with NEW_TASK. It removes the current task, so Back
        // cannot return to screens from the old session.
        context.startActivity(Intent("com.cynovik.intent.action.LOGIN")
                .setPackage("com.cynovik.guide.fundycliffsgeopark")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Returns false only for plain http or https links other than WhatsApp, so the caller loads
     * those itself; every other input returns true, including a blank url and a cynovik host with
     * no matching branch.
     */
    fun handleUrl(context: Context, url: String?, title: String): Boolean {
        if (StringUtils.isNotBlank(url)) {
            // The host picks the action. A host with no branch in the when does nothing and still
            // returns true.
            if (url!!.startsWith("cynovik://")) {
                val uri = Uri.parse(url)
                when (uri.host?.lowercase(Locale.getDefault())) {
                    "logout" -> loginOrOut(context)
                    "delete_account" -> deleteAccount(context)
                    "delete_content" -> showDeleteContent(context)
                    "feedback" -> {
                        val mail = uri.getQueryParameter("mail")
                        val phone = uri.getQueryParameter("phone")
                        // Mail takes precedence. The phone parameter is read only when mail is
                        // blank.
                        if (StringUtils.isNotBlank(mail)) {
                            val intent = Intent(Intent.ACTION_SENDTO)
                            // The app name is encoded so it can be used as the mail subject. The
                            // chooser lets the user pick a mail client.
                            intent.data = Uri.parse("mailto:$mail?subject=" +
                                    Uri.encode(context.resources.getString(R.string.app_name)))
                            context.startActivity(Intent.createChooser(intent, "Send Email"))
                        } else if (StringUtils.isNotBlank(phone)) {
                            try {
                                context.startActivity(Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + BuildConfig.CONTACT_PHONE)))
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    "rate_app" -> rateApp(context)
                    "scoreboard" -> openScoreboard(context, true, title)
                    "showcategories" -> showCategories(context, uri, title)
                }
            } else if (url.startsWith("https://api.whatsapp.com")) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // Returning false tells the caller to load this web link itself.
                return false
            } else {
                try {
                    // Any other scheme goes to the system. If no app can handle it, the error is
                    // only printed.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
        return true
    }
}
