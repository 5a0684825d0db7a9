/*
 * Backs a ListView with the RssItem list given at construction or through setElements. Each
 * getView builds a new row in code: the mark icon beside a column holding the title and the
 * formatted date.
 */
package com.symetix.main.aquatherm.activities.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.news.RssItem;

import java.util.ArrayList;

/**
 * A row per news item: the new mark, the title and the date.
 */
public class NewsListAdapter extends BaseAdapter {
    public ArrayList<RssItem> elements;
    private final Context context;

    public NewsListAdapter(Context context, ArrayList<RssItem> elements) {
        this.context = context;
        this.elements = elements;
    }

    /**
     * Only the reference is swapped; nothing here notifies the list, so the caller must call
     * notifyDataSetChanged for it to redraw.
     */
    public void setElements(ArrayList<RssItem> elements) {
        this.elements = elements;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and change if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RssItem item = elements.get(position);
        // convertView is never reused; every call creates new views.
        LinearLayout row = new LinearLayout(context);
        row.setPadding(16, 16, 16, 16);
        ImageView mark = new ImageView(context);
        mark.setImageResource(R.drawable.ic_task);
        // INVISIBLE rather than GONE keeps the mark's space, so titles line up whether or not an
        // item is new.
        mark.setVisibility(item.isNew() ? View.VISIBLE : View.INVISIBLE);
        row.addView(mark);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(16, 0, 0, 0);
        TextView title = new TextView(context);
        title.setText(item.getTitle());
        title.setTypeface(null, item.isNew() ? Typeface.BOLD : Typeface.NORMAL);
        texts.addView(title);
        TextView date = new TextView(context);
        // The date uses RssItem's shared dateFormat.
        date.setText(RssItem.dateFormat.format(item.getPubDate()));
        texts.addView(date);
        row.addView(texts);
        return row;
    }
}
