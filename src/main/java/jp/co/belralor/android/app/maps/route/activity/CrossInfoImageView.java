/*
 * Shows an intersection card with a name, a road name, a remaining-distance text and a picture
 * loaded from a URL in the background. show fills the three text rows and starts the image
 * download. It hides the whole card when all three texts are null. Each setImage call flags any
 * earlier ImageGetTask as canceled and starts a new one. A per-view cache maps URL strings to
 * decoded bitmaps, so a repeated URL skips the network. Only the task held in nowImageTask clears
 * the progress spinner.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.WeakHashMap;

import jp.co.belralor.android.app.maps.R;

/**
 * 画像と交差点名などを表示するView。
 *
 */
public class CrossInfoImageView extends FrameLayout {


    private TextView crossNameText;


    private TextView roadNameText;


    private TextView remainText;

    private ImageView imageView;

    private ProgressBar imageProgress;

    /**
     * Most recently started download; onPostExecute compares against it so an older task finishing
     * late leaves the newer task's spinner alone.
     */
    private ImageGetTask nowImageTask;

    /**
     * Keyed by the URL string; written in getImageFromUrl after the stream opens and decodes, and
     * read before any network access.
     */
    private WeakHashMap<String, Bitmap> imageCache;

    public CrossInfoImageView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.route_activity_cross_image_view, this);
        crossNameText = (TextView) this.findViewById(R.id.route_info_cross_name);
        roadNameText = (TextView) this.findViewById(R.id.route_info_road_name);
        remainText = (TextView) this.findViewById(R.id.route_info_remain_text);
        imageView = (ImageView) this.findViewById(R.id.route_info_image);
        imageProgress = (ProgressBar) this.findViewById(R.id.route_info_progress);
        // The spinner starts hidden and is made visible only by onPreExecute of a running
        // ImageGetTask.
        imageProgress.setVisibility(GONE);

        imageCache = new WeakHashMap<String, Bitmap>();
    }


    public void setCrossName(String crossName) {
        crossNameText.setVisibility(crossName == null ? View.GONE : View.VISIBLE);
        if (crossNameText != null) {
            crossNameText.setText(crossName);
        }
    }


    public void setRoadName(String roadName) {
        roadNameText.setVisibility(roadName == null ? View.GONE : View.VISIBLE);
        if (roadNameText != null) {
            roadNameText.setText(roadName);
        }
    }


    public void setRemain(String remain) {
        // A null remain hides the row and leaves its previous text unchanged.
        remainText.setVisibility(remain == null ? View.GONE : View.VISIBLE);
        if (remain != null) {
            remainText.setText(remain);
        }
    }


    public void show(String crossName, String roadName, String remain, String imageUrl) {
        setCrossName(crossName);
        setRoadName(roadName);
        setRemain(remain);
        setImage(imageUrl);
        setVisibility(View.VISIBLE);

        // The image task started by setImage above still runs when the card is hidden here.
        if (crossName == null & roadName == null && remain == null) {
            hide();
        }
    }


    public void hide() {
        this.setVisibility(View.GONE);
    }


    public void setImage(String imgUrl) {
        // cancel only sets a flag; the earlier download keeps running, and onPostExecute hides the
        // picture when it finishes.
        if (nowImageTask != null) {
            nowImageTask.cancel(); // mark still running task as canceled
        }
        // A null URL hides the picture and starts no task, so the previous image is not left on
        // screen.
        if (imgUrl == null) {
            imageView.setVisibility(GONE);
            return;
        }
        nowImageTask = new ImageGetTask(imgUrl);
        nowImageTask.execute();
    }


    private class ImageGetTask extends AsyncTask<Void, Void, Bitmap[]> {

        String imageUrl;

        boolean canceling = false;

        ImageGetTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected void onPreExecute() {
            // The picture stays hidden until the new bitmap arrives, so the old image is not shown
            // while loading.
            imageView.setVisibility(GONE);
            imageProgress.setVisibility(VISIBLE);
        }

        @Override
        protected Bitmap[] doInBackground(Void... params) {
            // One-element array carrying the bitmap, which is null when loading failed, to
            // onPostExecute.
            Bitmap[] bm = new Bitmap[1];
            bm[0] = getImageFromUrl(imageUrl);
            return bm;
        }

        private Bitmap getImageFromUrl(String str) {
            if (imageCache.containsKey(str)) { // check cache
                return imageCache.get(str);
            }

            try {
                URL url = new URL(str);
                InputStream input = url.openStream();
                try {
                    Bitmap image = BitmapFactory.decodeStream(input);
                    imageCache.put(str, image);
                    return image;
                } finally {
                    input.close();
                }
            } catch (MalformedURLException e) {
                Log.w("ImageGetTask_MALERR", e.toString(), e);
                return null;
            } catch (IOException e) {
                Log.w("ImageGetTask_IOERROR", e.toString(), e);
                return null;
            }
        }


        void cancel() {
            canceling = true;
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            super.onPostExecute(result);

            // Only the current task hides the spinner, because a newer task may still be loading.
            if (nowImageTask == this) {
                imageProgress.setVisibility(GONE);
            }

            // A canceled task hides the picture even when it did load a bitmap.
            if (canceling) {
                imageView.setVisibility(GONE);
                return;
            }

            // On a null result the picture stays hidden from onPreExecute, with no error shown.
            if (result[0] != null) {
                imageView.setVisibility(VISIBLE);
                imageView.setImageBitmap(result[0]);
            }

        }
    }
}
