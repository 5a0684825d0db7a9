package com.symetix.neomapplib.controls;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.symetix.mapmodel.FloarInfo;
import com.symetix.neomapplib.data.IMapIniter;
import com.symetix.neomapplib.data.MapManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the map renderer's GL view: a plain view that draws the current floor as a light
 * plan with its destinations as boxes, the one gone to in orange. A tap on a destination hands it
 * to the map screen: one company opens its page, several a list to choose from.
 */
public class GL2JNIView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MapManager.setView(this);
    }

    private float scale() {
        int[] size = MapManager.getMapSize();
        return Math.min(getWidth() / (float) size[0], getHeight() / (float) size[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEC, 0xEF, 0xF1));
        FloarInfo[] floors = MapManager.getFloors();
        if (floors == null)
            return;
        float s = scale();
        JSONArray dests = MapManager.getDests();
        for (int i = 0; i < dests.length(); i++) {
            JSONObject d = dests.optJSONObject(i);
            if (d.optInt("floor") != MapManager.getCurrentFloorNum())
                continue;
            paint.setColor(d.optInt("id") == MapManager.getCurrentDest() ? Color.rgb(0xFF, 0x8F, 0x00) : Color.rgb(0x15, 0x65, 0xC0));
            canvas.drawRect(d.optInt("x") * s, d.optInt("y") * s, (d.optInt("x") + d.optInt("w")) * s,
                    (d.optInt("y") + d.optInt("h")) * s, paint);
        }
    }

    public OnTouchListener getTouchListender() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return true;
                float s = scale();
                int dest = s > 0 ? MapManager.destAt(event.getX() / s, event.getY() / s) : -1;
                IMapIniter initer = MapManager.getIniter();
                if (dest < 0 || initer == null)
                    return true;
                SQLiteCursor c = initer.companyInfoByDest(dest);
                if (c.getCount() == 1) {
                    c.moveToFirst();
                    initer.openPoiInfo(c);
                } else if (c.getCount() > 1)
                    initer.openMapPoisList(c);
                return true;
            }
        };
    }
}
