/*
 * Shows a full-screen image over the primary colour. The image is either the bitmap decoded from
 * the ARG_SPLASH path, cropped to fill, or the centred app icon.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symetix.main.aquatherm.R;

/**
 * The expo's splash image from its customs folder (ARG_SPLASH), or the app icon while there is
 * none yet.
 */
public class SplashFragment extends Fragment {
    public static final String ARG_SPLASH = "ARG_SPLASH";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView v = new ImageView(getActivity());
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setBackgroundResource(R.color.primary);
        Bitmap splash = null;
        // Decoding is skipped when there are no arguments or no path.
        if (getArguments() != null && getArguments().getString(ARG_SPLASH) != null)
            splash = BitmapFactory.decodeFile(getArguments().getString(ARG_SPLASH));
        // BitmapFactory.decodeFile gives null for a missing or undecodable file, which also falls
        // back to the icon.
        if (splash != null)
            v.setImageBitmap(splash);
        else {
            // CENTER shows the icon at its own size instead of cropping it.
            v.setScaleType(ImageView.ScaleType.CENTER);
            v.setImageResource(R.drawable.icon);
        }
        return v;
    }
}
