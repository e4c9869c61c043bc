/*
 * Picks, downloads, caches and mirrors campaign photo-frame images, and opens the frame camera
 * screen. getFrameFileName downloads a JSON config once per process into a static string. It finds
 * the period that holds the lot date, then the spot's frame group, then a side keyword, and yields
 * a frame name, or "--" if any step fails. openPhotoFrame runs that lookup off the UI thread and
 * hands the name to PhotoFrameActivityV1, and showKuraFrameSelectView offers a normal or special
 * frame based on a visit counter kept in default shared preferences. getFrameImageUrl turns a name
 * into a local PNG path or a remote URL, and getImageBitmap with saveFrame stores each downloaded
 * frame with a mirrored "_rev" copy, which is how "_rev" names become local files.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfoHitsuji;
import jp.co.belralor.android.app.maps.tohocp.ImageButtonUtil;
import jp.co.belralor.android.app.maps.tohocp.YokaiSide;
import jp.co.belralor.android.app.maps.tohocp.YokaiWatchData;
import jp.co.belralor.android.app.maps.util.MyGATracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoFrameUtil {

    /**
     * Root folder, under external storage, whose "frame/" subfolder receives saved frames and is
     * checked first by getFrameImageUrl.
     */
    public static final String IMG_FOLDER = "/Pictures/tohocp/hitsuji/";
    /**
     * Used only by deleteFrameFiles, which clears its "frame/" subfolder.
     */
    public static final String IMG_FOLDER_OLD = "/Pictures/tohocp/yokai/";
    private static final String KEY_KURA_VISITED_COUNTER = "KEY_KURA_VISITED_COUNTER";

    /**
     * Shows a progress dialog, resolves the frame name in doInBackground (which may download the
     * config), then dismisses the dialog and starts PhotoFrameActivityV1 with the name in the
     * "frame" extra; on lookup failure that extra is "--".
     */
    public static void openPhotoFrame(final Activity activity, final TohoCpSpot spot, final Date spotLotDate, final boolean isKuraSpecial) {
        new AsyncTask<Void, Void, String>() {

            ProgressDialog prg;

            @Override
            protected void onPreExecute() {
                prg = new ProgressDialog(activity);
                prg.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                return getFrameFileName(spot, spotLotDate, isKuraSpecial);
            }

            @Override
            protected void onPostExecute(String frameName) {
                prg.dismiss();
                Intent intent = new Intent(activity, PhotoFrameActivityV1.class);
                intent.putExtra("frame", frameName);
                activity.startActivity(intent);

            }
        }.execute();

    }

    /**
     * Shows a full-width popup at the bottom of the screen, as tall as anchorView, with two
     * choices: the left one opens the normal frame and the right one opens the special frame once
     * enough visits are counted.
     */
    public static void showKuraFrameSelectView(final Activity activity, final TohoCpSpot spot, final Date spotLotDate, View anchorView) {

        final PopupWindow p = new PopupWindow(activity);
        FrameLayout fl = new FrameLayout(activity);
        fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        p.setContentView(fl);

        final int visitedCount = getKuraVisitedCount(activity);
        final YokaiSide ykside = YokaiWatchData.getYokaiSide(spot, spotLotDate);

        // Resolves the normal (non-special) frame name on the calling thread; only its prefix is
        // used, to pick the left image.
        String specialName = getFrameFileName(spot, spotLotDate, false);

        int leftSrcId = 0;
        // A name starting with "fudo" or "enma" gets its own image; any other name, including the
        // "--" failure value, uses the side's default image.
        if (specialName.startsWith("fudo")) {
            leftSrcId = R.drawable.kura_select_f;
        } else if (specialName.startsWith("enma")) {
            leftSrcId = R.drawable.kura_select_e;
        } else {
            leftSrcId = ykside.kuraFrameDefaultResId;
        }


        View popupView = LayoutInflater.from(activity).inflate(R.layout.tohocp_popup_kura, null);
        fl.addView(popupView);
        ((ImageView) popupView.findViewById(R.id.img_select_title)).setImageResource(ykside.kuraFrameTitleResId);
        ((ImageView) popupView.findViewById(R.id.img_choice_left)).setImageResource(leftSrcId);

        // Maps the visit count to the right-hand image: 0 gives kura_select_2, 1 gives
        // kura_select_1, and 2 or more gives kura_select_0.
        int rightSrcId = visitedCount == 0 ? R.drawable.kura_select_2 : visitedCount == 1 ? R.drawable.kura_select_1 : R.drawable.kura_select_0;
        ((ImageView) popupView.findViewById(R.id.img_choice_right)).setImageResource(rightSrcId);

        popupView.findViewById(R.id.img_choice_left).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
        popupView.findViewById(R.id.img_choice_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoFrame(activity, spot, spotLotDate, false);
                MyGATracker.DEFAULT.trackEvent("妖怪キャンペーン", "フォトフレーム:くら寿司通常フレーム選択", spot.getName(), 1);
            }
        });

        popupView.findViewById(R.id.img_choice_right).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
        popupView.findViewById(R.id.img_choice_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below two visits a tap on the right image does nothing, so the special frame
                // stays locked.
                if (visitedCount >= 2) {
                    openPhotoFrame(activity, spot, spotLotDate, true);
                    MyGATracker.DEFAULT.trackEvent("妖怪キャンペーン", "フォトフレーム:くら寿司特別フレーム選択", spot.getName(), 1);
                }
            }
        });


        p.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tohocp_popup_background));
        p.setOutsideTouchable(true); //外タッチで消す
        // Focusable so the popup receives touches and, with outside touch enabled, closes when
        // tapped outside.
        p.setFocusable(true);

        p.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        p.setHeight(anchorView.getHeight());

        p.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Read, add one, write; for example a stored 1 becomes 2, which unlocks the special frame
     * choice in showKuraFrameSelectView.
     */
    public static void addKuraVisitedCount(Context context) {
        final int count = getKuraVisitedCount(context) + 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_KURA_VISITED_COUNTER, count).apply();
    }

    public static int getKuraVisitedCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_KURA_VISITED_COUNTER, 0);
    }


    //jsonで渡される情報
    private static String frameDataJsonStr;

    /**
     * Gets its result in three nested lookups in the JSON: the period whose range holds
     * spotLotDate, then the group named by spot.frame (or "default"), then the side keyword (or
     * "default").
     */
    public static String getFrameFileName(TohoCpSpot spot, Date spotLotDate, boolean isKuraSpecial) {
        // Stays "--" whenever anything in the try block throws: a network failure, a non-2xx
        // status, bad JSON, a missing key or a date that will not parse.
        String frameName = "--";
        final YokaiSide ykside = YokaiWatchData.getYokaiSide(spot, spotLotDate); //nullでも特にエラーなし（defaultが返される）

        final String sideKeyword;
        // The special flag outranks the side; with no side the keyword falls back to "default".
        if (isKuraSpecial) {
            sideKeyword = "special";
        } else if (ykside == null) {
            sideKeyword = "default";
        } else {
            sideKeyword = ykside.frameIdentifier;
        }

        OkHttpClient client = new OkHttpClient();

        Request req = new Request.Builder().url(CampaignInfoHitsuji.getInstance().getCpBaseURL() + "frame_file.json").build();
        try {
            // The config is fetched only while the static cache is null and is then reused by
            // later calls; a failed fetch leaves it null, so the next call tries again.
            if(PhotoFrameUtil.frameDataJsonStr==null) {
                Response res = client.newCall(req).execute();
                if (!res.isSuccessful()) throw new IOException("HTTP " + res.code());
                PhotoFrameUtil.frameDataJsonStr = res.body().string();
            }
            MyUtils.logW("Frame", PhotoFrameUtil.frameDataJsonStr);
            JSONObject objAll = new JSONObject(PhotoFrameUtil.frameDataJsonStr);

            String frameTerm = "--";
            JSONArray infoArray = objAll.getJSONArray("frame_period");
            for (int i = 0; i < infoArray.length(); i++) {
                JSONObject subObj = infoArray.getJSONObject(i);
                // Keeps digits only, so "2016/01/05 10:00" becomes "201601051000", which fits the
                // yyyyMMddHHmm pattern below.
                String sstart = subObj.getString("start").replaceAll("[^0-9]", ""); //非数字削除
                String send = subObj.getString("end").replaceAll("[^0-9]", "");
                Date dstart = new SimpleDateFormat("yyyyMMddHHmm").parse(sstart);
                Date dend = new SimpleDateFormat("yyyyMMddHHmm").parse(send);
                // Start is inclusive and end exclusive, and the first matching period wins; if
                // none matches, frameTerm stays "--" and is used as the key below.
                if (dstart.getTime() <= spotLotDate.getTime() && spotLotDate.getTime() < dend.getTime()) {
                    frameTerm = subObj.getString("name");
                    break;
                }
            }

            JSONObject termObj = objAll.getJSONObject("frame_file_name").getJSONObject(frameTerm);

            JSONObject frames = null;
            String frameImage = spot.frame;
            if (termObj.has(frameImage)) {
                frames = termObj.getJSONObject(frameImage);
            } else {
                frames = termObj.getJSONObject("default");
            }

            if (frames.has(sideKeyword)) {
                frameName = frames.getString(sideKeyword);
            } else {
                frameName = frames.getString("default");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return frameName;
    }

    /**
     * Returns the local absolute path when the PNG exists and is non-empty, otherwise a remote
     * URL; for "_rev" names it first downloads the base image on the calling thread so that the
     * mirrored copy gets written locally.
     */
    public static String getFrameImageUrl(String frameFileName) {
        final String path = Environment.getExternalStorageDirectory().getPath() + IMG_FOLDER + "frame/" + frameFileName + ".png";
        final File imgFile = new File(path);

        if (imgFile.exists() && imgFile.length() > 0) {
            return imgFile.getAbsolutePath();
        } else {
            if (!frameFileName.endsWith("_rev")) {
                //非反転のとき
                return CampaignInfoHitsuji.getInstance().getCpBaseURL() + "frame/" + frameFileName + ".png";
            } else {
                //反転くらフレームのとき
                String baseName = frameFileName.replace("_rev", "");
                Bitmap bmp = getImageBitmap(CampaignInfoHitsuji.getInstance().getCpBaseURL() + "frame/" + baseName + ".png", baseName);
                // saveFrame has just written the _rev file, so the recursive call finds it and
                // returns the local path; if download or save failed, the caller gets the
                // unmirrored remote image.
                if (bmp != null && imgFile.exists() && imgFile.length() > 0) {
                    return getFrameImageUrl(frameFileName);
                } else {
                    return CampaignInfoHitsuji.getInstance().getCpBaseURL() + "frame/" + baseName + ".png";
                }

            }
        }
    }

    public static Bitmap getImageBitmap(String url, String savedImageName) {
        Bitmap bm = null;
        try {
            InputStream is = null;
            if (url.startsWith("https://")) {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                is = conn.getInputStream();
            } else {
                is = new FileInputStream(url);
            }
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Saving happens only for a named, successfully decoded image, which also creates its
        // mirrored copy.
        if (savedImageName != null && bm != null) {
            saveFrame(bm, savedImageName);
        }
        return bm;
    }

    /**
     * Makes each folder level separately, because mkdir creates only the last directory of a path,
     * then overwrites <name>.png and <name>_rev.png as full-quality PNGs.
     */
    private static void saveFrame(Bitmap bitmap, String frameFileName) {

        try {
            //フォルダ作成
            String folderPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/tohocp/";
            File dirFolder = new File(folderPath);
            if (!dirFolder.exists()) {
                dirFolder.mkdir();
            }
            folderPath = Environment.getExternalStorageDirectory().getPath() + PhotoFrameUtil.IMG_FOLDER;
            dirFolder = new File(folderPath);
            if (!dirFolder.exists()) {
                dirFolder.mkdir();
            }
            folderPath += "frame/";
            dirFolder = new File(folderPath);
            if (!dirFolder.exists()) dirFolder.mkdir();

            String path = folderPath + frameFileName + ".png";

            File f = new File(path);
            FileOutputStream out = new FileOutputStream(path, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            //生成のついでに反転画像も生成
            Matrix matrix = new Matrix();
            // A scale of -1 on x mirrors left to right; createBitmap applies it and returns an
            // image of the same width and height.
            matrix.preScale(-1, 1);
            Bitmap rev = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            String pathRev = folderPath + frameFileName + "_rev.png";
            File fRev = new File(pathRev);
            FileOutputStream outRev = new FileOutputStream(pathRev, false);
            rev.compress(Bitmap.CompressFormat.PNG, 100, outRev);
            outRev.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the files first because File.delete removes a directory only when it is empty.
     */
    public static void deleteFrameFiles(){
        String folderPath = Environment.getExternalStorageDirectory().getPath() + IMG_FOLDER_OLD + "frame/";
        File dirFolder = new File(folderPath);
        if (dirFolder.exists()) {
            File[] list  = dirFolder.listFiles();
            for(File f : list){
                f.delete();
            }
            dirFolder.delete(); //ディレクトリを削除
        }
    }

}
