/*
 * Keeps a single shared state for one map-center point and posts OnGetEvent whenever that state
 * changes. startRequest cancels earlier work, marks the state LOADING and starts both lookups;
 * whichever listener finishes second sets DONE. The event carries no data, so subscribers read
 * getStatus, getAddress, getElevation and isMyRequest on the singleton.
 */
package jp.co.belralor.android.app.maps;

import android.os.AsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.belralor.android.app.maps.task.AddressGetTask;
import jp.co.belralor.android.app.maps.task.ElevationGetTask;

/**
 * 地図センター座標の住所と標高のやり取りをするクラス。
 * 住所と標高のリクエストは並列で行われるので、どちらも受け取ってから結果をイベントに投下する。
 */
public class CenterInfoManager {

    /** 結果を受け取ったことを知らせるイベント */
    public class OnGetEvent {
    }

    private static CenterInfoManager instance = new CenterInfoManager();

    public static CenterInfoManager getInstance() {
        return instance;
    }

    /**
     * Tasks still running; each task removes itself when its result arrives, and stopAllTasks
     * cancels whatever is left.
     */
    private List<AsyncTask> tasks;
    private LatLng requestGeo;
    private String resultAddress;
    private Integer resultElevation;
    private Status status;

    private CenterInfoManager() {
        tasks = Collections.synchronizedList(new ArrayList<AsyncTask>());
        requestGeo = null;
        resultAddress = null;
        resultElevation = null;
        status = Status.CENTER_NOT_CONFIRMED;
    }

    /**
     * リクエストを全て停止する。
     */
    public void stopAllTasks() {
        // Collections.synchronizedList requires a lock on the list itself while iterating.
        synchronized (tasks) {
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
            tasks.clear();

            requestGeo = null;
            resultAddress = null;
            resultElevation = null;
            status = Status.CENTER_NOT_CONFIRMED;

            // Posted even when nothing was running, so subscribers see CENTER_NOT_CONFIRMED.
            notifyUpdate();
        }
    }

    /**
     * 地図センターの住所・標高のリクエストを投げる。
     * @param geo 地図の緯度経度。
     */
    public void startRequest(LatLng geo) {
        // geo must not be null. Asking again for the current point starts nothing and only posts
        // the current state again.
        if (geo.equals(requestGeo)) {
            notifyUpdate();
            return;
        }
        stopAllTasks();

        status = Status.LOADING;
        requestGeo = geo;
        // The listeners find their own task through this array because the task variables are not
        // yet assigned when the anonymous listeners are created.
        final AsyncTask[] listed = new AsyncTask[2];
        final AddressGetTask addressTask = new AddressGetTask(new AddressGetTask.Listener() {
            @Override
            public void onAddressGet(String address) {
                tasks.remove(listed[0]);
                resultAddress = address;
                // DONE is set only when both values are present; a result that arrives first just
                // waits for the other.
                if (resultElevation != null) {
                    status = Status.DONE;
                    notifyUpdate();
                }
            }
        });
        final ElevationGetTask elevationTask = new ElevationGetTask(new ElevationGetTask.Listener() {
            @Override
            public void onElevationGet(int elevation) {
                tasks.remove(listed[1]);
                resultElevation = elevation;
                if (resultAddress != null) {
                    status = Status.DONE;
                    notifyUpdate();
                }
            }
        });
        listed[0] = addressTask;
        listed[1] = elevationTask;
        tasks.add(addressTask);
        tasks.add(elevationTask);

        addressTask.execute(geo);
        elevationTask.execute(geo);

        // Posts LOADING right away; stopAllTasks above has already posted CENTER_NOT_CONFIRMED.
        notifyUpdate();
    }

    /** 取得した住所 */
    public String getAddress() {
        return resultAddress;
    }

    /** 取得した標高 */
    public Integer getElevation() {
        return resultElevation;
    }

    /** リクエストした座標かどうか */
    public boolean isMyRequest(LatLng geo) {
        return geo.equals(requestGeo);
    }

    public Status getStatus() {
        return status;
    }

    private void notifyUpdate() {
        EventBus.getDefault().post(new OnGetEvent());
    }

    /** Status.CENTER_NOT_CONFIRMED以外の場合、geoには必ず値が入っている */
    public enum Status {
        CENTER_NOT_CONFIRMED, LOADING, DONE,
    }

}
