/*
 * Shows the captured photo in a popup with buttons that share it to one of three apps or close the
 * popup. Each share builds an ACTION_SEND intent aimed at that app's package, with a URI from
 * getImageUri, shows the progress view and starts the app; any failure hides the progress again
 * and shows a toast. The SNS enum ties each app to a package and a request code, so
 * trackResultStatus can map the activity's result back to an app and record a completion or a
 * cancel.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.File;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 * 撮影した写真のプレビューとSNSへのシェア
 * The activity sets the size, shows it and restarts the camera preview when it is dismissed.
 * A share starts ACTION_SEND with the saved JPEG for the chosen app, for result with the SNS's
 * requestCode; the progress stays up until the activity calls hideProgress on its return.
 */
public class CameraPreviewWindow extends PopupWindow {

    /**
     * Category for every share event recorded here.
     */
    private static final String GA_CATEGORY = "羊と鋼の森";

    /**
     * シェア先
     */
    public enum SNS {
        /**
         * The request codes must differ from one another, because fromRequestCode returns the
         * first match.
         */
        Twitter("com.twitter.android", 1101),
        Facebook("com.facebook.katana", 1102),
        Instagram("com.instagram.android", 1103);

        final String packageName;
        /** startActivityForResult のリクエストコード */
        public final int requestCode;

        SNS(String packageName, int requestCode) {
            this.packageName = packageName;
            this.requestCode = requestCode;
        }

        /**
         * Linear search over the three values, e.g. 1102 gives Facebook and any code not listed
         * gives null.
         */
        static SNS fromRequestCode(int requestCode) {
            for (SNS sns : values()) {
                if (sns.requestCode == requestCode) {
                    return sns;
                }
            }
            return null;
        }
    }

    private final Activity mActivity;
    private final String mImgPath;
    private final View mProgress;

    public CameraPreviewWindow(Activity activity, String imgPath, Bitmap bitmap) {
        super(activity);
        mActivity = activity;
        mImgPath = imgPath;

        View view = activity.getLayoutInflater().inflate(R.layout.tohocp_camera_preview_window, null);
        setContentView(view);
        // Focusable so that the back key closes it (back to the camera).
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        ((ImageView) view.findViewById(R.id.preview_window_image)).setImageBitmap(bitmap);
        // Kept as a field so that share and hideProgress can toggle the same view.
        mProgress = view.findViewById(R.id.preview_window_progress);

        view.findViewById(R.id.preview_window_twitter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SNS.Twitter);
            }
        });
        view.findViewById(R.id.preview_window_facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SNS.Facebook);
            }
        });
        view.findViewById(R.id.preview_window_instagram_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SNS.Instagram);
            }
        });
        view.findViewById(R.id.preview_window_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * シェアから戻ったときにプログレスを隠す
     */
    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    private void share(SNS sns) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, getImageUri());
        // Lets the receiving app read a content URI that it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Limits the intent to that one app; if the app is not installed, startActivityForResult
        // throws ActivityNotFoundException, caught below.
        intent.setPackage(sns.packageName);

        // Shown before the start so it stays up while the other app runs; each catch hides it
        // again.
        mProgress.setVisibility(View.VISIBLE);
        try {
            mActivity.startActivityForResult(intent, sns.requestCode);
            // Recorded only after the start did not throw.
            MyGATracker.DEFAULT.trackEvent(GA_CATEGORY, sns.name() + "シェア", "開始", 1L);
        } catch (ActivityNotFoundException e) {
            hideProgress();
            Toast.makeText(mActivity, sns.name() + "がインストールされていません。", Toast.LENGTH_LONG).show();
            MyGATracker.DEFAULT.trackEvent(GA_CATEGORY, sns.name() + "シェア", "未インストール", 1L);
        } catch (RuntimeException e) {
            // e.g. a file:// URI refused on newer Android when the photo is not in MediaStore.
            hideProgress();
            // Unlike the not-installed case, this path records no event.
            Toast.makeText(mActivity, "写真をシェアできませんでした。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 保存した写真の URI。撮影画面が MediaStore に登録した行があればその content URI、なければファイルの URI
     */
    private Uri getImageUri() {
        Cursor cursor = null;
        try {
            // Looks for a MediaStore row whose _data column equals the saved path, fetching only
            // its _ID.
            cursor = mActivity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    "_data=?",
                    new String[]{mImgPath},
                    null);
            // The first matching row is used, and a null cursor counts as no match.
            if (cursor != null && cursor.moveToFirst()) {
                // The row id is appended to the collection URI, e.g. id 57 gives that collection
                // URI followed by "/57".
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // No read access to MediaStore: fall back to the file.
        } finally {
            // Runs on every path, including the early return, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Used when no row matched, the cursor was null, or the query threw.
        return Uri.fromFile(new File(mImgPath));
    }

    /**
     * シェアの結果を記録する
     */
    public static void trackResultStatus(int requestCode, int resultCode) {
        SNS sns = SNS.fromRequestCode(requestCode);
        // A request code that does not belong to a share returns with nothing recorded, so any
        // activity result can be passed in.
        if (sns == null) {
            return;
        }
        // RESULT_OK is recorded as 完了; every other result code, RESULT_CANCELED included, is
        // recorded as キャンセル.
        MyGATracker.DEFAULT.trackEvent(GA_CATEGORY, sns.name() + "シェア",
                resultCode == Activity.RESULT_OK ? "完了" : "キャンセル", 1L);
    }
}
