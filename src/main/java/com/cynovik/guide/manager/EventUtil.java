/*
 * Reports user actions to Firebase Analytics. Each method fills a Bundle with string parameters
 * and logs one named event. Booleans are sent as "true" or "false" through String.valueOf, and
 * guide types as the lower-case name field of GuideType. Only logGameJoined substitutes "" for
 * blank values; the other methods pass arguments through as given, including null.
 */
package com.cynovik.guide.manager;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;

public class EventUtil {
    /**
     * Sent when a guide is opened. It carries the guide id and type, the same pair used by the
     * finished, tour started and tour resumed events.
     */
    public static void logGuideOpened(final Context context, final String id, final GuideType type) {
        Bundle params = new Bundle();
        params.putString("item_id", id);
        params.putString("type", type.name);
        FirebaseAnalytics.getInstance(context).logEvent("app_guide_opened", params);
    }

    public static void logGuideFinished(final Context context, final String id, final GuideType type) {
        Bundle params = new Bundle();
        params.putString("item_id", id);
        params.putString("type", type.name);
        FirebaseAnalytics.getInstance(context).logEvent("app_guide_finished", params);
    }

    /**
     * Same two parameters as logGuideOpened under a different event name; logTourResumed below
     * differs only in its event name.
     */
    public static void logTourStarted(final Context context, final String id, final GuideType type) {
        Bundle params = new Bundle();
        params.putString("item_id", id);
        params.putString("type", type.name);
        FirebaseAnalytics.getInstance(context).logEvent("app_started_tour", params);
    }

    public static void logTourResumed(final Context context, final String id, final GuideType type) {
        Bundle params = new Bundle();
        params.putString("item_id", id);
        params.putString("type", type.name);
        FirebaseAnalytics.getInstance(context).logEvent("app_resumed_tour", params);
    }

    /**
     * Records every join attempt with its outcome. A blank nickname or error message, e.g. "  " or
     * null, is sent as "", so both keys are always present.
     */
    public static void logGameJoined(final Context context, final String code, final GuideType type,
                                     final String nickName, final boolean isSuccess, final String errorMsg) {
        Bundle params = new Bundle();
        params.putString("invitation_code", code);
        params.putString("type", type.name);
        params.putString("nick_name", StringUtils.isBlank(nickName)? "": nickName);
        params.putString("success", String.valueOf(isSuccess));
        params.putString("error_message", StringUtils.isBlank(errorMsg)? "": errorMsg);
        FirebaseAnalytics.getInstance(context).logEvent("app_joined_game", params);
    }

    /**
     * The invitation code is sent as given, even when the redeem failed.
     */
    public static void logRedeemGameCode(final Context context, final String code, final boolean isSuccess) {
        Bundle params = new Bundle();
        params.putString("invitation_code", code);
        params.putString("success", String.valueOf(isSuccess));
        FirebaseAnalytics.getInstance(context).logEvent("app_redeem_invitation_code", params);
    }

    /**
     * Same shape as logRedeemGameCode, but under the "voucher_code" key and a separate event name.
     */
    public static void logRedeemVoucherCode(final Context context, final String code, final boolean isSuccess) {
        Bundle params = new Bundle();
        params.putString("voucher_code", code);
        params.putString("success", String.valueOf(isSuccess));
        FirebaseAnalytics.getInstance(context).logEvent("app_redeem_voucher", params);
    }

    /**
     * Uses the plain event name "share", without the "app_" prefix that most of this class's
     * events carry; logSearch uses "search" the same way.
     */
    public static void logShare(final Context context, final String pointId) {
        Bundle params = new Bundle();
        params.putString("point_id", pointId);
        FirebaseAnalytics.getInstance(context).logEvent("share", params);
    }

    public static void logPointOpened(final Context context, final String id, final GuideType type, final String pointId) {
        Bundle params = new Bundle();
        params.putString("item_id", id);
        params.putString("type", type.name);
        params.putString("point_id", pointId);
        FirebaseAnalytics.getInstance(context).logEvent("app_point_opened", params);
    }

    /**
     * The game id is sent under "item_id", so it can be matched with the guide events, next to the
     * game instance, challenge and team ids. The offline and success flags become "true" or
     * "false".
     */
    public static void logChallengeCompleted(final Context context, final String gameId, final GuideType type,
                                             final boolean offline, final String instanceId,
                                             final String challengeId, final String teamId, final boolean success) {
        Bundle params = new Bundle();
        params.putString("item_id", gameId);
        params.putString("game_instance_id", instanceId);
        params.putString("type", type.name);
        params.putString("offline", String.valueOf(offline));
        params.putString("challenge_id", challengeId);
        params.putString("team_id", teamId);
        params.putString("success", String.valueOf(success));
        FirebaseAnalytics.getInstance(context).logEvent("app_challenge_completed", params);
    }

    /**
     * Same identifiers as logChallengeCompleted, minus the challenge id and the success flag.
     */
    public static void logGameFinished(final Context context, final String gameId, final GuideType type,
                                             final boolean offline, final String instanceId, final String teamId) {
        Bundle params = new Bundle();
        params.putString("item_id", gameId);
        params.putString("game_instance_id", instanceId);
        params.putString("type", type.name);
        params.putString("offline", String.valueOf(offline));
        params.putString("team_id", teamId);
        FirebaseAnalytics.getInstance(context).logEvent("app_game_finished", params);
    }

    public static void logSearch(final Context context, final String term) {
        Bundle params = new Bundle();
        params.putString("search_term", term);
        FirebaseAnalytics.getInstance(context).logEvent("search", params);
    }

    /**
     * The name field, not the enum's name() method, is what gets logged, e.g. OUTDOOR is sent as
     * "outdoor".
     */
    public enum GuideType {
        OUTDOOR("outdoor"),
        INDOOR("indoor");

        public final String name;

        GuideType(final String name) {
            this.name = name;
        }
    }
}
