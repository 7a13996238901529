/*
 * A hint location tied to the waypoint that created it, parsed like any mapped location and drawn
 * with the hint pin type; its completed flag is set together with the parent's.
 */
package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.LfyResource;

public class WayHints extends MappedLocation {

	private static final long serialVersionUID = -7043784024053918216L;

	private WayPoint mParentPoint = null;

	public WayHints(String guideId, String languageCode, PListDict map, WayPoint wayPoint) {
		super(guideId, languageCode, map);
		mParentPoint = wayPoint;
	}

	public WayPoint getParent() {
		return this.mParentPoint;
	}

	@Override
	public LfyResource.PinType getPinType() {
		return LfyResource.PinType.HINT;
	}
}
