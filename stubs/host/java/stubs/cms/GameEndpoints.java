// Stand-in part: the CMS's treasure-hunt game service (sdk GameManager, DownloadManager for games):
// game instances, invitation codes, teams, players, positions, scores and reports, kept in memory
// and computed from the requests; game downloads packed from the content folder. Instances of the
// redeem table (redeem.json treasure_hunt entries with an instance id) are created from their entry
// the first time they are asked for. A player is the device (device_serial) that joined.
package stubs.cms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import stubs.cms.CmsServer.Reply;
import stubs.cms.CmsServer.Request;

final class GameEndpoints {
    private static final String NOT_STARTED = "NOT_STARTED";
    private static final String ONGOING = "ONGOING";
    private static final String FINISHED = "FINISHED";
    /** How long an invisibility elixir hides a team from the others. */
    private static final long HIDE_MILLIS = 5 * 60 * 1000;

    private final Content mContent;
    private final Map<Integer, Instance> mInstances = new LinkedHashMap<>();
    private final Map<String, Integer> mUsers = new LinkedHashMap<>();
    private final List<String> mFinishedTours = new ArrayList<>();
    private int mNextInstanceId = 4001;
    private int mNextPlayerId = 1;
    private int mNextUserId = 5001;

    GameEndpoints(Content content) {
        mContent = content;
    }

    void register(CmsServer server) {
        server.route("/game/phone/start_game/", this::startGame);
        server.route("/game/phone/accept_invitation/", this::acceptInvitation);
        server.route("/game/phone/join_game2/", this::joinGame);
        server.route("/game/phone/rejoin_game/", this::rejoinGame);
        server.route("/game/phone/get_joined_teams/", this::joinedTeams);
        server.route("/game/phone/start_game_instance/", this::startInstance);
        server.route("/game/phone/update_position/", forTeam(this::updatePosition));
        server.route("/game/phone/get_teams_info/", forTeam(this::teamsInfo));
        server.route("/game/phone/treasure_found/", forTeam(this::treasureFound));
        server.route("/game/phone/team_finished/", forTeam(this::teamFinished));
        server.route("/game/phone/hide_team/", forTeam(this::hideTeam));
        server.route("/game/phone/finish_game/", this::finishGame);
        server.route("/game/phone/challenge_completed/", forTeam(this::challengeCompleted));
        server.route("/game/phone/download_game/", this::downloadGame);
        server.route("/game/apis/login_or_register", this::loginOrRegister);
        server.route("/game/apis/delete_game_user", this::deleteUser);
        server.route("/store/log_tour_finished/", this::tourFinished);
    }

    /**
     * The redeem-table entry of a game code (as /store/redeem_code answers it) with the instance's
     * current state, or null if the code names no game instance.
     */
    synchronized Map<String, Object> redeemEntry(String code) throws IOException {
        Instance instance = byCode(code);
        if (instance == null) {
            return null;
        }
        Map<String, Object> entry = instanceJson(instance);
        entry.remove("status_code");
        entry.put("code", instance.code);
        entry.put("code_type", "treasure_hunt");
        return entry;
    }

    // ---- instances ----

    /** GET start_game/?game_id&welcome_message&device_id&user_id[&store_receipt&store_name]: a new instance's code. */
    private synchronized Reply startGame(Request request) throws IOException {
        String gameId = request.param("game_id");
        Map<String, Object> item = mContent.findItem(gameId);
        if (item == null || !item.containsKey("treasure_hunt")) {
            return Reply.notFound("game " + gameId);
        }
        if (Content.isTrue(item.get("locked"))) {
            return Reply.error(403, "game " + gameId + " is locked");
        }
        if (!Content.isTrue(item.get("is_free")) && isBlank(request.param("store_receipt"))) {
            return Reply.error(403, "game " + gameId + " is not free: receipt required");
        }
        Instance instance = new Instance(mNextInstanceId++, Content.str(item.get("id")));
        instance.code = "HUNT" + instance.id;
        instance.status = NOT_STARTED;
        instance.welcome = nullToEmpty(request.param("welcome_message"));
        instance.organizer = request.param("device_id") != null ? request.param("device_id") : request.param("device_serial");
        mInstances.put(instance.id, instance);
        return Reply.text(200, instance.code);
    }

