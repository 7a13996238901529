/*
 * Wraps the one catalog item that redeeming a code yields. The plist and JSON constructors build
 * that item through the shared catalog manager and pass it to the item constructor, which stores
 * the code in the parent class.
 */
package com.cynovik.sdk.core.model.redeem;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.CatalogManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import org.json.JSONObject;

public class RedeemResultSingleItem extends RedeemResult {

	public final LfyCatalogItem	item;

	public RedeemResultSingleItem(String code, PListDict dict, boolean redeemedByVoucher) {
		// The code is handed to the item as its voucher only when redeemedByVoucher is true;
		// otherwise null is passed.
		this(code, new LfyCatalogItem(dict, (redeemedByVoucher ? code : null), (CatalogManager) LfyMaster.getInstance()
				.getCatalogManager()));
	}

	public RedeemResultSingleItem(String code, JSONObject dict, boolean redeemedByVoucher) {
		this(code, new LfyCatalogItem(dict, (redeemedByVoucher ? code : null), (CatalogManager) LfyMaster.getInstance()
				.getCatalogManager()));
	}

	public RedeemResultSingleItem(String code, LfyCatalogItem item) {
		super(code);
		this.item = item;
	}

}
