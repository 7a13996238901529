// Stand-in part: the CMS's catalogue, store and downloader endpoints (CatalogManager,
// DownloadManager, RedeemManager, PaymentManager, LfyCatalogItem/Sponsor image URLs).
package stubs.cms;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import stubs.cms.CmsServer.Reply;
import stubs.cms.CmsServer.Request;

final class StoreEndpoints {
    private static final String FREE_STORE = "free_store";

    private final Content mContent;
    /** Receipts accepted by get_product, per user id then product id (products_available's transaction). */
    private final Map<String, Map<String, String>> mReceipts = new ConcurrentHashMap<>();
    /** Voucher codes redeemed, per device serial (get_user_tours). */
    private final Map<String, List<String>> mVouchers = new ConcurrentHashMap<>();

    /** Live entries of game invitation codes (GameEndpoints.redeemEntry); null when not a game code. */
    private final CodeLookup mGameCodes;

    interface CodeLookup {
        Map<String, Object> entry(String code) throws IOException;
    }

    StoreEndpoints(Content content, CodeLookup gameCodes) {
        mContent = content;
        mGameCodes = gameCodes;
    }

    void register(CmsServer server) {
        server.route("/downloader/get_catalog_revision/", this::catalogRevision);
        server.route("/store/get_catalog_for_app/", this::catalogZip);
        server.route("/downloader/get_product/", this::product);
        server.route("/downloader/download_audio/", this::audio);
        server.route("/downloader/products_available/", this::productsAvailable);
        server.route("/store/get_tour_image/", this::tourImage);
        server.route("/store/resource/stream/", this::resource);
        server.route("/store/redeem_code", this::redeemCode);
        server.route("/store/get_item_details_info/", this::itemDetails);
        server.route("/store/get_user_tours", this::userTours);
    }

    /** GET /downloader/get_catalog_revision/?app=: the catalogue's revision. */
    private Reply catalogRevision(Request request) throws IOException {
        return Reply.number(Content.catalogRevision(mContent.catalog()));
    }

