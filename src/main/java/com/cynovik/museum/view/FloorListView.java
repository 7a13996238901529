/*
 * Shows the current IndoorFloor as a list with one row per region, as an implementation of
 * FloorPlanFrag.FloorPlanView. setFloor passes the floor to the adapter. setActiveRegion
 * highlights a row and scrolls to it. A tapped row's position goes to the RegionClickListener as
 * the region index. onResume, onPause, setCurrentPosition and setWayFinding do nothing in this
 * view.
 */
package com.cynovik.museum.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class FloorListView extends ListView implements FloorPlanFrag.FloorPlanView, AdapterView.OnItemClickListener {

    static final class ViewHolder {
        SimpleDraweeView image;
        TextView title;
        TextView subtitle;
    }

    /**
     * A row position is the index into the floor's getRegions() array, and mSelected holds the
     * highlighted index, where -1 means no row is highlighted.
     */
    static final class FloorListAdapter extends BaseAdapter {

        private IndoorFloor mFloor;
        private int mSelected = -1;

        void setFloor(IndoorFloor floor) {
            // The floors are compared by reference, so passing the same floor again keeps the
            // highlighted row and skips the refresh.
            if (mFloor != floor) {     //switch floor
                mFloor = floor;
                mSelected = -1;
                notifyDataSetChanged();
            }
        }

        void setSelected(int area) {
            this.mSelected = area;
        }

        @Override
        public int getCount() {
            // A null floor gives an empty list, so getItem and getView, which use mFloor without a
            // null check, are not reached for it.
            return mFloor != null ? mFloor.getRegions().length : 0;
        }

        @Override
        public IndoorRegion getItem(int position) {
            return mFloor.getRegions()[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is the region's own long id, not its position.
            return getItem(position).getIdLong();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Set-up runs only for newly inflated rows, and recycled rows get their holder back
            // from the tag.
            if (convertView == null) {
                float density = parent.getResources().getDisplayMetrics().density;
                convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guide_list_item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.image = convertView.findViewById(R.id.guide_image);
                vh.image.setAspectRatio(1F);
                // The 12 dp corner radius is turned into pixels, for example 36 px at density 3.
                vh.image.getHierarchy().setRoundingParams(RoundingParams
                    .fromCornersRadius(12 * density));
                vh.title = convertView.findViewById(R.id.guide_title);
                vh.subtitle = convertView.findViewById(R.id.guide_subtitle);
                convertView.findViewById(R.id.guide_distance).setVisibility(View.GONE);
                convertView.findViewById(R.id.guide_tag).setVisibility(View.GONE);
                convertView.setTag(vh);
                int padding = (int) (10 * density);
                convertView.setPadding(padding, padding, 0, padding);
                // The layout params exist here because inflating with a parent and attachToRoot
                // false creates them from that parent, and each row gets a fixed height of 120 dp.
                convertView.getLayoutParams().height = (int) (120 * density);
            }
            ViewHolder vh = (ViewHolder) convertView.getTag();

            IndoorRegion region = mFloor.getRegions()[position];
            // The completed image is used only when the region is completed and has that file, and
            // any other case shows the inactive image.
            if (region.isCompleted() && region.getCompletedImageFile() != null) {
                vh.image.setImageURI(Uri.fromFile(region.getCompletedImageFile()));
            } else {
                vh.image.setImageURI(Uri.fromFile(region.getInactiveImageFile()));
            }

            vh.title.setText(region.getTitle());
            if (StringUtils.isBlank(region.getSubtitle())) {
                // Visibility is set in both branches because a recycled row may still carry the
                // state from its last region.
                vh.subtitle.setVisibility(GONE);
            } else {
                vh.subtitle.setVisibility(VISIBLE);
                vh.subtitle.setText(region.getSubtitle());
            }
            // The background is set on every bind for the same reason: grey for the selected row
            // and white for all others.
            convertView.setBackgroundColor(mSelected == position ? 0xFFD9D9D9 : 0xFFFFFFFF);
            return convertView;
        }
    }

    private FloorListAdapter mAdapter = new FloorListAdapter();
    private FloorPlanFrag.RegionClickListener mRegionClickListener;

    public FloorListView(Context context) {
        super(context);

        setDivider(new ColorDrawable(0xFFC8C7CC));
        setDividerHeight(1);
        setAdapter(mAdapter);
        setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }

    @Override
    public void setRegionClickListener(FloorPlanFrag.RegionClickListener listener) {
        mRegionClickListener = listener;
    }

    @Override
    public void setFloor(IndoorFloor floor) {
        setSelection(-1);
        mAdapter.setFloor(floor);
    }

    @Override
    public void setActiveRegion(int activeRegion) {
        // setSelected does not notify the list itself, so the refresh here redraws the highlight.
        mAdapter.setSelected(activeRegion);
        mAdapter.notifyDataSetChanged();
        // An index outside the list, such as -1, only changes the highlight and does not scroll.
        if (activeRegion >= 0 && activeRegion < mAdapter.getCount()) {
            // A measured height of zero means the list has no layout yet, so it scrolls without a
            // top offset.
            if (getMeasuredHeight() == 0) {
                smoothScrollToPosition(activeRegion);
            } else {
                // The row is placed (height - 100 dp) / 2 from the top, so a height of 1000 px at
                // density 2 gives (1000 - 200) / 2 = 400 px.
                int size = (int) ((getMeasuredHeight() - 100F * getResources().getDisplayMetrics().density) / 2F);
                smoothScrollToPositionFromTop(activeRegion, size);
            }
        }
    }

    @Override
    public void setCurrentPosition(double x, double y) {

    }

    @Override
    public void setWayFinding(Collection<WayNode> wayNodes) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mRegionClickListener != null) {
            // The position is passed on unchanged, which matches the region index the adapter
            // uses.
            mRegionClickListener.onRegionClicked(position);
        }
    }
}
