package com.symetix.main.aquatherm.activities.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.neoprofilelib.Profile;

/**
 * Scans visitors' codes with the device camera. The camera and storage permissions are asked for
 * through MainActivity, which calls init once both are granted. Each decoded code becomes a lead
 * of the active zone, once per zone, and Profile's synch sends it.
 */
public class ScanFragment extends StackableFragment {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Camera camera = null;
    private TextView status;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (stacker != null)
            stacker.meCurrent(this);
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(getActivity());
        status.setText(R.string.scan_hint);
        view.addView(status);
        view.addView(new SurfaceView(getActivity()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        MainActivity ma = (MainActivity) getActivity();
        ma.setScanningFragment(this);
        if (ContextCompat.checkSelfPermission(ma, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ma, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED)
            init();
        else
            ActivityCompat.requestPermissions(ma, PERMISSIONS, 0);
        return view;
    }

    /**
     * Opens the camera and decodes codes from its preview frames.
     */
    public void init() {
        if (camera != null)
            return;
        camera = Camera.open();
        if (camera == null)
            return;
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                try {
                    String code = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
                    if (addLead(code))
                        Toast.makeText(getActivity(), code, Toast.LENGTH_SHORT).show();
                } catch (NotFoundException e) {
                    // no code in this frame
                } finally {
                    reader.reset();
                }
            }
        });
        camera.startPreview();
    }

    /**
     * Stores the code as an unsynched lead of the active zone, with the manager, the registered
     * visitor's shortcode where one has that code, and the time, then starts the synch. A code
     * already scanned in the zone is not stored again; false then.
     */
    public static boolean addLead(String code) {
        if (Profile.leadsDbHelper == null || Profile.leadsDbHelper.isClosed())
            return false;
        String zone = String.valueOf(Profile.getActiveScanZone());
        Cursor c = Profile.leadsDbHelper.myDataBase.rawQuery("SELECT id FROM leads WHERE barcode = ? AND zone = ?", new String[]{code, zone});
        boolean known = c.getCount() > 0;
        c.close();
        if (known)
            return false;
        String shortcode = "";
        c = Profile.leadsDbHelper.myDataBase.rawQuery("SELECT shortcode FROM data WHERE barcode = ? OR shortcode = ?", new String[]{code, code});
        if (c.moveToFirst())
            shortcode = c.getString(0);
        c.close();
        Profile.leadsDbHelper.myDataBase.execSQL("INSERT INTO leads (synched, barcode, zone, manager, shortcode, time, data, comment, cellId) " +
                "VALUES (0, ?, ?, ?, ?, ?, '', '', '')", new Object[]{code, Profile.getActiveScanZone(), Profile.getManagerId(),
                shortcode, System.currentTimeMillis()});
        Profile.restartSynch(null);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
