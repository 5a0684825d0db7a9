package com.symetix.neoapplib.controls.viewdata;

import android.widget.ImageView;

public interface IImageDisplayer {
    /** Returns false when nothing was shown. */
    boolean displayImage(String image_name, ImageView view);
}
