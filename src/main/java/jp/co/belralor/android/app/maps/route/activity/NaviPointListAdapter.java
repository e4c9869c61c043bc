/*
 * Renders one list row per navigation point. Each row shows the distance, the name with its
 * direction text, a start/goal/via marker, a turn or highway icon, and a gray background on the
 * selected row. imageResourceId maps a point's direction code and highway facility name to a
 * drawable; the footer line also uses it for normal points. setSelectedIndex redraws the list so
 * the highlight follows the selection made in CrossInfoManager.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.route.DriveRouteResult;

public class NaviPointListAdapter extends ArrayAdapter<DriveRouteResult.NaviPoint> {

    private List<DriveRouteResult.NaviPoint> naviPoints;
    private LayoutInflater inflater;
    /**
     * Row painted gray; an index with no matching row leaves every row black.
     */
    private int selectedIndex;

    public NaviPointListAdapter(Context context, List<DriveRouteResult.NaviPoint> naviPoints, int selectedIndex) {
        super(context, R.layout.route_activity_list_item, naviPoints);
        this.naviPoints = naviPoints;
        inflater = LayoutInflater.from(context);
        this.selectedIndex = selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; every view below is set on each call, so values from a reused row are
        // overwritten.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.route_activity_list_item, null);
        }

        DriveRouteResult.NaviPoint point = naviPoints.get(position);

        TextView dist = (TextView) convertView.findViewById(R.id.route_list_dist);
        TextView name = (TextView) convertView.findViewById(R.id.route_list_cross_text);
        ImageView icon = (ImageView) convertView.findViewById(R.id.route_list_icon);
        ImageView icon1 = (ImageView) convertView.findViewById(R.id.route_list_icon1);


        dist.setText(point.getDistance() + "m");
        // Unnamed points fall back to "交差点"; a direction text is appended in brackets, as in "name
        // [text]".
        String pointName = point.getPointName() != null ? point.getPointName() : "交差点";
        if (point.directionText() != null) {
            pointName += " [" + point.directionText() + "]";
        }
        name.setText(pointName);

        // The first row hides its distance and the last row hides its arrow.
        convertView.findViewById(R.id.route_list_dist).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        convertView.findViewById(R.id.route_list_arrow).setVisibility(position == naviPoints.size() - 1 ? View.INVISIBLE : View.VISIBLE);

        // The checks run in this order, so the first and last rows show start and goal even when
        // they carry a via number.
        if (position == 0) {
            icon1.setImageResource(R.drawable.route_icon_start);
            icon1.setVisibility(View.VISIBLE);
        } else if (position == naviPoints.size()-1) {
            icon1.setImageResource(R.drawable.route_icon_goal);
            icon1.setVisibility(View.VISIBLE);
        } else if (point.getViaNo() != -1) {
            icon1.setImageResource(R.drawable.route_icon_keiyu);
            icon1.setVisibility(View.VISIBLE);
        } else {
            icon1.setVisibility(View.GONE);
        }

        int resId = imageResourceId(point);
        // The turn icon is removed when no direction or highway case matched.
        icon.setVisibility(resId == R.drawable.signal_other ? View.GONE : View.VISIBLE);
        icon.setImageResource(resId);

        if (selectedIndex == position) {
            convertView.setBackgroundColor(Color.rgb(60, 60, 60));
        } else {
            convertView.setBackgroundColor(Color.rgb(0, 0, 0));
        }
        return convertView;
    }

    public static int imageResourceId(DriveRouteResult.NaviPoint np) {
        // A switch on a null enum throws NullPointerException, so every point needs a direction
        // code.
        DriveRouteResult.DirectionCD dirCode = np.getDirCdFlag();
        // Kept for direction codes not listed in the switch.
        int id = R.drawable.signal_other;
        switch (dirCode) {
            case ALONG:
                id = R.drawable.signal_straight;
                break;
            case UTURN:
                id = R.drawable.signal_uturn;
                break;
            case RIGHT:
                id = R.drawable.signal_right;
                break;
            case RIGHT_UP:
            case RIGHT_UP_MORE:
                id = R.drawable.signal_right_up;
                break;
            case RIGHT_DOWN:
            case RIGHT_DOWN_MORE:
                id = R.drawable.signal_right_down;
                break;
            case LEFT:
                id = R.drawable.signal_left;
                break;
            case LEFT_UP_MORE:
            case LEFT_UP:
                id = R.drawable.signal_left_up;
                break;
            case LEFT_DOWN:
            case LEFT_DOWN_MORE:
                id = R.drawable.signal_left_down;
                break;
            case STRAIGHT:
                id = R.drawable.signal_straight;
                break;
        }
        //高速アイコン判定
        String pointName = np.getPointName();
        // The highway override applies only to named points on KOSOKU links and replaces the
        // direction icon; the tests run in order, so a name containing "ＪＣＴ" gets the junction
        // icon even on a tolled link.
        if (pointName != null && np.getInfo() != null && np.getInfo().getLinkType() == DriveRouteResult.LinkType.KOSOKU) {
            if (pointName.contains("ＪＣＴ")) {
                id = R.drawable.signal_jct;
            } else if (pointName.contains("料金所") || np.getInfo().getLinkToll() != 0) { //料金所か、リンクに料金が設定されてるか？
                id = R.drawable.signal_gate;
            } else if (pointName.contains("ＩＣ") || pointName.contains("ランプ")) { //"ＩＣ" "ランプ"等の文字列が入っていたら
                id = R.drawable.signal_ic;
            } else if (pointName.contains("ETCレーン案内")) {
                id = R.drawable.signal_highway;
            }
        }
        return id;
    }
}