    /** GET /store/get_catalog_for_app/?...&fm=zip: catalog/ zipped, items given checksums and sizes. */
    private Reply catalogZip(Request request) throws IOException {
        Map<String, Object> catalog = mContent.catalog();
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : Content.items(catalog)) {
            items.add(mContent.withDownloadInfo(item));
        }
        catalog.put("data", items);
        Map<String, byte[]> replace = Collections.singletonMap("catalog.json",
                Json.write(catalog).getBytes(StandardCharsets.UTF_8));
        return Reply.zip(Content.pack(mContent.file("catalog"), replace));
    }

    /**
     * POST /downloader/get_product/ with a form body (catalog_name, catalog_revision, locale,
     * tour_id, test_code, voucher_code, user_id, store_name, receipt, coupon): the guide's folder
     * for the locale, zipped. A paid item needs a test code, a voucher, a coupon or a receipt.
     */
    private Reply product(Request request) throws IOException {
        if (!"POST".equals(request.method)) {
            return Reply.error(405, "POST expected");
        }
        String tourId = request.param("tour_id");
        String locale = request.param("locale");
        if (tourId == null || locale == null) {
            return Reply.error(400, "tour_id and locale required");
        }
        Map<String, Object> item = mContent.findItem(Content.safeName(tourId, "tour_id"));
        File folder = mContent.guideFolder(tourId, locale);
        if (item == null || !folder.isDirectory()) {
            return Reply.notFound("guide " + tourId + " in " + locale);
        }
        if (!Content.isTrue(item.get("is_free")) && !mayDownload(item, request)) {
            return Reply.error(403, "guide " + tourId + " is not free: receipt, voucher or test code required");
        }
        return Reply.zip(Content.pack(folder, null));
    }

    private boolean mayDownload(Map<String, Object> item, Request request) throws IOException {
        String id = Content.str(item.get("id"));
        String testCode = request.param("test_code");
        if (notBlank(testCode)) {
            if (testCode.equals(item.get("test_code"))) {
                return true;
            }
            Map<String, Object> entry = codeEntry(testCode);
            if (entry != null && id.equals(Content.str(entry.get("id")))
                    && ("test_tour".equals(entry.get("code_type")) || "indoor_tour".equals(entry.get("code_type")))) {
                return true;
            }
        }
        String voucher = request.param("voucher_code");
        if (notBlank(voucher) && voucherTours(codeEntry(voucher)).contains(id)) {
            return true;
        }
        String coupon = request.param("coupon");
        if (notBlank(coupon) && listOf(mContent.readJson("redeem.json").get("coupons")).contains(coupon)) {
            return true;
        }
        String store = request.param("store_name");
        String receipt = request.param("receipt");
        // DownloadManager sends a voucher code as the receipt too; that is no store receipt
        if (notBlank(receipt) && notBlank(store) && !FREE_STORE.equals(store) && !receipt.equals(voucher)) {
            String user = String.valueOf(request.param("user_id"));
            mReceipts.computeIfAbsent(user, k -> new ConcurrentHashMap<>())
                    .put(String.valueOf(item.get("product_id")), receipt);
            return true;
        }
        return false;
    }

    /** GET /downloader/download_audio/?id=&language_code=: the item's intro audio (locale audio_url). */
    private Reply audio(Request request) throws IOException {
        String id = request.param("id");
        Map<String, Object> item = mContent.findItem(id);
        Map<String, Object> locale = item == null ? null : Content.locale(item, request.param("language_code"));
        String audio = locale == null ? null : Content.str(locale.get("audio_url"));
        if (!notBlank(audio)) {
            return Reply.notFound("audio of " + id);
        }
        File file = mContent.file("guides/" + Content.safeName(id, "id") + "/" + Content.safeName(audio, "audio_url"));
        if (!file.isFile()) {
            return Reply.notFound(audio);
        }
        return Reply.file(Files.readAllBytes(file.toPath()), file.getName());
    }

    /**
     * GET /downloader/products_available/?google_id=&catalog_name=&store_name=: every catalogue item
     * as a product, price "0" when free, transaction the receipt this user downloaded it with.
     */
    private Reply productsAvailable(Request request) throws IOException {
        Map<String, String> receipts = mReceipts.getOrDefault(String.valueOf(request.param("google_id")),
                Collections.emptyMap());
        List<Object> products = new ArrayList<>();
        for (Map<String, Object> item : Content.items(mContent.catalog())) {
            String productId = Content.str(item.get("product_id"));
            boolean free = Content.isTrue(item.get("is_free"));
            Map<String, Object> product = new LinkedHashMap<>();
            product.put("product_id", productId);
            product.put("price", free || item.get("price") == null ? "0" : Content.str(item.get("price")));
            product.put("currency", item.get("currency") == null ? "" : Content.str(item.get("currency")));
            product.put("transaction", receipts.getOrDefault(productId, ""));
            products.add(product);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("products", products);
        return Reply.json(reply);
    }

    /** GET /store/get_tour_image/&lt;appId&gt;/&lt;id&gt;/?revision=[&max_width][&max_height]. */
    private Reply tourImage(Request request) throws IOException {
        String[] seg = request.segments();
        if (seg.length < 2) {
            return Reply.notFound(request.path);
        }
        File file = mContent.file("guides/" + Content.safeName(seg[1], "id") + "/image.png");
        if (!file.isFile()) {
            return Reply.notFound(request.path);
        }
        byte[] png = Files.readAllBytes(file.toPath());
        return Reply.file(scaled(png, (int) Content.num(request.param("max_width"), 0),
                (int) Content.num(request.param("max_height"), 0)), file.getName());
    }

    /** Shrinks a PNG to fit the bounds (0 = no bound), keeping its aspect; never enlarges. */
    private static byte[] scaled(byte[] png, int maxWidth, int maxHeight) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            return png;
        }
        double scale = 1;
        if (maxWidth > 0 && image.getWidth() > maxWidth) {
            scale = Math.min(scale, (double) maxWidth / image.getWidth());
        }
        if (maxHeight > 0 && image.getHeight() > maxHeight) {
            scale = Math.min(scale, (double) maxHeight / image.getHeight());
        }
        if (scale == 1) {
            return png;
        }
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    /** GET /store/resource/stream/&lt;appId&gt;/&lt;kind&gt;/&lt;id&gt;/ (kind "sponsor"): resources/&lt;kind&gt;/&lt;id&gt;.png. */
    private Reply resource(Request request) throws IOException {
        String[] seg = request.segments();
        if (seg.length < 3) {
            return Reply.notFound(request.path);
        }
        File file = mContent.file("resources/" + Content.safeName(seg[1], "kind") + "/"
                + Content.safeName(seg[2], "id") + ".png");
        if (!file.isFile()) {
            return Reply.notFound(request.path);
        }
        return Reply.file(Files.readAllBytes(file.toPath()), file.getName());
    }

    /**
     * GET /store/redeem_code?code=: the code's entry in redeem.json, answered as the SDK reads it.
     * An unknown code, or one whose guide is not in the content, gets status_code INVALID_CODE
     * (RedeemManager turns that into InvalidInvitationCodeException).
     */
    private Reply redeemCode(Request request) throws IOException {
        String code = request.param("code");
        if (code == null) {
            return Reply.error(400, "code required");
        }
        Map<String, Object> entry = codeEntry(code);
        Map<String, Object> reply = entry == null ? null : redeemReply(entry);
        if (reply == null) {
            Map<String, Object> invalid = new LinkedHashMap<>();
            invalid.put("status_code", "INVALID_CODE");
            invalid.put("message", (entry == null ? "unknown code: " : "no guide in the content for code: ") + code);
            return Reply.json(invalid);
        }
        if ("voucher_tours".equals(entry.get("code_type"))) {
            String serial = String.valueOf(request.param("device_serial"));
            List<String> codes = mVouchers.computeIfAbsent(serial, k -> Collections.synchronizedList(new ArrayList<>()));
            if (!codes.contains(Content.str(entry.get("code")))) {
                codes.add(Content.str(entry.get("code")));
            }
        }
        return Reply.json(reply);
    }

    /** The reply for a table entry (its fields, less the table's own), or null if its guide is missing. */
    private Map<String, Object> redeemReply(Map<String, Object> entry) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status_code", "SUCCESS");
        reply.putAll(entry);
        reply.remove("code");
        reply.remove("tours");
        String type = String.valueOf(entry.get("code_type"));
        switch (type) {
            case "test_tour":
            case "indoor_tour":
                return mContent.findItem(Content.str(entry.get("id"))) != null ? reply : null;
            case "treasure_hunt": {
                Map<String, Object> game = mContent.findItem(Content.str(entry.get("game_id")));
                if (game == null) {
                    return null;
                }
                reply.putIfAbsent("game_revision", Content.num(game.get("revision"), 0));
                return reply;
            }
            case "voucher_tours": {
                List<Object> data = new ArrayList<>();
                for (String id : voucherTours(entry)) {
                    Map<String, Object> item = mContent.findItem(id);
                    if (item != null) {
                        data.add(item);
                    }
                }
                if (data.isEmpty()) {
                    return null;
                }
                reply.put("data", data);
                return reply;
            }
            default:
                return null;
        }
    }

    /** The redeem.json entry for a code (case ignored), or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> codeEntry(String code) throws IOException {
        Map<String, Object> game = mGameCodes.entry(code);
        if (game != null) {
            return game;
        }
        for (Object o : listOf(mContent.readJson("redeem.json").get("codes"))) {
            if (o instanceof Map && code.equalsIgnoreCase(Content.str(((Map<String, Object>) o).get("code")))) {
                return (Map<String, Object>) o;
            }
        }
        return null;
    }

    private static List<String> voucherTours(Map<String, Object> entry) {
        List<String> ids = new ArrayList<>();
        if (entry != null && "voucher_tours".equals(entry.get("code_type"))) {
            for (Object id : listOf(entry.get("tours"))) {
                ids.add(Content.str(id));
            }
        }
        return ids;
    }

    /** GET /store/get_item_details_info/?zip=true&id=: a zip of guide.json (+ the detail page). */
    private Reply itemDetails(Request request) throws IOException {
        String id = request.param("id");
        Map<String, Object> item = mContent.findItem(id);
        if (item == null) {
            return Reply.notFound("item " + id);
        }
        if (!"true".equalsIgnoreCase(request.param("zip"))) {
            return Reply.json(item);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("guide.json", Json.write(item).getBytes(StandardCharsets.UTF_8));
        File page = mContent.file("catalog/tours/" + Content.safeName(id, "id") + "/index.html");
        if (page.isFile()) {
            files.put("index.html", Files.readAllBytes(page.toPath()));
        }
        return Reply.zip(Content.pack(null, files));
    }

    /** GET /store/get_user_tours?user_id=: the tours of the vouchers this user redeemed. */
    private Reply userTours(Request request) throws IOException {
        List<Object> data = new ArrayList<>();
        List<String> codes = mVouchers.getOrDefault(String.valueOf(request.param("user_id")), Collections.emptyList());
        synchronized (codes) {
            for (String code : codes) {
                for (String id : voucherTours(codeEntry(code))) {
                    Map<String, Object> item = mContent.findItem(id);
                    if (item != null) {
                        item.put("voucher_code", code);
                        data.add(item);
                    }
                }
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", data);
        return Reply.json(reply);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
