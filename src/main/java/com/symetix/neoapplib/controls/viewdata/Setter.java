/*
 * Maps a string value onto an Android view according to a DataSetType, covering plain or HTML
 * text, counters, visibility flags, images, checkbox state, bold style and background color. One
 * shared instance is created by getInstance(Context), which also loads month and weekday names
 * from string resources into static arrays. getDate and the STRING_TO_CUTE_DATE case install those
 * arrays as DateFormatSymbols, so dates print as weekday, day and month name. getInstance() with
 * no argument only hands back that instance, so the Context version must run first. Image cases go
 * through an IImageDisplayer, and checkbox clicks are reported through ISetterCallback.
 */
package com.symetix.neoapplib.controls.viewdata;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.neoapplib.R;
import com.symetix.neoapplib.db.DataSetType;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Setter {

    /**
     * Once set, later getInstance(Context) calls return it without reloading, so the names stay
     * those read through the first Context.
     */
    static private Setter instance = null;

    /**
     * Filled only by getInstance(Context); until then they are null, and both date paths pass them
     * straight into DateFormatSymbols.
     */
    static public String[] russianMon, russianWeek;

    /**
     * The (String) casts on getText results require these resources to be plain, unstyled text.
     */
    static public Setter getInstance(Context cntx) {
        if ( instance != null )
            return instance;
        else {
            instance = new Setter();
            // Twelve entries in January-to-December order, as DateFormatSymbols.setMonths expects
            // for months 0 to 11.
            russianMon = new String[] { (String)cntx.getResources().getText(R.string.month_jan),
                    (String)cntx.getResources().getText(R.string.month_feb),
                    (String)cntx.getResources().getText(R.string.month_march),
                    (String)cntx.getResources().getText(R.string.month_apr),
                    (String)cntx.getResources().getText(R.string.month_may),
                    (String)cntx.getResources().getText(R.string.month_june),
                    (String)cntx.getResources().getText(R.string.month_july),
                    (String)cntx.getResources().getText(R.string.month_aug),
                    (String)cntx.getResources().getText(R.string.month_sept),
                    (String)cntx.getResources().getText(R.string.month_okt),
                    (String)cntx.getResources().getText(R.string.month_nov),
                    (String)cntx.getResources().getText(R.string.month_dec) };
            // Eight entries because Calendar weekday constants run from SUNDAY = 1 to SATURDAY =
            // 7, so slot 0 is a filler that is never printed.
            russianWeek = new String[] { (String)cntx.getResources().getText(R.string.week_nop),
                    (String)cntx.getResources().getText(R.string.week_sunday),
                    (String)cntx.getResources().getText(R.string.week_monday),
                    (String)cntx.getResources().getText(R.string.week_tuesday),
                    (String)cntx.getResources().getText(R.string.week_wednesday),
                    (String)cntx.getResources().getText(R.string.week_thursday),
                    (String)cntx.getResources().getText(R.string.week_friday),
                    (String)cntx.getResources().getText(R.string.week_saturday) };
            return instance;
        }
    }

    /**
     * For callers without a Context; throws instead of building an instance, because the name
     * arrays can only be loaded from resources.
     */
    static public Setter getInstance() throws Exception {
        if ( instance != null )
            return instance;
        else
            throw new Exception("context initialisation required first");
    }

    /**
     * Input in yyyy-MM-dd form becomes "weekday, day month" using the resource names; text that
     * cannot be parsed comes back unchanged.
     */
    public String getDate(String date_str) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // DateFormat.parse reads a leading date and ignores trailing text, so a value with a
            // time after the date still parses.
            date = formatter.parse(date_str);
        } catch (ParseException e) {
            e.printStackTrace();
            return date_str;
        }
        // Keeps the default locale's other symbols but swaps in the resource names;
        // DataSettings.setupLocale changes that default locale.
        DateFormatSymbols russSymbol = new DateFormatSymbols( Locale.getDefault() );
        russSymbol.setMonths(russianMon);
        russSymbol.setWeekdays(russianWeek);
        // Four or more E letters give the full weekday name, d gives the day without padding, and
        // MMMM gives the full month name.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEE, d MMMM", russSymbol);
        return sdf.format(date);
    }

    /**
     * A null view does nothing, and types not handled below leave the view untouched; the SIMPLE,
     * CNT, BLINK, checkbox and BOLDED cases call methods on value, so they need it non-null.
     */
    public void set(String value, View view, DataSetType dst, IImageDisplayer dispFunc, final ISetterCallback cb) {
        if ( view == null )
            return;
        switch ( dst ) {
            case STRING_TO_TEXTVIEW_SIMPLE:
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(value);
                break;
            case STRING_TO_TEXTVIEW_HTML:
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(Html.fromHtml(value));
                break;
            case STRING_TO_TEXTVIEW_CNT:
                // Only the exact text "0" hides the counter; empty text is still shown as a
                // visible, blank view.
                if ( !value.equals("0") ) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(value);
                } else
                    view.setVisibility(View.GONE);
                break;
            case STRING_TO_HEADER_TEXTVIEW_CNT:
                // For example "5" is shown as "(5)", while "0" removes the header counter from
                // layout.
                if ( !value.equals("0") ) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText("(" + value + ")");
                } else
                    view.setVisibility(View.GONE);
                break;
            case STRING_TO_IMAGE_BLINK:
                view.setVisibility(View.VISIBLE);
                // Exactly "true" shows the view; anything else makes it INVISIBLE, so it still
                // takes its layout space.
                view.setVisibility(value.equals("true") ? View.VISIBLE : View.INVISIBLE);
                break;
            case STRING_TO_CUTE_DATE:
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // A null value is parsed as empty text, so it fails as no date and is hidden.
                    Date date = formatter.parse(value == null ? "" : value);
                    DateFormatSymbols russSymbol = new DateFormatSymbols( Locale.getDefault() );
                    russSymbol.setMonths(russianMon);
                    russSymbol.setWeekdays(russianWeek);
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEEE, d MMMM", russSymbol);
                    value = sdf.format(date);
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(value);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // Non-empty text that is not a date is shown as it is; only null or empty text
                    // hides the view.
                    if ( value == null || value.length() == 0 )
                        view.setVisibility(View.GONE);
                    else { // just string set
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(value);
                    }
                }
                break;
            case STRING_TO_TEXTVIEW_MEDIUM:
                // Unlike the counter cases, null is accepted here and, like empty text, hides the
                // view.
                if ( value != null && value.length() > 0 ) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(value);
                } else
                    view.setVisibility(View.GONE);
                break;
            case STRING_TO_IMAGEVIEW:
                // Needs a non-null displayer and leaves visibility as it was, whatever
                // displayImage returns.
                dispFunc.displayImage(value, (ImageView) view);
                break;
            case STRING_TO_IMAGEVIEW_OR_GONE:
                ImageView iv = (ImageView)view;
                // The view is hidden when there is no displayer or no name; otherwise visibility
                // follows displayImage's result.
                if ( dispFunc != null && value != null && value.length() != 0 ) {
                    if ( dispFunc.displayImage(value, iv) ) {
                        Log.d("SETTER", "IMG DISPLAYED");
                        iv.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("SETTER", "IMG NOT DISPLAYED");
                        iv.setVisibility(View.GONE);
                    }
                } else
                    iv.setVisibility(View.GONE);
                break;
            case BOOL_TO_CHECKBOX_STATE:
                // Empty text leaves both the checked state and any click listener unchanged; "0"
                // unchecks and any other text checks.
                if ( value.length() > 0 ) {
                    ((CheckBox)view).setChecked( !value.equals("0") );
                    // The new listener replaces any earlier one on this view, so reusing the view
                    // keeps only the latest callback.
                    if ( cb != null )
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view)
                            {
                                Object[] params = new Object[1];
                                // The CheckBox toggles itself before its click listener runs, so
                                // this reads the state after the user's tap.
                                params[0] = ((CheckBox)view).isChecked();
                                cb.callback(DataSetType.BOOL_TO_CHECKBOX_STATE, params);
                            }
                        });
                }
                break;
            case BOOL_TO_VISIBILITY:
                // Null, empty or "0" hide the view; any other text shows it.
                if ( value != null && value.length() > 0 && !value.equals("0") )
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.GONE);
                break;
            case BOOL_TO_BOLDED:
                TextView tv = (TextView)view;
                // Only the style changes; passing the current typeface keeps its family.
                Typeface tf = tv.getTypeface();
                if ( value.length() > 0 && !value.equals("0") )
                    tv.setTypeface(tf, Typeface.BOLD);
                else
                    tv.setTypeface(tf, Typeface.NORMAL);
                break;
            case INT_TO_BGCOLOR:
                try {
                    Log.d("SETTER", "INT_TO_BGCOLOR: "+value);
                    // Parsing as long and keeping the low 32 bits accepts unsigned ARGB text:
                    // "4294901760" (0xFFFF0000) becomes -65536, opaque red, which Integer.parseInt
                    // would reject.
                    int bc = (int) Long.parseLong(value);
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(bc);
                }catch(Throwable e) {
                    e.printStackTrace();
                    // Null or non-numeric text lands here and hides the view rather than leaving
                    // an old color.
                    view.setVisibility(View.GONE);
                }
                break;

        }
    }
}
