/*
 * Downloads an image in the background and puts it into one ImageView, reusing ImageCache when it
 * can. The view's tag is recorded at construction and compared again after the download, so a view
 * retagged in the meantime is left alone. When the tags match, the progress bar is hidden and the
 * view shown, with either the image or a failure icon.
 */
package jp.co.belralor.android.app.maps.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * URLから画像を取得するタスク。画像を指定したImageViewに設定する。
 * ImageViewのID（Tag.toString())が重複する可能性があるときは使えない。
 *
 */
public class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

    private Context context;

    private ImageView imageView;
    private ProgressBar progressBar;
    private String tag;
    
    public ImageGetTask(final Context context, final ImageView imageView, final ProgressBar progressBar) {
        this.context = context;
        this.imageView = imageView;
        this.progressBar = progressBar;
        // The view must already carry a non-null tag at this point, or this call throws.
        this.tag = imageView.getTag().toString();
    }

    @Override
    protected Bitmap doInBackground(final String... params) {
        if(params[0] == null){
            return null;
        }
        // Locking on the shared context runs downloads from tasks with the same context one at a
        // time, so a later task for the same URL can find the bitmap the earlier one cached.
        synchronized(context){
            Bitmap bitmap = null;
            try {
            	bitmap = ImageCache.getImage(params[0]);
            	if (bitmap == null) {
            		URL url = new URL(params[0]);
                    InputStream in = url.openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    ImageCache.setImage(params[0], bitmap);
            	}
            } catch (MalformedURLException e) {
                Log.w("ImageGetTask_MALERR",e.toString(), e);
                return null;
            } catch (IOException e) {
                Log.w("ImageGetTask_IOERROR",e.toString(), e);
                return null;
            }
            return bitmap;
        }
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
    	// Compares the string saved at construction with the view's current tag; on a mismatch the
    	// result is dropped and the progress bar is left as it is.
    	if (tag.equals(imageView.getTag())) {
    		if(bitmap != null){
    			imageView.setImageBitmap(bitmap);
    		}else{
    			// A null bitmap comes from a null or malformed URL, an I/O error or undecodable
    			// data, and is shown as the platform delete icon.
    			imageView.setImageDrawable(context.getResources().getDrawable(
    					android.R.drawable.ic_input_delete));
    		}
    		// 進捗バー非表示
    		progressBar.setVisibility(View.GONE);
    		imageView.setVisibility(View.VISIBLE);
    	}
    }
}
