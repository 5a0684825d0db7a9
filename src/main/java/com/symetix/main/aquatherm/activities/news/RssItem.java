/*
 * Fetches an RSS feed over HTTP and turns its items into RssItem objects, which can be written to
 * and read back from a Parcel. getRssItems connects, requires status 200 and hands the stream to
 * parse, closing the stream afterwards. Any exception along the way, including an unparseable
 * pubDate, makes it return null. parse fills one item between each item start and end tag.
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.symetix.main.aquatherm.activities.news;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One news item of an RSS 2.0 feed: title, link, description (the content) and pubDate. An item
 * is new until the visitor has opened it.
 */
public class RssItem implements Parcelable {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Parsed with Locale.US, so English day and month names are read correctly whatever the device
     * locale is.
     */
    private static final String RFC822 = "EEE, dd MMM yyyy HH:mm:ss Z";

    private String title = "";
    private String link = "";
    private String content = "";
    /**
     * These defaults stay in place when a tag is missing; the epoch date keeps writeToParcel from
     * reading a null date.
     */
    private Date pubDate = new Date(0);
    private boolean isNew = true;

    public String getTitle() { return title; }
    public String getLink() { return link; }
    public String getContent() { return content; }
    public Date getPubDate() { return pubDate; }
    public boolean isNew() { return isNew; }
    public void setNew(boolean isNew) { this.isNew = isNew; }

    /**
     * The feed's items in feed order, or null when the feed can't be read.
     */
    public static ArrayList<RssItem> getRssItems(String feedUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 10 s per read. A timeout throws
            // and ends in null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            // Any other status, such as 404, returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream is = conn.getInputStream();
            try {
                return parse(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static ArrayList<RssItem> parse(InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        ArrayList<RssItem> items = new ArrayList<>();
        // item is null outside an item element, so the channel's own title, link and description
        // are ignored.
        RssItem item = null;
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // nextText reads an element's text and moves to its end tag; item tags of any
                // other name are skipped.
                if (tag.equals("item"))
                    item = new RssItem();
                else if (item != null && tag.equals("title"))
                    item.title = parser.nextText().trim();
                else if (item != null && tag.equals("link"))
                    item.link = parser.nextText().trim();
                else if (item != null && tag.equals("description"))
                    item.content = parser.nextText().trim();
                else if (item != null && tag.equals("pubDate"))
                    item.pubDate = new SimpleDateFormat(RFC822, Locale.US).parse(parser.nextText().trim());
            } else if (ev == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                // An item is kept only at its end tag, then cleared so later tags are not written
                // into it.
                items.add(item);
                item = null;
            }
        }
        // A feed with no items gives an empty list, which differs from the null returned on
        // failure.
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is title, link, content, pubDate as milliseconds, then isNew as 1 or 0;
        // createFromParcel reads the fields back in the same order.
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(content);
        dest.writeLong(pubDate.getTime());
        dest.writeInt(isNew ? 1 : 0);
    }

    public static final Creator<RssItem> CREATOR = new Creator<RssItem>() {
        @Override
        public RssItem createFromParcel(Parcel in) {
            RssItem item = new RssItem();
            item.title = in.readString();
            item.link = in.readString();
            item.content = in.readString();
            item.pubDate = new Date(in.readLong());
            item.isNew = in.readInt() == 1;
            return item;
        }

        @Override
        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };
}
