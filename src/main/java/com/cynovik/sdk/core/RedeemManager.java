/*
 * Redeems user-entered codes against the store server and turns the answer into catalog items.
 * redeemCode sends the code, checks the status and code type, and for each accepted type fetches
 * full item details through getItemDetail. getItemDetail downloads a zipped item folder, unpacks
 * it under test-guides and builds the item from its guide.json. Single-item results are added to
 * the catalog on the main thread, while voucher results go through addRedeemTours. An unsuccessful
 * status or an unknown code type ends the Single with InvalidInvitationCodeException.
 */
package com.cynovik.sdk.core;

import android.net.Uri;

import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*package*/ class RedeemManager {

    static Single<? extends RedeemResult> redeemCode(final String code) {
        try {
            Integer.parseInt(code);
        } catch (NumberFormatException ignored) {
        }

        // The code is URI-encoded into the query, and the shared transformer turns the response
        // into a JSONObject before the status check. Missing keys make getString throw, which
        // fails the Single.
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/redeem_code?code=" + Uri.encode(code)))
                .compose(new RequestUtil.SingleResponseTransformer<>(RequestUtil.sJSONObjectTransformer))
                .flatMap(result -> {
                    // The status is compared case-insensitively, but code_type must match exactly.
                    if ("SUCCESS".equalsIgnoreCase(result.getString("status_code"))) {
                        String codeType = result.getString("code_type");
                        if ("treasure_hunt".equals(codeType)) {
                            // Treasure-hunt codes fetch the game item with no test code, then
                            // start the game from the code and the redeem response before wrapping
                            // the item.
                            return getItemDetail(result.getString("game_id"), null, result)
                                    .doOnSuccess(item -> item.gameStarted(GameInstance.fromJson(code, result), CatalogManager.getInstance(), true))
                                    .map(item -> new RedeemResultSingleItem(code, item));
                        } else if ("test_tour".equals(codeType)
                                || "indoor_tour".equals(codeType)) {
                            // Test and indoor tours keep the redeemed code as the item's test
                            // code.
                            return getItemDetail(result.getString("id"),
                                    code, result)
                                    .map(item -> new RedeemResultSingleItem(code, item));
                        } else if ("voucher_tours".equals(codeType)) {
                            JSONArray data = result.getJSONArray("data");
                            int len = data.length();
                            // A voucher with no tours is rejected like an unknown code.
                            if (len == 0) {
                                throw new InvalidInvitationCodeException(code);
                            }

                            final List<LfyCatalogItem> vouchers = new ArrayList<>(len);
                            for (int i = 0; i < len; i++) {
                                vouchers.add(new LfyCatalogItem(data.getJSONObject(i), code, CatalogManager.getInstance()));
                            }

                            // Only the first voucher tour gets a full detail download; it replaces
                            // the summary entry at index 0 and carries the voucher code.
                            // addRedeemTours is called while the chain is built, with this same
                            // list object. The Completable it returns runs after the replacement,
                            // and the result is emitted only once that Completable completes.
                            return getItemDetail(vouchers.get(0).getId(), null, result)
                                    .doOnSuccess(tour -> {
                                        tour.setVoucherCode(code);
                                        vouchers.set(0, tour);
                                    })
                                    .toCompletable()
                                    .andThen(CatalogManager.getInstance().addRedeemTours(vouchers))
                                    .toSingleDefault(new RedeemResultVoucher(code, vouchers));
                        }
                    }

                    throw new InvalidInvitationCodeException(code);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(new Consumer<RedeemResult>() {
                    @Override
                    public void accept(RedeemResult result) throws Exception {
                        // Voucher results are skipped here because their tours go through
                        // addRedeemTours.
                        if (result instanceof RedeemResultSingleItem) {
                            CatalogManager.getInstance().addNewItem(((RedeemResultSingleItem) result).item);
                        }
                    }
                });
    }

    /**
     * testCode may be null, and redeemRoot supplies the offline flag and the game info. The item's
     * folder is deleted and refilled on every call, so repeated redeems of the same id overwrite
     * earlier files.
     */
    static Single<LfyCatalogItem> getItemDetail(final String itemId, final String testCode, final JSONObject redeemRoot) {
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/get_item_details_info/?zip=true&id=" + itemId))
                .compose(new RequestUtil.SingleResponseTransformer<>(new Function<ResponseBody, File>() {
                    @Override
                    public File apply(ResponseBody body) throws Exception {
                        File catalogDir = resolveItemDir(itemId);
                        FileUtils.deleteQuietly(catalogDir);
                        com.cynovik.sdk.core.util.FileUtils.unzipArchive(body.byteStream(), catalogDir);
                        return catalogDir;
                    }
                }))
                .map(new Function<File, LfyCatalogItem>() {
                    @Override
                    public LfyCatalogItem apply(File catalog) throws Exception {
                        // guide.json is read with the platform default charset.
                        JSONObject guide = new JSONObject(org.apache.commons.io.FileUtils.readFileToString(new File(catalog, "guide.json"),
                                Charset.defaultCharset()));
                        final LfyCatalogItem item = new LfyCatalogItem(guide, null, CatalogManager.getInstance());
                        item.setTestCode(testCode);
                        // offline is set only when the key exists; otherwise the item keeps its
                        // own default.
                        if (redeemRoot.has("offline")) {
                            item.setOffline(redeemRoot.getBoolean("offline"));
                        }
                        item.initGameInfo(redeemRoot, CatalogManager.getInstance());
                        return item;
                    }
                });
    }

    /**
     * Resolves test-guides/<itemId> and rejects ids whose canonical path leaves that folder. An id
     * of ../x resolves beside test-guides and throws IOException. An empty id resolves to
     * test-guides itself, which lacks the trailing separator and also throws.
     */
    private static File resolveItemDir(String itemId) throws IOException {
        File baseDir = new File(LfyResource.getFilesRootPath(), "test-guides");
        File dir = new File(baseDir, itemId);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!dir.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid item id: " + itemId);
        }
        return dir;
    }
}
