package com.symetix.neoapplib.controls.viewdata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UniImageDisplayer implements IImageDisplayer {

    private String path;
    private ImageLoader loader;
    private DisplayImageOptions options;
    /**
     * A value of -1 or below means no default image.
     */
    private int default_img;

    public UniImageDisplayer(String path, ImageLoader loader, DisplayImageOptions options, int default_img) {
        this.path = path;
        this.loader = loader;
        this.options = options;
        this.default_img = default_img;
    }

    @Override
    public boolean displayImage(String image_name, ImageView view){
        // image_name must be non-null, as startsWith is called on it.
        if (path != null && !image_name.startsWith("http://") && !image_name.startsWith("https://")) {
            if (image_name.trim().length() != 0) {
                Bitmap bm = BitmapFactory.decodeFile(path + image_name, new BitmapFactory.Options());
                if (bm == null) {
                    int li = image_name.lastIndexOf(".");
                    if (li > 0)
                        bm = BitmapFactory.decodeFile(path + image_name.substring(0, li) + "@2x" + image_name.substring(li), new BitmapFactory.Options());
                }
                // Returning false leaves the view's previous image in place, which Setter uses to
                // hide the view.
                if (bm != null)
                    view.setImageBitmap(bm);
                else if (default_img > -1)
                    view.setImageResource(default_img);
                else
                    return false;
            } else {
                if (default_img > -1)
                    view.setImageResource(default_img);
                else
                    return false;
            }
        } else {
            loader.displayImage(image_name, view, options);
            return true;
        }
        return true;
    }
}
