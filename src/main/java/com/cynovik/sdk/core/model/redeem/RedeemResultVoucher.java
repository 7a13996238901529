/*
 * Holds the list of catalog items that a redeemed voucher code yields, keeping the code in the
 * parent class.
 */
package com.cynovik.sdk.core.model.redeem;

import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.List;

public class RedeemResultVoucher extends RedeemResult {

	public final List<LfyCatalogItem> tours;

	public RedeemResultVoucher(String code, List<LfyCatalogItem> items) {
		super(code);
		this.tours = items;
	}

}
