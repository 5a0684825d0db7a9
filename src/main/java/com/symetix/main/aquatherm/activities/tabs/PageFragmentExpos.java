/*
 * Lists expos fetched from a REST service, with swipe-to-refresh, and starts the main activity for
 * the expo the user taps. onCreateView builds an ExposFilter and gives it a query generator. It
 * also gives it a JSON cursor generator that turns each element of the response's "expos" array
 * into a row of name, dates, icon URL and unique id. The filter is bound to a ListUniAdapter shown
 * in the ListView. A built-in JSON document is registered as the filter's cache before the first
 * applyFilters call. onPause cancels the adapter's pending work.
 */
package com.symetix.main.aquatherm.activities.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.filters.ExposFilter;
import com.symetix.main.aquatherm.activities.filters.ExposQueryGenerator;
import com.symetix.neoapplib.controls.cursor.IJSONListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.IJSONToInMemRaw;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFragmentExpos extends Fragment {
	
	/**
	 * Stays null when the filter constructor throws; onPause checks for that.
	 */
	ListUniAdapter expos_adapter;
	ExposFilter expos_filter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                
        View view = inflater.inflate(R.layout.expos_list_fragment, container, false);

        // SwipeRefreshLayout
        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The colours the refresh spinner cycles through.
        swipeContainer.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        ListView listView = (ListView) swipeContainer.findViewById(R.id.expos_list);

        // Reset here so that a failed constructor below leaves null rather than a filter from an
        // earlier view creation. In that case no adapter or click listener is set up.
        expos_filter = null;

        try {
            expos_filter = new ExposFilter("4IIWASTSLR");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (expos_filter != null) {

            expos_filter.setRefresher(swipeContainer,60000L);            
            expos_filter.setQueryGenerator(new ExposQueryGenerator(
                    getActivity()));
            // REST querying uses no database helper, hence null.
            expos_filter.defineQuerying(DBRequestType.REST, null);
            expos_filter.setJSONCursorGenerator(new IJSONListCursorGenerator() {
                
                @Override
                public int getTotal(JSONObject obj) throws JSONException {
                    // The total item count comes from the top-level "total" field; getInt throws
                    // JSONException if it is missing.
                    return obj.getInt("total");
                }
                
                @Override
                public InMemListCursor getCursor(JSONObject obj, InMemRaw lastraw) throws JSONException {
                    
                    Log.d("CURSOR", "GENERATING CURSOR: " + obj.getJSONArray("expos"));
                    
                    // Each element of "expos" becomes one InMemRaw through the converter below;
                    // lastraw is not used.
                    return new InMemListCursor(obj.getJSONArray("expos"), new IJSONToInMemRaw() {
                        
                        @Override
                        public InMemRaw getInMemRaw(JSONObject obj) throws JSONException {
                            
                            // uniqueId is required: getString throws JSONException when it is
                            // absent.
                            String uid = obj.getString("uniqueId");
                            
                            // The name resolves to name[selected language].str. A missing or null
                            // level at any step leaves an empty string, so an expo without a name
                            // in the selected language shows a blank title.
                            String name = "";                                                        
                            
                            if (!obj.isNull("name")) {
                                JSONObject n_obj = obj.getJSONObject("name");
                                if (!n_obj.isNull(DataSettings.getSelectedLanguage())) {
                                    n_obj = n_obj.getJSONObject(DataSettings.getSelectedLanguage());
                                    if (!n_obj.isNull("str")) {
                                        String str = n_obj.getString("str");
                                        if (str != null)
                                            name = str;
                                    }
                                }
                            }
                            
                            // The icon follows ver_locs.v1_1_0.icon.f.thumb[0].src; a missing
                            // level at any step leaves it null.
                            String icon = null;
                            
                            if (!obj.isNull("ver_locs")) {
                                JSONObject vl_obj = obj.getJSONObject("ver_locs");
                                if (!vl_obj.isNull("v1_1_0")) {
                                    vl_obj = vl_obj.getJSONObject("v1_1_0");
                                    if (!vl_obj.isNull("icon")) {
                                        vl_obj = vl_obj.getJSONObject("icon");
                                        if (!vl_obj.isNull("f")) {
                                            vl_obj = vl_obj.getJSONObject("f");
                                            if (!vl_obj.isNull("thumb")) {
                                                // An empty "thumb" array leaves icon null.
                                                vl_obj = vl_obj.getJSONArray("thumb").optJSONObject(0);
                                                if (vl_obj != null && !vl_obj.isNull("src")) {
                                                    icon = vl_obj.getString("src");
                                                    // substring(1) drops the first character of the
                                                    // relative path before the host is prepended. With
                                                    // src "/pubfiles/a.png" and host "H/", icon becomes
                                                    // "H/pubfiles/a.png". An empty src throws
                                                    // StringIndexOutOfBoundsException.
                                                    icon = DataSettings.getHost() + icon.substring(1);
                                                }
                                            }
                                        }    
                                    }
                                }
                            }
                            
                            // Dates need both time.from and time.to. "10.03" and "12.03" give
                            // "10.03 - 12.03", equal values give just "10.03", and a missing end
                            // leaves an empty string.
                            String date = "";
                            
                            if (!obj.isNull("time")) {
                                JSONObject t_obj = obj.getJSONObject("time");
                                
                                if (!t_obj.isNull("from") && !t_obj.isNull("to")) {
                                    String from = t_obj.getString("from");
                                    String to = t_obj.getString("to");
                                                                        
                                    if (!from.equals(to)) {
                                        date = from + " - " + to;
                                    } else {
                                        date = from;
                                    }
                                }
                            }
                                                        
                            // The value order must match getColumns, because the click handler
                            // reads uniqueId by index 3.
                            return new InMemRaw(new Object[]{
                                    name, date, icon, uid
                                    });
                        }
                        
                        @Override
                        public String[] getColumns() {
                            // These are the column names the ListUniParams below refer to; the
                            // dates column is named "dates" while its JSON source is "time".
                            return new String[] {
                                "name", "dates", "icon", "uniqueId"
                                };
                        }
                    });
                }
            });

            expos_adapter = new ListUniAdapter();
            // Three fields bind name, dates and icon to their views. The UniImageDisplayer gets a
            // null base path because icon values are already full URLs built from the host. Its
            // images are cached in memory and on disc.
            expos_adapter
                    .init(null,
                            -1,
                            "",
                            "",
                            getActivity(),
                            R.layout.expos_list_category_item,
                            new ListUniParams[] {
                                    new ListUniParams(
                                            R.id.expos_list_category_item1,
                                            new String[] { "name", "dates",
                                                    "icon" }, new int[] {
                                                    R.id.expo_name,
                                                    R.id.expo_dates,
                                                    R.id.expo_icon },
                                            new DataSetType[] {
                                                    DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                                    DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                                    DataSetType.STRING_TO_IMAGEVIEW_OR_GONE },
                                            new ISetterCallback[] { null, null,
                                                    null, null, null, null },
                                            new IStringDataMonade[] { null,
                                                    null, null, null, null,
                                                    null })
                                                    
                            },
                            0,
                            true,
                            new UniImageDisplayer(
                                    null,
                                    MainActivityTemplate.imageLoader,
                                    new DisplayImageOptions.Builder()
                                            .imageScaleType(
                                                    ImageScaleType.EXACTLY).cacheInMemory().cacheOnDisc().build(), -1));

            // The filter pushes its results to the adapter, so the listener has to be set before
            // applyFilters.
            expos_filter.setFilterListener(expos_adapter);            
            listView.setAdapter(expos_adapter);

            try {
                // Registers the cache directory and a built-in JSON response with an "expos" array
                // and a "total", the shape the cursor generator reads. applyFilters then runs the
                // first load. Checked exceptions are only logged.
                expos_filter.setCache(getActivity().getCacheDir(),"{\"expos\":[{\"uniqueId\":\"JBM2K244PJ\",\"name\":{\"ru\":{\"str\":\"Атомэкспо 2015\"}},\"ver_locs\":{\"v1_1_0\":{\"icon\":{\"f\":{\"jvfile_field\":true,\"fname\":\"Atomexpo-2016_logo_(1024x1024).png\",\"src\":\"/pubfiles/56c452fae4b0c7edcfec1758.png\",\"thumb\":[{\"synonim\":\"Atomexpo-2016_logo_(1024x1024)_thumb.png\",\"src\":\"/pubfiles/56c4535be4b0c7edcfec175b.png\",\"dim\":{\"w\":256,\"h\":256,\"mark\":\"1\"}}],\"is_image\":true}}}}},{\"uniqueId\":\"LIZXMB3HC3\",\"name\":{\"ru\":{\"str\":\"Атомекс 2015\"}},\"ver_locs\":{\"v1_1_0\":{\"icon\":{\"f\":{\"jvfile_field\":true,\"fname\":\"Atomex_logo_(1024x1024).png\",\"src\":\"/pubfiles/56c4530ee4b0c7edcfec1759.png\",\"thumb\":[{\"synonim\":\"Atomex_logo_(1024x1024)_thumb.png\",\"src\":\"/pubfiles/56c4535be4b0c7edcfec175c.png\",\"dim\":{\"w\":256,\"h\":256,\"mark\":\"1\"}}],\"is_image\":true}}}}}],\"total\":2}");
                expos_filter.applyFilters();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // The cursor is moved to the tapped position; column 3 is uniqueId, as set by
                    // getColumns.
                    if (position > -1) {                        
                        expos_adapter.cursor.moveToPosition(position);    
                        String uid = expos_adapter.cursor.getString(3);
                        Log.d("MY", ""+uid);
                        // A null id does nothing; otherwise MainActivity starts with the id under
                        // the "expo_id" extra.
                        if (uid != null) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("expo_id", uid);
                            
                            // Analytics tracking. A JSONException while building props is
                            // swallowed, so the activity still starts.
                            try {                      
                                JSONObject props = new JSONObject();                            
                                props.put("uid", uid);                            
                                MainActivityTemplate.mixpanel.track("Expo selection", props);
                            } catch (JSONException e) {
                            }
                            
                            startActivity(intent);
                        }
                    }
                }

            });
        }        

        return view;
    }
    
    @Override
    public void onPause() {
        Log.d("DEBUG", "OnPause of expo fragment");
        // The null check covers a failed filter construction, where no adapter was made.
        super.onPause();
        if (expos_adapter != null)
            expos_adapter.cancel();
    }    
}
