// Stand-in part: the CMS's human-guide position service (sdk GameManager.sendHumanGuidePosition /
// observeHumanGuidePosition): guides' last positions per app and category kept in memory, listed
// over HTTP and pushed to the category's web-socket listeners on every change.
package stubs.cms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.cms.CmsServer.Reply;
import stubs.cms.CmsServer.Request;

/**
 * GET /apis/human_guide_position/&lt;app&gt;/&lt;cat&gt; lists the category's guides;
 * .../&lt;cat&gt;/&lt;user&gt;/update_position?latitude&amp;longitude[&amp;user_name&amp;user_subtitle] and
 * .../&lt;user&gt;/stop_update_position change one. /ws/human_guide/&lt;app&gt;/&lt;cat&gt; is the
 * category's web socket: the HTTP server cannot upgrade a connection, so it redirects the
 * handshake to {@link HumanGuideSocket}, which pushes {"event":"update_position","data":[...]}.
 */
final class HumanGuideEndpoints {
    /** guides by "app/category", then by user id */
    private final Map<String, Map<Integer, Map<String, Object>>> mGuides = new LinkedHashMap<>();
    private final HumanGuideSocket mSocket = HumanGuideSocket.start();

    void register(CmsServer server) {
        server.route("/apis/human_guide_position/", this::positions);
        server.route("/ws/human_guide/", request -> Reply.redirect(mSocket.baseUrl() + request.path));
    }

    void stop() {
        mSocket.stop();
    }

    private synchronized Reply positions(Request request) {
        String[] s = request.segments();
        if (s.length == 2) {
            return Reply.json(list(s[0], parseInt(s[1], "category id")));
        }
        if (s.length != 4 || !("update_position".equals(s[3]) || "stop_update_position".equals(s[3]))) {
            return Reply.notFound(request.path);
        }
        int category = parseInt(s[1], "category id");
        int user = parseInt(s[2], "user id");
        Map<Integer, Map<String, Object>> guides = mGuides.computeIfAbsent(s[0] + "/" + category, k -> new LinkedHashMap<>());
        Map<String, Object> guide = guides.get(user);
        if ("update_position".equals(s[3])) {
            double latitude = parseDouble(request.param("latitude"), "latitude");
            double longitude = parseDouble(request.param("longitude"), "longitude");
            if (guide == null) {
                guide = new LinkedHashMap<>();
                guide.put("user_id", (long) user);
                guide.put("user_name", "");
                guide.put("user_subtitle", "");
                guide.put("category_id", (long) category);
                guides.put(user, guide);
            }
            if (request.param("user_name") != null) {
                guide.put("user_name", request.param("user_name"));
            }
            if (request.param("user_subtitle") != null) {
                guide.put("user_subtitle", request.param("user_subtitle"));
            }
            guide.put("latitude", latitude);
            guide.put("longitude", longitude);
            guide.put("is_sharing", true);
        } else if (guide != null) {
            guide.put("is_sharing", false);
        } else {
            return Reply.notFound("guide " + user);
        }
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("event", "update_position");
        push.put("data", list(s[0], category));
        mSocket.broadcast(s[0] + "/" + category, Json.write(push));

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "SUCCESS");
        answer.put("user_id", (long) user);
        return Reply.json(answer);
    }

    private List<Object> list(String app, int category) {
        Map<Integer, Map<String, Object>> guides = mGuides.get(app + "/" + category);
        return guides == null ? new ArrayList<>() : new ArrayList<>(guides.values());
    }

    private static int parseInt(String value, String what) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + what + ": " + value);
        }
    }

    private static double parseDouble(String value, String what) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("bad " + what + ": " + value);
        }
    }
}
