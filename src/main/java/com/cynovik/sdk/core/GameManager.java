/*
 * Exposes the game backend to the SDK as a process-wide singleton. It builds query URLs, multipart
 * forms or JSON bodies and sends them through RequestUtil or the OkHttpClient held by LfyMaster.
 * Results come back as RxJava Single, Maybe or Observable values. Calls made while a game is
 * running share one single-thread scheduler, while login and account deletion run on the io
 * scheduler. A successful joinGame can replace the GameClock that getCurrentServerTimeMillis
 * reads. initManager must supply a Context before observeHumanGuidePosition is subscribed, because
 * its websocket manager is built from that field.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.Patterns;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.exception.JoinGameException;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.HumanGuidePosition;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LoginResult;
import com.cynovik.sdk.core.model.RejoinGameResult;
import com.cynovik.sdk.core.util.ImageUtil;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.RequestUtil;
import com.rabtman.wsmanager.WsManager;
import com.rabtman.wsmanager.listener.WsStatusListener;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GameManager implements LfyMaster.LfyGameManager {
    /**
     * Created eagerly when the class loads, so the constructor and its scheduler start run once
     * per process.
     */
    private static final GameManager ourInstance = new GameManager();
    private final static String TAG = "GameManager";
    /**
     * Null until joinGame receives a numeric _current_server_time. After that, each such join
     * replaces it with a fresh clock.
     */
    private GameClock mGameClock;
    /**
     * Null until initManager runs. It is read only when a human-guide position stream is
     * subscribed.
     */
    private Context context;
    /**
     * One worker thread shared by the in-game requests. Blocking calls handed to it run one after
     * another instead of overlapping.
     */
    private SingleScheduler mGameProgressScheduler;

    private GameManager() {
        // Started in the constructor so the scheduler can take work as soon as getInstance
        // returns.
        mGameProgressScheduler = new SingleScheduler();
        mGameProgressScheduler.start();
    }

    static GameManager getInstance() {
        return ourInstance;
    }

    void initManager(Context context){
        this.context = context;
    }

    @Override
    public long getCurrentServerTimeMillis() {
        // Falls back to the device wall clock until a join has supplied a server time.
        return mGameClock != null ? mGameClock.getCurrentServerTimeMillis() : System.currentTimeMillis();
    }

    @Override
    public Single<String> createGameInstance(LfyCatalogItem item, final String receipt, final String storeName) {
        // Three stages run in sequence: start_game returns the invitation code as plain text,
        // accept_invitation turns that code into a GameInstance, and the catalog item records the
        // start. A failure at any stage ends the Single with that error.
        return createGameInstanceInternal(item, receipt, storeName)
                .flatMap(this::getGameInfoWithCode)
                .map(j -> item.gameStarted(j, (CatalogManager) LfyMaster.getInstance().getCatalogManager(), false).invitationCode);
    }

    @Override
    public Single<? extends JoinGameResult> joinGame(final int gameInstanceId, String nickname, String email, String userId, String metadata, boolean playingSolo, int teamId, String playerId) {
        try {
            final String encodedNickname = URLEncoder.encode(nickname, "UTF-8");
            // The user id is appended as given, without URL encoding, unlike the nickname and
            // metadata.
            final String userIdString = StringUtils.isBlank(userId) ? "" : "&user_id=" + userId;
            final String metadataString = StringUtils.isBlank(metadata) ? "" : "&metadata=" + URLEncoder.encode(metadata, "UTF-8");
            // An email that fails Android's address pattern is silently dropped rather than
            // rejected, so the join still goes ahead without it.
            final String emailString = StringUtils.isBlank(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches() ? "" : "&email=" + URLEncoder.encode(email, "UTF-8");
            // A teamId of 0 means no team is requested, and the parameter is left out.
            final String teamIdString = teamId != 0 ? "&team_id=" + teamId : "";
            // Example: instance 42, nickname "Ann B", playing solo, team 3 and no other fields
            // gives
            // /game/phone/join_game2/?game_instance_id=42&nick_name=Ann+B&playing_solo=1&team_id=3.
            String path = String.format("/game/phone/join_game2/?game_instance_id=%s&nick_name=%s&playing_solo=%s%s%s%s%s",
                    gameInstanceId, encodedNickname, playingSolo ? 1 : 0, userIdString, metadataString, emailString, teamIdString);

            return RequestUtil.getPListDict(path).flatMap(dict -> {
                String status = dict.getConfiguration("status_code").getValue();
                String serverTime = PListUtils.getStringOrNull(dict, "_current_server_time");
                // Any join response that carries the server time resets the clock, even one whose
                // status leads to an error. A bad number is logged, and the previous clock stays
                // in place.
                if (serverTime != null) {
                    try {
                        mGameClock = new GameClock(Long.parseLong(serverTime));
                    } catch (NumberFormatException e) {
                        Log.e(GameManager.class.getName(), "parse server time error", e);
                    }
                }
                // A FINISHED status counts as a rejoin only when the caller already knows its
                // player id. Without one, FINISHED falls through to the error below.
                if ("REJOIN_GAME".equals(status) ||
                        ("FINISHED".equals(status) && StringUtils.isNotBlank(playerId))) {
                    return rejoinGame(gameInstanceId);
                } else if ("WAIT_GAME".equals(status)) {
                    // The caller's team id, player id and nickname are passed as the fallback
                    // values for fields the response may leave out.
                    return Single.just(new JoinGameResult(
                            PListUtils.getConfigurationWithDefault(dict, "team_id", String.valueOf(teamId)),
                            PListUtils.getConfigurationWithDefault(dict, "player_id", playerId),
                            PListUtils.getConfigurationWithDefault(dict, "team_name", nickname), status));
                }
                // Any other status becomes a JoinGameException carrying the whole response
                // dictionary for the caller to inspect.
                return Single.error(new JoinGameException(dict, status));
            });
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is delivered as an error Single instead of being thrown to the
            // caller.
            return Single.error(e);
        }
    }

    @Override
    public Single<String> loginOrRegister(final String nickName, final String email) {
        // The HTTP call blocks inside the callable, so subscribeOn(io) keeps it off the
        // subscribing thread.
        return Single.fromCallable(() -> {
            final LfyMaster master = LfyMaster.getInstance();
            final OkHttpClient client = master.getOkHttpClient();
            final JSONObject jsonObject = new JSONObject();
            // A blank email is sent as an empty string rather than omitted.
            jsonObject.put("email", StringUtils.isBlank(email) ? "" : email);
            jsonObject.put("name", nickName);
            jsonObject.put("device_id", master.getDeviceId());
            jsonObject.put("app", master.getAppId());

            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
            final Request request = new Request.Builder()
                    .url(master.getServerPath() + "/game/apis/login_or_register")
                    .post(body)
                    .addHeader("Accept", "application/json").build();
            final Response response = client.newCall(request).execute();

            // The response is closed before throwing so the connection is released. The exception
            // carries the HTTP status code.
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                throw new InvalidResponseCodeException(response.code());
            }
            final JSONObject result = new JSONObject(response.body().string());
            // optInt yields 0 when user_id is absent or not numeric, so 0 is treated as failure.
            // In that case the exception carries the body's "status" value (also 0 if absent)
            // rather than the HTTP code.
            int userId = result.optInt("user_id");
            if (userId == 0) {
                throw new InvalidResponseCodeException(result.optInt("status"));
            }
            return String.valueOf(userId);
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<PListDict> getJoinedTeams(int gameInstanceId) {
        // The dictionary is passed through unchanged, and interpreting the team entries is left to
        // the caller.
        return RequestUtil.getPListDict(String.format("/game/phone/get_joined_teams/?game_instance_id=%s", gameInstanceId));
    }

    @Override
    public String getGameLoginUrl(String id, String name, String language) {
        LfyMaster lfyMaster = LfyMaster.getInstance();
        // The id and name are inserted without URL encoding, so callers must pass values that are
        // already safe in a URL fragment.
        return String.format("%s/index.html#/game/login?player_id=%s&player_name=%s&app=%s&language_code=%s", lfyMaster.getServerPath(), id, name, lfyMaster.getAppId(), language);
    }

    @Override
    public String getChatPageUrl(String gameCode, String playerId, String language) {
        LfyMaster lfyMaster = LfyMaster.getInstance();
        // The URL path holds the game code, then the player id, then the chat segment and the
        // language.
        return String.format("%s/index.html#/observer/%s/%s/chat/%s", lfyMaster.getServerPath(), gameCode, playerId, language);
    }

    @Override
    public String getScoreboardUrl(String gameCode, String teamId, String language) {
        final LfyMaster lfyMaster = LfyMaster.getInstance();
        // Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, "%s/index.html#/observer/%s/%s/player/%s?app_name=%s", lfyMaster.getServerPath(), gameCode, teamId, language, lfyMaster.getAppId());
    }

    @Override
    public String getScoreboardShareUrl(String gameCode, String teamId, String language) {
        final LfyMaster lfyMaster = LfyMaster.getInstance();
        // Game code and team id appear twice: once in the server path and again in the fragment
        // that routes to the shared player view.
        return String.format(Locale.US, "%s/observer/%s/%s/player/%s?app_name=%s#/observer/%s/%s/sharedplayer", lfyMaster.getServerPath(), gameCode, teamId, language, lfyMaster.getAppId(), gameCode, teamId);
    }

    @Override
    public LoginResult parseGameLoginResultUrl(String url) {
        // Only this exact scheme prefix is recognised. Any other URL returns null.
        final String prefix = "cynovik:game_login?";
        LoginResult result = null;
        if (url.startsWith(prefix)) {
            // Values are taken as written, without URL decoding. A repeated key keeps its last
            // value, and unknown keys are ignored.
            String[] pairs = url.substring(prefix.length()).split("&");
            String userId = null;
            String email = null;
            boolean rememberMe = false;
            boolean human_guide = false;
            for (String pair : pairs) {
                // A key must sit at the very start of its pair. Example:
                // "cynovik:game_login?user_id=7&remember_me=TRUE" gives userId "7", email null,
                // rememberMe true and human_guide false.
                if (pair.indexOf("user_id=") == 0) {
                    userId = pair.substring("user_id=".length());
                } else if (pair.indexOf("remember_me=") == 0) {
                    rememberMe = "true".equalsIgnoreCase(pair.substring("remember_me=".length()));
                } else if (pair.indexOf("email=") == 0) {
                    email = pair.substring("email=".length());
                } else if (pair.indexOf("human_guide=") == 0) {
                    human_guide = "true".equalsIgnoreCase(pair.substring("human_guide=".length()));
                }
            }
            result = new LoginResult(userId, email, human_guide, rememberMe);
        }
        return result;
    }

    @Override
    public Single<Boolean> startGameInstance(int gameInstanceId) {
        return RequestUtil.makeCall(String.format("/game/phone/start_game_instance/?game_instance_id=%s", gameInstanceId)).map(new Function<Response, Boolean>() {
            @Override
            public Boolean apply(@NonNull Response response) throws Exception {
                // The whole body must be exactly "SUCCESS". Any other text, even with extra
                // whitespace, fails the Single with that text in the message.
                String result = response.body().string();
                if (result == null || !"SUCCESS".equals(result)) {
                    throw new Exception("start game instance failed: " + result);
                }
                return Boolean.TRUE;
            }
        });
    }

    @Override
    public Maybe<PListDict> getTeamsInfo(int gameInstanceId, String myTeamId) {
        // Runs on the game-progress scheduler and is exposed as a Maybe to match
        // sendPositionUpdate.
        return RequestUtil.getPListDict(String.format("/game/phone/get_teams_info/?team_id=%s&game_instance_id=%s", myTeamId, gameInstanceId), mGameProgressScheduler).toMaybe();
    }

    @Override
    public Maybe<PListDict> sendPositionUpdate(final int gameInstanceId, final String myTeamId, final String myPlayerId, final int myScore, final Coordinate myLocation, final long lastMessageIndex) {
        // Without a fix no request is sent, and subscribers see completion with no value.
        if (myLocation == null) {
            return Maybe.empty();
        }
        // Doubles go through %s, which uses Double.toString and so is not locale dependent.
        // Example: team 5, player 9, instance 42, score 100, location 1.5/2.5 and lastMessageIndex
        // 0 gives ...&score=100&latitude=1.5&longitude=2.5 with no last_message.
        final String url = String.format("/game/phone/update_position/?team_id=%s&player_id=%s&game_instance_id=%s&score=%s&latitude=%s&longitude=%s%s",
                myTeamId, myPlayerId, gameInstanceId, myScore, myLocation.latitude, myLocation.longitude, lastMessageIndex == 0 ? "" : "&last_message=" + lastMessageIndex);
        return RequestUtil.getPListDict(url, mGameProgressScheduler).toMaybe();
    }

    @Override
    public Single<Boolean> sendTreasureFound(final long timeInMillis, final boolean isStation, final int gameInstanceId, final String myTeamId, final String myPlayerId, final int myScore, final Coordinate myLocation, final String stationId, final int score, final String description) {
        // Each optional part is either a complete "&key=value" fragment or empty, so the format
        // string below can simply concatenate them.
        final String latLong = myLocation != null ? String.format("&latitude=%s&longitude=%s", myLocation.latitude, myLocation.longitude) : "";
        // The same id is sent as station_id or as treasure_id, depending on isStation.
        final String tsField = isStation ? String.format("&station_id=%s", stationId) : String.format("&treasure_id=%s", stationId);
        final String postfix = description != null ? String.format("&description=%s", Uri.encode(description)) : "";
        // A time of 0 or less leaves out _time.
        final String timestamp = timeInMillis > 0 ? String.format("&_time=%s", timeInMillis) : "";
        // score is the team's running total, while score_earned is the amount gained by this find.
        final String url = String.format("/game/phone/treasure_found/?team_id=%s&player_id=%s&game_instance_id=%s&score=%s&score_earned=%s%s%s%s%s",
                myTeamId, myPlayerId, gameInstanceId, myScore, score, timestamp, latLong, tsField, postfix);
        // The response content is discarded. Only whether the request succeeded matters.
        return RequestUtil.getPListDict(url, mGameProgressScheduler)
                .map(r -> Boolean.TRUE)
                .onErrorReturn(throwable -> {
                    if (throwable instanceof InvalidResponseCodeException) {
                        int responseCode = ((InvalidResponseCodeException) throwable).code();
                        // A 4xx response is reported as success, so callers never retry a request
                        // the server rejected. Network errors and other status codes still fail.
                        if (responseCode >= 400 && responseCode < 500) {
                            //ignore it for bad request
                            Log.i(TAG, "bad request for treasure found, url: " + url);
                            return Boolean.TRUE;
                        }
                    }
                    // onErrorReturn may only throw Exception, so any other Throwable is wrapped
                    // before being rethrown.
                    if (throwable instanceof Exception) {
                        throw (Exception) throwable;
                    }
                    throw new RuntimeException(throwable);
                });
    }

    @Override
    public Single<Boolean> sendChallengeResult(final int gameInstanceId, final String myTeamId, final String myPlayerId, final int myScore, final Coordinate myLocation, final String stationId, final boolean completed, final File uploadedImage, final File uploadedVideo, final int score, final String description, final int timepenalty, final int scorepenalty) {
        // The blocking upload runs on the game-progress scheduler, so it is serialised with the
        // position and treasure requests.
        return Single.fromCallable(() -> {
            LfyMaster master = LfyMaster.getInstance();
            OkHttpClient client = master.getOkHttpClient();

            final Request request = new Request.Builder()
                    .url(master.getServerPath() + "/game/phone/challenge_completed/")
                    .post(getChallengeResultBody(
                            gameInstanceId, myTeamId, myPlayerId, myScore, myLocation,
                            stationId, completed ? "True" : "False", uploadedImage, uploadedVideo, score, description, timepenalty, scorepenalty))
                    .build();
            // try-with-resources closes the response on every branch, including the throwing one.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // A 2xx reply whose body parses to no PList yields FALSE rather than an error.
                    return PListUtils.getPListFromInputStream(response.body().byteStream()) != null;
                } else if (response.code() >= 400 && response.code() < 500) {
                    //ignore it for bad request
                    Log.i(TAG, "bad request for challenge, game instance: " + gameInstanceId + ", teamId: " + myTeamId + ", challengId: " + stationId);
                    return Boolean.TRUE;
                } else {
                    // Everything else fails, including a 2xx with no body.
                    throw new InvalidResponseCodeException(response.code());
                }
            }
        }).subscribeOn(mGameProgressScheduler);
    }

    @Override
    public Single<Boolean> sendTourFinished(String tourId, String userId) {
        return Single.fromCallable(() -> {
            LfyMaster master = LfyMaster.getInstance();
            OkHttpClient client = master.getOkHttpClient();

            // The form is passed through RequestUtil.appendBaseParam before sending, as the other
            // form posts in this class are.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("app", LfyMaster.getInstance().getAppId())
                    .addFormDataPart("tour_id", tourId);
            final Request request = new Request.Builder()
                    .url(master.getServerPath() + "/store/log_tour_finished/")
                    .post(RequestUtil.appendBaseParam(builder).build())
                    .addHeader("Accept", "application/json")
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // The body of a successful reply is not read, so any 2xx with a body counts as
                // logged.
                if (response.isSuccessful() && response.body() != null) {
                    return Boolean.TRUE;
                } else if (response.code() >= 400 && response.code() < 500) {
                    //ignore it for bad request
                    Log.i(TAG, "bad request for tour finished: " + tourId + ", userId: " + userId);
                    return Boolean.TRUE;
                } else {
                    throw new InvalidResponseCodeException(response.code());
                }
            }
        }).subscribeOn(mGameProgressScheduler);
    }

    @Override
    public Single<Boolean> deleteGameUser(String userId) {
        return Single.fromCallable(() -> {
            LfyMaster master = LfyMaster.getInstance();
            OkHttpClient client = master.getOkHttpClient();
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("app", LfyMaster.getInstance().getAppId());
            final Request request = new Request.Builder()
                    .url(master.getServerPath() + "/game/apis/delete_game_user")
                    .post(RequestUtil.appendBaseParam(builder).build())
                    .addHeader("Accept", "application/json")
                    .build();
            // Runs on the io scheduler rather than the game-progress one, so it does not wait
            // behind in-game requests.
            final Response response = client.newCall(request).execute();

            if (response.isSuccessful() && response.body() != null) {
                JSONObject obj = new JSONObject(response.body().string());
                // A 2xx reply still fails unless its JSON "status" equals SUCCESS ignoring case.
                // The exception then carries the 2xx HTTP code.
                if (!StringUtils.equalsIgnoreCase(obj.optString("status"), "SUCCESS")) {
                    throw new InvalidResponseCodeException(response.code());
                }
                return Boolean.TRUE;
            } else {
                // The body is unread on this path, so the response is closed explicitly before
                // throwing.
                response.close();
                throw new InvalidResponseCodeException(response.code());
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> useElixirInvisible(String teamId, final int gameInstanceId) {
        String url = String.format("/game/phone/hide_team/?team_id=%s&game_instance_id=%s", teamId, gameInstanceId);
        return RequestUtil.getPList(url, mGameProgressScheduler).map(new Function<PList, Boolean>() {
            @Override
            public Boolean apply(@NonNull PList pList) throws Exception {
                // The plist root must print as exactly "OK". Anything else fails with the printed
                // root in the message.
                String message = pList.getRootElement().toString();
                if (!"OK".equals(message)) {
                    throw new Exception("hide team failed: " + message);
                }
                return Boolean.TRUE;
            }
        });
    }

    @Override
    public Single<Boolean> stopGameInstance(String teamId, final int gameInstanceId) {
        String url = String.format("/game/phone/finish_game/?team_id=%s&game_instance_id=%s", teamId, gameInstanceId);
        return RequestUtil.getString(url, mGameProgressScheduler).map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(@NonNull String s) throws Exception {
                // Unlike hide_team, the reply here is compared as a raw string rather than as a
                // parsed plist.
                if (!"OK".equals(s)) {
                    throw new Exception("stop game instance failed: " + s);
                }
                return Boolean.TRUE;
            }
        });
    }

    @Override
    public Single<Boolean> sendHumanGuidePosition(int categoryId, String userId, Location location, String userName, String userSubtitle) {
        LfyMaster master = LfyMaster.getInstance();
        String url;
        // A null location stops sharing through a separate endpoint. The trailing "?" leaves that
        // URL's query empty.
        if (location == null) {
            url = String.format(Locale.US, "/apis/human_guide_position/%s/%s/%s/stop_update_position?", master.getAppId(), categoryId, userId);
        } else {
            // %.6f with Locale.US always writes a decimal point and six digits. Example: 48.8566,
            // 2.3522 becomes latitude=48.856600&longitude=2.352200.
            url = String.format(Locale.US, "/apis/human_guide_position/%s/%s/%s/update_position?latitude=%.6f&longitude=%.6f",
                    master.getAppId(), categoryId, userId, location.getLatitude(), location.getLongitude());
            // If encoding fails, the stack trace is printed and the URL is sent without whichever
            // of name and subtitle were not yet appended.
            try {
                if (StringUtils.isNotBlank(userName)) {
                    url += "&user_name=" + URLEncoder.encode(userName, "UTF-8");
                }
                if (StringUtils.isNotBlank(userSubtitle)) {
                    url += "&user_subtitle=" + URLEncoder.encode(userSubtitle, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The JSON reply is ignored. Any successfully parsed response maps to TRUE.
        return RequestUtil.getJSONObject(url).map(v -> Boolean.TRUE);
    }

    @Override
    public Observable<HumanGuidePosition[]> observeHumanGuidePosition(int categoryId) {
        // Each subscription opens its own websocket and its own initial HTTP fetch. Sharing one
        // stream among several observers is left to callers.
        return Observable.create(new ObservableOnSubscribe<HumanGuidePosition[]>() {

            // Returns null for a missing or empty list, so callers emit nothing rather than an
            // empty array. A user entry missing a required field throws, which drops the whole
            // batch, while subtitle and is_sharing are optional.
            private HumanGuidePosition[] parsePosition(JSONArray users) throws JSONException {
                if (users == null || users.length() == 0) {
                    return null;
                }
                final HumanGuidePosition[] positions = new HumanGuidePosition[users.length()];
                for (int i = 0; i < users.length(); i++) {
                    final JSONObject user = users.getJSONObject(i);
                    positions[i] = new HumanGuidePosition(
                            user.getInt("user_id"),
                            user.getString("user_name"),
                            user.optString("user_subtitle"),
                            user.getInt("category_id"),
                            user.getDouble("latitude"),
                            user.getDouble("longitude"),
                            user.optBoolean("is_sharing", false)
                    );
                }
                return positions;
            }

            @Override
            public void subscribe(final ObservableEmitter<HumanGuidePosition[]> e) throws Exception {
                // A dedicated client pings every 59 seconds and retries failed connections, so an
                // idle socket is kept open.
                OkHttpClient client = LfyMaster.getInstance().createOkHttpClientBuilder()
                        .pingInterval(59, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build();
                // replaceFirst("^http", "ws") maps http to ws and https to wss, and the app id and
                // category id are appended as path segments.
                WsManager wsManager = new WsManager.Builder(context)
                        .wsUrl(LfyMaster.getInstance().getServerPath().replaceFirst("^http", "ws") + "/ws/human_guide/" + LfyMaster.getInstance().getAppId() + "/" + categoryId)
                        .needReconnect(true)
                        .client(client)
                        .build();

                // The HTTP snapshot gives subscribers the current positions before any websocket
                // push arrives. Its errors are only printed, so this stream never reports an
                // error.
                Disposable initPositionSubscription = RequestUtil.getString(
                        String.format(Locale.US, "/apis/human_guide_position/%s/%s?", LfyMaster.getInstance().getAppId(), categoryId))
                        .subscribe(result -> {
                            try {
                                final JSONArray users = new JSONArray(result);
                                final HumanGuidePosition[] positions = parsePosition(users);
                                if (positions != null) {
                                    e.onNext(positions);
                                }
                            } catch (JSONException ee) {
                                ee.printStackTrace();
                            }
                        }, Throwable::printStackTrace);

                // The listener is installed before startConnect so that messages arriving right
                // after connecting are handled.
                wsManager.setWsStatusListener(new WsStatusListener() {
                    @Override
                    public void onMessage(String text) {
                        try {
                            final JSONObject result = new JSONObject(text);

                            // Only messages whose event is update_position (in any case) with a
                            // non-empty data list are emitted. Other events and malformed JSON are
                            // ignored.
                            if (StringUtils.equalsIgnoreCase(result.optString("event"), "update_position")) {
                                final JSONArray users = result.optJSONArray("data");
                                final HumanGuidePosition[] positions = parsePosition(users);
                                if (positions != null) {
                                    e.onNext(positions);
                                }
                            }
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                    }
                });
                // Disposing the subscription closes the socket and cancels the snapshot request if
                // it is still pending.
                e.setCancellable(() -> {
                    wsManager.stopConnect();
                    initPositionSubscription.dispose();
                });
                wsManager.startConnect();
            }
        });
    }

    @Override
    public Single<Boolean> sendTeamFinished(final long timeInMillis, final String myTeamId, final int gameInstanceId) {
        // A time of 0 or less leaves out _time, as in sendTreasureFound.
        final String timestamp = timeInMillis > 0 ? String.format("&_time=%s", timeInMillis) : "";
        // json=true asks for a JSON reply, which getJSONObject below parses.
        final String url = String.format("/game/phone/team_finished/?team_id=%s&game_instance_id=%s&json=true%s",
                myTeamId, gameInstanceId, timestamp);
        return RequestUtil.getJSONObject(url, mGameProgressScheduler)
                .map(r -> Boolean.TRUE)
                .onErrorReturn(throwable -> {
                    if (throwable instanceof InvalidResponseCodeException) {
                        int responseCode = ((InvalidResponseCodeException) throwable).code();
                        if (responseCode >= 400 && responseCode < 500) {
                            //ignore it for bad request
                            Log.i(TAG, "bad request for team finished, url: " + url);
                            return Boolean.TRUE;
                        }
                    }
                    if (throwable instanceof Exception) {
                        throw (Exception) throwable;
                    }
                    throw new RuntimeException(throwable);
                });
    }

    private Single<String> createGameInstanceInternal(final LfyCatalogItem item, final String receipt, final String storeName) {
        final LfyMaster master = LfyMaster.getInstance();

        // welcome_message is always sent empty. The device and user ids come from LfyMaster at
        // call time.
        String url = String.format("/game/phone/start_game/?game_id=%s&welcome_message=&device_id=%s&user_id=%s",
                item.getId(), master.getDeviceId(), master.getUserId());
        // The receipt and store name are appended raw, and only when a non-blank receipt is given.
        if (StringUtils.isNotBlank(receipt)) {
            url += "&store_receipt=" + receipt + "&store_name=" + storeName;
        }

        return RequestUtil.makeCall(url).map(new Function<Response, String>() {
            @Override
            public String apply(@NonNull Response response) throws Exception {
                String result = null;
                if (response.body() != null) {
                    result = response.body().string();
                }
                // Only a missing body is an error. An empty or unexpected body is returned as the
                // code, and the failure then surfaces in accept_invitation.
                if (result == null) {
                    throw new Exception("get wrong invitation code: " + result);
                }
                return result;
            }
        });
    }

    private Single<GameInstance> getGameInfoWithCode(final String code) {
        // A null code fails immediately with the typed exception instead of sending "null" in the
        // URL.
        if (code == null) {
            return Single.error(new InvalidInvitationCodeException(code));
        }
        return RequestUtil.getJSONObject("/game/phone/accept_invitation/?json=true&invitation_code=" + code)
                .map(j -> GameInstance.fromJson(code, j));
    }

    private Single<? extends JoinGameResult> rejoinGame(final int gameInstanceId) {
        return RequestUtil.getPListDict(String.format("/game/phone/rejoin_game/?game_instance_id=%s", gameInstanceId))
                .map(new Function<PListDict, JoinGameResult>() {
                    @Override
                    public JoinGameResult apply(@NonNull PListDict value) throws Exception {
                        // Unlike join_game2, this reply names the team fields id and name, and
                        // none of them have defaults here.
                        String status_code = value.getConfiguration("status_code").getValue();

                        // WAIT_GAME returns only team, player, name and status, without the score
                        // or timing details.
                        if (status_code.equals("WAIT_GAME")) {
                            return new JoinGameResult(
                                    value.getConfiguration("id").getValue(),
                                    value.getConfiguration("player_id").getValue(),
                                    value.getConfiguration("name").getValue(),
                                    status_code);
                        } else if (status_code.equals("REJOIN_GAME")) {
                            // A missing game_status defaults to ONGOING.
                            String gameStatus = PListUtils.getConfigurationWithDefault(value, "game_status", "ONGOING");
                            long startTime = 0;
                            // Absent or non-numeric start times stay 0 instead of failing the
                            // rejoin.
                            if (value.containsKey("start_time")) {
                                try {
                                    startTime = Long.parseLong(value.getConfiguration("start_time").getValue());
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            long instanceStartTime = 0;
                            if (value.containsKey("instance_start_time")) {
                                try {
                                    instanceStartTime = Long.parseLong(value.getConfiguration("instance_start_time").getValue());
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            return new RejoinGameResult(
                                    value.getConfiguration("id").getValue(),
                                    value.getConfiguration("player_id").getValue(),
                                    value.getConfiguration("name").getValue(),
                                    status_code,
                                    value.getConfigurationArray("joined_teams"),
                                    Integer.parseInt(value.getConfiguration("team_score").getValue()),
                                    value.getConfiguration("is_organizer").getValue().equals("True"),
                                    gameStatus,
                                    startTime,
                                    PListUtils.getIntWithDefault(value, "game_duration", 0),
                                    instanceStartTime,
                                    PListUtils.getIntWithDefault(value, "instance_duration", 0));
                        } else {
                            // Any other status fails with the response attached, as joinGame does.
                            throw new JoinGameException(value, status_code);
                        }
                    }
                });
    }

    private RequestBody getChallengeResultBody(int gameInstanceId, final String myTeamId, final String myPlayerId, final int myScore, final Coordinate myLocation, final String stationId, final String completed, final File uploadedImage, final File uploadedVideo, final int score, final String description, final int timepenalty, final int scorepenalty) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("game_instance_id", String.valueOf(gameInstanceId));
        builder.addFormDataPart("team_id", myTeamId);
        builder.addFormDataPart("player_id", myPlayerId);
        builder.addFormDataPart("score", String.valueOf(myScore));
        // Without a location, 0 is sent for both coordinates instead of leaving the fields out.
        builder.addFormDataPart("latitude", String.valueOf(myLocation != null ? myLocation.latitude : 0));
        builder.addFormDataPart("longitude", String.valueOf(myLocation != null ? myLocation.longitude : 0));
        builder.addFormDataPart("challenge_id", stationId);
        // The flag arrives from sendChallengeResult as the strings "True" or "False".
        builder.addFormDataPart("challenge_completed", completed);
        builder.addFormDataPart("score_earned", String.valueOf(score));
        if (description != null) {
            builder.addFormDataPart("description", description);
        }
        // Zero penalties are left out of the form, so the server sees them only when they are
        // non-zero.
        if (timepenalty != 0) {
            builder.addFormDataPart("time_penalty", String.valueOf(timepenalty));
        }
        if (scorepenalty != 0) {
            builder.addFormDataPart("score_penalty", String.valueOf(scorepenalty));
        }
        if (uploadedImage != null) {
            // The photo is decoded with 1024 by 1024 passed as limits and recompressed in memory
            // as JPEG at quality 80, so the original file is not uploaded as is.
            Bitmap bitmap = ImageUtil.getScaledBitmap(uploadedImage, 1024, 1024);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, new BufferedOutputStream(outputStream));
            final RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), outputStream.toByteArray());
            builder.addFormDataPart("image", uploadedImage.getName(), body);
        }
        if (uploadedVideo != null) {
            // The video file is sent as its own part, declared as video/mp4, without conversion.
            builder.addFormDataPart("video", uploadedVideo.getName(), RequestBody.create(MediaType.parse("video/mp4"), uploadedVideo));
        }
        return RequestUtil.appendBaseParam(builder).build();
    }

    /**
     * Holds a server timestamp and the moment it was received, so server time can be projected
     * forward without another request.
     */
    final static class GameClock {

        private final long serverTimeStamp;
        private final long elapsedTime;

        GameClock(final long serverTimeStamp) {
            this.serverTimeStamp = serverTimeStamp;
            // elapsedRealtime is monotonic and does not follow changes to the device's wall clock.
            this.elapsedTime = SystemClock.elapsedRealtime();
        }

        long getCurrentServerTimeMillis() {
            // Example: server time 1,000,000 ms received at elapsed 5,000 ms reads as 1,003,000 ms
            // once elapsed reaches 8,000 ms.
            return this.serverTimeStamp + SystemClock.elapsedRealtime() - this.elapsedTime;
        }
    }
}