    /** GET accept_invitation/?json=true&invitation_code: the instance as JSON. */
    private synchronized Reply acceptInvitation(Request request) throws IOException {
        Instance instance = byCode(request.param("invitation_code"));
        if (instance == null) {
            Map<String, Object> invalid = new LinkedHashMap<>();
            invalid.put("status_code", "INVALID_CODE");
            return Reply.json(invalid);
        }
        return Reply.json(instanceJson(instance));
    }

    private Map<String, Object> instanceJson(Instance instance) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("status_code", "SUCCESS");
        json.put("game_id", Long.parseLong(instance.gameId));
        json.put("game_instance_id", (long) instance.id);
        Map<String, Object> item = mContent.findItem(instance.gameId);
        json.put("game_revision", item == null ? 0 : Content.num(item.get("revision"), 0));
        json.put("game_status", instance.status);
        json.put("welcome_message", instance.welcome);
        json.put("is_test", instance.test);
        List<Object> teams = new ArrayList<>();
        for (TeamState team : instance.teams.values()) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("team_id", Long.parseLong(team.id));
            t.put("name", team.name);
            teams.add(t);
        }
        json.put("teams", teams);
        return json;
    }

    /** GET start_game_instance/?game_instance_id: only the organizer's device may start it. */
    private synchronized Reply startInstance(Request request) throws IOException {
        Instance instance = instance(request);
        if (instance == null) {
            return Reply.notFound("game instance " + request.param("game_instance_id"));
        }
        if (!isOrganizer(instance, request)) {
            return Reply.error(403, "only the organizer starts the game");
        }
        if (FINISHED.equals(instance.status)) {
            return Reply.error(409, "game instance has finished");
        }
        if (NOT_STARTED.equals(instance.status)) {
            instance.status = ONGOING;
            instance.startTime = System.currentTimeMillis();
            for (TeamState team : instance.teams.values()) {
                team.startTime = instance.startTime;
            }
        }
        return Reply.text(200, "SUCCESS");
    }

    /** GET finish_game/?team_id&game_instance_id: the organizer ends the game for everyone. */
    private synchronized Reply finishGame(Request request) throws IOException {
        Instance instance = instance(request);
        if (instance == null) {
            return Reply.notFound("game instance " + request.param("game_instance_id"));
        }
        if (!isOrganizer(instance, request)) {
            return Reply.error(403, "only the organizer ends the game");
        }
        finish(instance);
        return Reply.text(200, "OK");
    }

    private static void finish(Instance instance) {
        if (!FINISHED.equals(instance.status)) {
            instance.status = FINISHED;
            instance.finishTime = System.currentTimeMillis();
        }
    }

    // ---- joining ----

    /**
     * GET join_game2/?game_instance_id&nick_name&playing_solo[&user_id][&metadata][&email][&team_id]:
     * a new player joins the chosen team, or a new team named after the nickname. A device that
     * already plays in the instance is told to rejoin.
     */
    private synchronized Reply joinGame(Request request) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("_current_server_time", String.valueOf(System.currentTimeMillis()));
        Instance instance = instance(request);
        String device = request.param("device_serial");
        if (instance == null) {
            reply.put("status_code", "INVALID_GAME");
            return plist(reply);
        }
        Player player = instance.player(device);
        if (player != null) {
            reply.put("status_code", "REJOIN_GAME");
            return plist(reply);
        }
        if (FINISHED.equals(instance.status)) {
            reply.put("status_code", FINISHED);
            return plist(reply);
        }
        String nick = request.param("nick_name");
        if (isBlank(nick)) {
            return Reply.error(400, "nick_name required");
        }
        TeamState team;
        String teamId = request.param("team_id");
        if (!isBlank(teamId)) {
            team = instance.teams.get(teamId);
            if (team == null) {
                reply.put("status_code", "INVALID_TEAM");
                return plist(reply);
            }
        } else {
            team = new TeamState(String.valueOf(instance.nextTeamId++), nick);
            team.solo = "1".equals(request.param("playing_solo"));
            instance.teams.put(team.id, team);
        }
        if (team.startTime == 0 && !NOT_STARTED.equals(instance.status)) {
            team.startTime = System.currentTimeMillis();
        }
        player = new Player(String.valueOf(mNextPlayerId++), device, nick, team.id);
        instance.players.add(player);
        if (instance.organizer == null) {
            // an instance of the redeem table has no organizer until its first player joins
            instance.organizer = device;
        }
        reply.put("status_code", "WAIT_GAME");
        reply.put("team_id", team.id);
        reply.put("player_id", player.id);
        reply.put("team_name", team.name);
        return plist(reply);
    }

    /** GET rejoin_game/?game_instance_id: the team and state of this device's player. */
    private synchronized Reply rejoinGame(Request request) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        Instance instance = instance(request);
        Player player = instance == null ? null : instance.player(request.param("device_serial"));
        if (player == null) {
            reply.put("status_code", instance == null ? "INVALID_GAME" : "NOT_JOINED");
            return plist(reply);
        }
        TeamState team = instance.teams.get(player.teamId);
        reply.put("status_code", NOT_STARTED.equals(instance.status) ? "WAIT_GAME" : "REJOIN_GAME");
        reply.put("id", team.id);
        reply.put("player_id", player.id);
        reply.put("name", team.name);
        reply.put("joined_teams", teams(instance, team.id, true));
        reply.put("team_score", String.valueOf(team.score()));
        reply.put("is_organizer", isOrganizer(instance, request) ? "True" : "False");
        reply.put("game_status", instance.status);
        reply.put("start_time", String.valueOf(team.startTime));
        reply.put("instance_start_time", String.valueOf(instance.startTime));
        reply.put("game_duration", String.valueOf(team.duration));
        reply.put("instance_duration", String.valueOf(instance.duration()));
        return plist(reply);
    }

    /** GET get_joined_teams/?game_instance_id: the lobby's view of the instance. */
    private synchronized Reply joinedTeams(Request request) throws IOException {
        Instance instance = instance(request);
        if (instance == null) {
            return Reply.notFound("game instance " + request.param("game_instance_id"));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status_code", instance.status);
        List<Object> teams = new ArrayList<>();
        for (TeamState team : instance.teams.values()) {
            if (instance.hasPlayers(team)) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("id", team.id);
                t.put("name", team.name);
                teams.add(t);
            }
        }
        reply.put("joined_teams", teams);
        reply.put("is_organizer", isOrganizer(instance, request) ? "True" : "False");
        reply.put("instance_start_time", String.valueOf(instance.startTime));
        reply.put("instance_duration", String.valueOf(instance.duration()));
        return plist(reply);
    }

    // ---- playing ----

    /** GET update_position/?team_id&player_id&game_instance_id&score&latitude&longitude[&last_message]. */
    private Reply updatePosition(Request request, Instance instance, TeamState team) throws IOException {
        team.latitude = Double.parseDouble(required(request, "latitude"));
        team.longitude = Double.parseDouble(required(request, "longitude"));
        team.reported(request.param("score"));
        return teamsInfoReply(instance, team);
    }

    /** GET get_teams_info/?team_id&game_instance_id. */
    private Reply teamsInfo(Request request, Instance instance, TeamState team) throws IOException {
        return teamsInfoReply(instance, team);
    }

    private Reply teamsInfoReply(Instance instance, TeamState myTeam) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status_code", instance.status);
        reply.put("teams_info", teams(instance, myTeam.id, false));
        return plist(reply);
    }

    /**
     * GET treasure_found/?team_id&player_id&game_instance_id&score&score_earned[&_time][&latitude&longitude]
     * (&treasure_id or &station_id)[&description]: the treasure counts once per team.
     */
    private Reply treasureFound(Request request, Instance instance, TeamState team) throws IOException {
        String treasureId = request.param("treasure_id") != null ? request.param("treasure_id") : request.param("station_id");
        int id;
        try {
            id = Integer.parseInt(String.valueOf(treasureId));
        } catch (NumberFormatException e) {
            return Reply.error(400, "bad treasure id: " + treasureId);
        }
        if (team.found.add(id)) {
            team.earned += (int) Content.num(request.param("score_earned"), 0);
        }
        team.reported(request.param("score"));
        if (request.param("latitude") != null && request.param("longitude") != null) {
            team.latitude = Double.parseDouble(request.param("latitude"));
            team.longitude = Double.parseDouble(request.param("longitude"));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status_code", "OK");
        reply.put("score", String.valueOf(team.score()));
        reply.put("found_treasures", String.valueOf(team.found.size()));
        return plist(reply);
    }

    /** GET team_finished/?team_id&game_instance_id&json=true[&_time]: the team's duration is fixed. */
    private Reply teamFinished(Request request, Instance instance, TeamState team) throws IOException {
        if (!team.finished) {
            team.finished = true;
            long at = Content.num(request.param("_time"), System.currentTimeMillis());
            team.duration = team.startTime == 0 ? 0 : (int) Math.max(0, (at - team.startTime) / 1000);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "OK");
        reply.put("game_duration", (long) team.duration);
        return Reply.json(reply);
    }

    /** GET hide_team/?team_id&game_instance_id: the team's position is hidden from the others for a while. */
    private Reply hideTeam(Request request, Instance instance, TeamState team) throws IOException {
        team.hiddenUntil = System.currentTimeMillis() + HIDE_MILLIS;
        return plist("OK");
    }

    /**
     * POST challenge_completed/ (multipart: game_instance_id, team_id, player_id, score, latitude,
     * longitude, challenge_id, challenge_completed, score_earned[, description][, time_penalty]
     * [, score_penalty][, image][, video]): each challenge counts once per team.
     */
    private Reply challengeCompleted(Request request, Instance instance, TeamState team) throws IOException {
        if (!"POST".equals(request.method)) {
            return Reply.error(405, "POST expected");
        }
        String challengeId = required(request, "challenge_id");
        if (!team.challenges.containsKey(challengeId)) {
            boolean correct = "True".equals(request.param("challenge_completed"));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("correct", correct);
            result.put("description", request.param("description"));
            result.put("image_bytes", request.files.containsKey("image") ? request.files.get("image").length : 0);
            result.put("video_bytes", request.files.containsKey("video") ? request.files.get("video").length : 0);
            team.challenges.put(challengeId, result);
            if (correct) {
                team.earned += (int) Content.num(request.param("score_earned"), 0);
            }
            team.timePenalty += (int) Content.num(request.param("time_penalty"), 0);
        }
        team.reported(request.param("score"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status_code", "OK");
        reply.put("score", String.valueOf(team.score()));
        return plist(reply);
    }

    /**
     * GET download_game/?language_code&(game_instance_id&need_receipt | game_id)&user_id&store_name
     * [&receipt][&coupon]: the game's folder for the language, zipped.
     */
    private synchronized Reply downloadGame(Request request) throws IOException {
        String lang = required(request, "language_code");
        Instance instance = instance(request);
        String gameId = instance != null ? instance.gameId : request.param("game_id");
        if (gameId == null) {
            return Reply.notFound("game instance " + request.param("game_instance_id"));
        }
        Map<String, Object> item = mContent.findItem(Content.safeName(gameId, "game_id"));
        File folder = mContent.guideFolder(gameId, lang);
        if (item == null || !folder.isDirectory()) {
            return Reply.notFound("game " + gameId + " in " + lang);
        }
        boolean receiptNeeded = instance == null || !"false".equals(request.param("need_receipt"));
        if (!Content.isTrue(item.get("is_free")) && receiptNeeded
                && (isBlank(request.param("receipt")) || "free_store".equals(request.param("store_name")))) {
            return Reply.error(403, "game " + gameId + " is not free: receipt required");
        }
        return Reply.zip(Content.pack(folder, null));
    }

    // ---- accounts ----

    /** POST login_or_register, JSON {email, name, device_id, app}: one user per email (else per device). */
    private synchronized Reply loginOrRegister(Request request) {
        Map<String, Object> body = Json.parseObject(new String(request.body, StandardCharsets.UTF_8));
        String email = Content.str(body.get("email"));
        String name = Content.str(body.get("name"));
        Map<String, Object> reply = new LinkedHashMap<>();
        if (isBlank(name)) {
            reply.put("user_id", 0L);
            reply.put("status", 400L);
            return Reply.json(reply);
        }
        String key = isBlank(email) ? "device:" + body.get("device_id") : "email:" + email.trim().toLowerCase();
        Integer userId = mUsers.get(key);
        if (userId == null) {
            userId = mNextUserId++;
            mUsers.put(key, userId);
        }
        reply.put("user_id", (long) userId);
        reply.put("status", "SUCCESS");
        return Reply.json(reply);
    }

    /** POST delete_game_user (multipart user_id, app). */
    private synchronized Reply deleteUser(Request request) {
        String userId = request.param("user_id");
        boolean removed = userId != null && mUsers.values().removeIf(id -> userId.equals(String.valueOf(id)));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", removed ? "SUCCESS" : "NOT_FOUND");
        return Reply.json(reply);
    }

    /** POST /store/log_tour_finished/ (multipart user_id, app, tour_id). */
    private synchronized Reply tourFinished(Request request) throws IOException {
        String tourId = request.param("tour_id");
        if (mContent.findItem(tourId) == null) {
            return Reply.notFound("tour " + tourId);
        }
        mFinishedTours.add(request.param("user_id") + ":" + tourId);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "OK");
        reply.put("finished", (long) mFinishedTours.size());
        return Reply.json(reply);
    }

    // ---- state helpers ----

    private Instance instance(Request request) throws IOException {
        String id = request.param("game_instance_id");
        if (isBlank(id)) {
            return null;
        }
        int instanceId;
        try {
            instanceId = Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        Instance instance = mInstances.get(instanceId);
        if (instance == null) {
            instance = fromRedeemTable(entry -> Content.num(entry.get("game_instance_id"), 0) == instanceId);
        }
        return instance;
    }

    private Instance byCode(String code) throws IOException {
        if (isBlank(code)) {
            return null;
        }
        for (Instance instance : mInstances.values()) {
            if (instance.code.equalsIgnoreCase(code.trim())) {
                return instance;
            }
        }
        return fromRedeemTable(entry -> code.trim().equalsIgnoreCase(Content.str(entry.get("code"))));
    }

    private interface EntryTest {
        boolean matches(Map<String, Object> entry);
    }

    /** Creates the instance of the first treasure_hunt entry of redeem.json that matches. */
    @SuppressWarnings("unchecked")
    private Instance fromRedeemTable(EntryTest test) throws IOException {
        Object codes = mContent.readJson("redeem.json").get("codes");
        if (!(codes instanceof List)) {
            return null;
        }
        for (Object o : (List<Object>) codes) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> entry = (Map<String, Object>) o;
            int id = (int) Content.num(entry.get("game_instance_id"), 0);
            if (!"treasure_hunt".equals(entry.get("code_type")) || id == 0 || !test.matches(entry)
                    || mInstances.containsKey(id) || mContent.findItem(Content.str(entry.get("game_id"))) == null) {
                continue;
            }
            Instance instance = new Instance(id, Content.str(entry.get("game_id")));
            instance.code = Content.str(entry.get("code"));
            instance.status = entry.get("game_status") == null ? NOT_STARTED : Content.str(entry.get("game_status"));
            instance.welcome = nullToEmpty(Content.str(entry.get("welcome_message")));
            instance.test = Content.isTrue(entry.get("is_test"));
            if (!NOT_STARTED.equals(instance.status)) {
                instance.startTime = System.currentTimeMillis();
            }
            if (entry.get("teams") instanceof List) {
                for (Object t : (List<Object>) entry.get("teams")) {
                    Map<String, Object> teamEntry = (Map<String, Object>) t;
                    TeamState team = new TeamState(Content.str(teamEntry.get("team_id")), Content.str(teamEntry.get("name")));
                    team.startTime = instance.startTime;
                    instance.teams.put(team.id, team);
                    instance.nextTeamId = Math.max(instance.nextTeamId, Integer.parseInt(team.id) + 1);
                }
            }
            mInstances.put(id, instance);
            return instance;
        }
        return null;
    }

    /** A handler of the team that a request names by game_instance_id and team_id. */
    private interface TeamEndpoint {
        Reply handle(Request request, Instance instance, TeamState team) throws IOException;
    }

    /** Finds the request's team for the handler; an unknown instance or team is not found. */
    private CmsServer.Endpoint forTeam(TeamEndpoint endpoint) {
        return request -> {
            synchronized (this) {
                Instance instance = instance(request);
                TeamState team = team(instance, request);
                if (team == null) {
                    return Reply.notFound("team " + request.param("team_id"));
                }
                return endpoint.handle(request, instance, team);
            }
        };
    }

    private static TeamState team(Instance instance, Request request) {
        return instance == null ? null : instance.teams.get(String.valueOf(request.param("team_id")));
    }

    private static boolean isOrganizer(Instance instance, Request request) {
        return instance.organizer != null && instance.organizer.equals(request.param("device_serial"));
    }

    /** The teams as the app's Team reads them; positions of hidden teams only for themselves. */
    private static List<Object> teams(Instance instance, String myTeamId, boolean joinedOnly) {
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (TeamState team : instance.teams.values()) {
            if (joinedOnly && !instance.hasPlayers(team)) {
                continue;
            }
            boolean mine = team.id.equals(myTeamId);
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", team.id);
            t.put("name", team.name);
            t.put("score", String.valueOf(team.score()));
            t.put("score_adjustment", "0");
            if (team.latitude != null && (mine || team.hiddenUntil < now)) {
                t.put("latitude", String.valueOf(team.latitude));
                t.put("longitude", String.valueOf(team.longitude));
            }
            t.put("has_finished", team.finished ? "True" : "False");
            t.put("playing_solo", team.solo);
            if (mine) {
                t.put("game_duration", String.valueOf(team.duration));
                t.put("time_penalty", String.valueOf(team.timePenalty));
                t.put("start_time", String.valueOf(team.startTime));
                List<Object> found = new ArrayList<>();
                for (Integer id : team.found) {
                    Map<String, Object> f = new LinkedHashMap<>();
                    f.put("id", id);
                    found.add(f);
                }
                t.put("found_treasures", found);
            }
            list.add(t);
        }
        return list;
    }

    private static String required(Request request, String name) {
        String value = request.param(name);
        if (value == null) {
            throw new IllegalArgumentException(name + " required");
        }
        return value;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---- plist output ----

    private static Reply plist(Object root) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
        writePlist(sb, root);
        sb.append("\n</plist>\n");
        return new Reply(200, "application/x-plist; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writePlist(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append("<dict>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append("<key>").append(escape(String.valueOf(e.getKey()))).append("</key>");
                writePlist(sb, e.getValue());
            }
            sb.append("</dict>");
        } else if (value instanceof List) {
            sb.append("<array>");
            for (Object o : (List<?>) value) {
                writePlist(sb, o);
            }
            sb.append("</array>");
        } else if (value instanceof Boolean) {
            sb.append((Boolean) value ? "<true/>" : "<false/>");
        } else if (value instanceof Integer || value instanceof Long) {
            sb.append("<integer>").append(value).append("</integer>");
        } else {
            sb.append("<string>").append(escape(String.valueOf(value))).append("</string>");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- state ----

    private static final class Instance {
        final int id;
        final String gameId;
        String code;
        String status;
        String welcome = "";
        boolean test;
        String organizer;
        long startTime;
        long finishTime;
        int nextTeamId = 1;
        final Map<String, TeamState> teams = new LinkedHashMap<>();
        final List<Player> players = new ArrayList<>();

        Instance(int id, String gameId) {
            this.id = id;
            this.gameId = gameId;
        }

        Player player(String device) {
            for (Player p : players) {
                if (p.device != null && p.device.equals(device)) {
                    return p;
                }
            }
            return null;
        }

        boolean hasPlayers(TeamState team) {
            for (Player p : players) {
                if (p.teamId.equals(team.id)) {
                    return true;
                }
            }
            return false;
        }

        /** Seconds from the start to the finish (or to now while it runs); 0 before the start. */
        int duration() {
            if (startTime == 0) {
                return 0;
            }
            return (int) (((finishTime != 0 ? finishTime : System.currentTimeMillis()) - startTime) / 1000);
        }
    }

    private static final class TeamState {
        final String id;
        final String name;
        boolean solo;
        long startTime;
        int duration;
        int timePenalty;
        boolean finished;
        long hiddenUntil;
        Double latitude;
        Double longitude;
        /** Sum of the scores the server counted from the team's reports. */
        int earned;
        /** Highest team score the team reported itself (its reports can arrive late). */
        int reported;
        final TreeSet<Integer> found = new TreeSet<>();
        final Map<String, Map<String, Object>> challenges = new LinkedHashMap<>();

        TeamState(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void reported(String score) {
            reported = Math.max(reported, (int) Content.num(score, 0));
        }

        int score() {
            return Math.max(earned, reported);
        }
    }

    private static final class Player {
        final String id;
        final String device;
        final String nick;
        final String teamId;

        Player(String id, String device, String nick, String teamId) {
            this.id = id;
            this.device = device;
            this.nick = nick;
            this.teamId = teamId;
        }
    }
}
