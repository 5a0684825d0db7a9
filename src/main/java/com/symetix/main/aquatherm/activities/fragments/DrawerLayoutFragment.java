/*
 * Hosts the app's toolbar, left navigation drawer and the content frame where module screens are
 * shown. onCreateView must run first: it sets the static action bar, drawer and toggle that
 * backPressed, meCurrent and updateToolbar use, and it builds the drawer from
 * MainActivity.modules(). Tapping a row creates the module's fragment by reflection, clears every
 * entry this class counted on the back stack and puts the fragment in the frame. Child screens
 * push deeper screens through addFragmentToStack and report themselves through meCurrent.
 * backstackCount mirrors those pushes and decides whether the toolbar shows the drawer icon or an
 * up arrow.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.symetix.main.AppModuleSettigns;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.neoapplib.data.DataSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerLayoutFragment extends Fragment implements Stacker {

	public static String ARG_START_SCREEN = "ARG_START_SCREEN";
	
	public static String ABOUT_SCREEN = "About";
	public static String HTML_SCREEN = "Html";
	public static String MAIN_SCREEN = "Main";
	public static String SPEAKERS_SCREEN = "Speakers";
	public static String MAP_SCREEN = "Map";
	public static String INFO_SCREEN = "Info";
	public static String SEARCH_SCREEN = "Search";
	public static String NEWS_SCREEN = "News";
	public static String COMPANIES_SCREEN = "Companies";
	public static String SCHEDULE_SCREEN = "Schedule";
	public static String CABINET_SCREEN = "Cabinet";
	public static String FAVORITES_SCREEN = "Favorites";
	public static String USER_SCREEN = "Lead";
	public static String USERS_SCREEN = "Leads";
	public static String SCAN_SCREEN = "Scanning";
	public static String NOTE_SCREEN = "Note";
	public static String EVENT_INFO_SCREEN = "EventInfo";
	public static String COMPANY_DESCRIPTION_SCREEN = "CompanyDescr";
	public static String SPEAKER_INFO_SCREEN = "SpeakerInfo";

	/**
	 * Static, so the drawer callbacks and every instance share one title. It is reset by each
	 * push, each meCurrent call and each changeFragment.
	 */
	private static String navTitle = null;
	private static ActionBar ab = null;

    private static DrawerLayout drawerLayout = null;
    private static ActionBarDrawerToggle drawerToggle = null;
    
    private String screenName = ABOUT_SCREEN;
    private ModuleFragment moduleFrag = null;
    /**
     * Number of entries this class added to the back stack with addFragmentToStack. It is kept in
     * step by hand in backPressed and changeFragment, not read back from the FragmentManager.
     */
    private int backstackCount = 0;
    private StackableFragment currentFragment = null;
    private boolean drawerOpened = false;
    private View drawerHeader = null;
    private View mainView = null;
    
    @Override
	public void addFragmentToStack(StackableFragment fragment, String stackOpName, String navTitle) {
    	fragment.setStacker(this);
    	FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction tr = fm.beginTransaction();
		tr.replace(R.id.content_frame, fragment, stackOpName);
		tr.addToBackStack(stackOpName);
		tr.commit();
	    fragment.setTitle(navTitle);
	    backstackCount++;
	    DrawerLayoutFragment.navTitle = navTitle;
	    updateToolbar();
	}

    /**
     * Returns true when the back press was handled here, so the caller should not pop anything.
     * The current screen may consume it first. Otherwise one entry is counted off. At the root the
     * count would go to -1, so it is reset to 0 and the drawer is tried. With the drawer closed,
     * it is opened and true is returned. With it already open, false lets the activity handle
     * back.
     */
    public boolean backPressed(){
        boolean block = false;
        if (currentFragment != null)
            block = currentFragment.onBackPressed();
        boolean showldTryOpenDrawer = false;
        if ( !block ) {
            backstackCount--;
            if (backstackCount < 0) {
                showldTryOpenDrawer = true;
                backstackCount = 0;
            }
            // The data listener is cleared on every back press the screen does not consume,
            // including at the root.
            MainActivity.setDataUpdateListener(null);
        }
        Log.d("DRAWER", "backstackCount: " + backstackCount + " " + drawerOpened );
        if ( showldTryOpenDrawer ) {
            block = !drawerOpened;
            if ( block )
                drawerLayout.openDrawer(Gravity.LEFT);
        }
        updateToolbar();
        Log.d("DRAWER", "blocked: " + block );
        return block;
	}

    public int backStackSize(){
        return backstackCount;
    }

    @Override
    public void meCurrent(StackableFragment fragment) {
        // Called by a child screen once it is shown, so back presses reach it and the toolbar
        // title follows it.
        currentFragment = fragment;
        navTitle = fragment.getTitle();
        ab.setTitle(navTitle);
    }

    private void updateToolbar(){
        // Any pushed screen turns off the drawer icon. ActionBarDrawerToggle then shows the up
        // arrow and sends its taps to the navigation click listener set in onCreateView.
        if ( backstackCount > 0 ) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        else {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        drawerToggle.syncState();
    }
    
    @Override
    public void removeLastFragment() {
    	Log.d( "removeLastFragment", "removeLastFragment: " + backstackCount );
    	// With pushed screens present, this acts like a system back press. At the root it resets
    	// to the about.html page instead.
    	if ( backstackCount > 0 ) {
    		getActivity().onBackPressed();
    	}
    	else {
    		// return to home screen
    	    moduleFrag = new WebviewFragment();
    	    Bundle args = new Bundle();
    	    args.putString(ModuleFragment.ARG_HREF,  "about.html" );
    	    moduleFrag.setArguments(args);
    	    moduleFrag.setTitle(getResources().getText(R.string.info_title).toString());
    	    changeFragment( false );
    	}
    }
    
    /**
     * isNew true adds the fragment on top of the frame, which is used only for the first screen.
     * isNew false pops every counted back-stack entry and replaces the frame. When moduleFrag is
     * null the popping and the toolbar update still happen, but nothing is committed. The fragment
     * is tagged with the current screenName.
     */
    private void changeFragment(boolean isNew) {
	    Log.d("DRAWER FRAGMENT", "CHANGE FRAGMENT: " + moduleFrag );
	    if ( moduleFrag != null ) {
		    moduleFrag.setStacker(this);
		    navTitle = moduleFrag.getTitle();
	    }
	    FragmentManager fm = getActivity().getSupportFragmentManager();
    	FragmentTransaction tr = fm.beginTransaction();
    	if ( isNew ) {
    		if ( moduleFrag != null )
    			tr.add(R.id.content_frame, moduleFrag, screenName);
    	}
    	else {
			// For example, with backstackCount 2 this makes two popBackStack calls and leaves the
			// count at 0, so the new module starts with a fresh stack.
			while ( backstackCount > 0 ) {
				fm.popBackStack();
		        backstackCount--;
			}
    		if ( moduleFrag != null )
    			tr.replace(R.id.content_frame, moduleFrag, screenName);
    	}
    	if ( moduleFrag != null )
    		tr.commit();
    	updateToolbar();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.d( "FRAGMENT", "DrawerLayoutFragment create" );
	    Bundle arguments = getArguments();
	    // A start screen passed in arguments only changes screenName. onCreateView still shows the
	    // about page and uses that name as its tag.
	    if ( arguments != null )  {
	    	if ( arguments.containsKey(ARG_START_SCREEN) ) {
	    		screenName = arguments.getString(ARG_START_SCREEN);
	    	}
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d( "FRAGMENT", "DrawerLayoutFragment onCreateView" );		
	
        mainView = inflater.inflate(R.layout.slide_menu_fragment, container, false);

        // Initialize tool bar.
        Toolbar myToolbar = (Toolbar) mainView.findViewById(R.id.my_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);

        // Stored in a static field, so meCurrent and the drawer callbacks can set the title
        // without the activity.
        ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
        
        // Initialize navigation drawer.
        drawerLayout = (DrawerLayout) mainView.findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, myToolbar,
			R.string.app_name, R.string.app_name) {
		
	    /** Called when a drawer has settled in a completely closed state. */
		    @Override
		    public void onDrawerClosed(View view) {
		        super.onDrawerClosed(view);
                // The shared navTitle is restored on both open and close. drawerOpened is what
                // backPressed reads.
                ab.setTitle(navTitle);
                drawerOpened = false;
                Log.d("DRAWER", "drawer closed");
		    }
		
	    /** Called when a drawer has settled in a completely open state. */
		    @Override
		    public void onDrawerOpened(View drawerView) {
		        super.onDrawerOpened(drawerView);
                ab.setTitle(navTitle);
                drawerOpened = true;
                Log.d("DRAWER", "drawer opened");
		    }
		};

        // ActionBarDrawerToggle routes toolbar navigation clicks here only while the drawer
        // indicator is disabled, which means backstackCount > 0. As with back, the screen may
        // consume it; otherwise backPressed counts one entry off and that entry is popped.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (!backPressed())
                    fm.popBackStack();
            }
        });
        drawerToggle.syncState();
		// The toggle is also the drawer listener, so its onDrawerOpened and onDrawerClosed
		// overrides keep drawerOpened current.
		drawerLayout.setDrawerListener(drawerToggle);
		
		// Initialize navigation drawer menu.
		refreshDrawer();
		
	    // Init Modules screen.
		moduleFrag = new WebviewFragment();
	    Bundle args = new Bundle();
	    args.putString(ModuleFragment.ARG_HREF,  "about.html" );
	    moduleFrag.setArguments(args);
	    moduleFrag.setTitle(getResources().getText(R.string.info_title).toString());
	    changeFragment( true );

		final ImageView v = (ImageView) mainView.findViewById(R.id.button_about);
		
		// Fully transparent but still laid out, so its size can be measured below.
		v.setAlpha(0);

		final ViewTreeObserver observer = v.getViewTreeObserver();
		// Runs after layout, when the button has real dimensions. It stores them as the brand zone
		// size and then unregisters itself so it records them once. A failure to unregister is
		// ignored.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Log.d("GET METRICS", "setBrandZoneWidth: " + v.getWidth());
				Log.d("GET METRICS", "setBrandZoneHeight: " + v.getHeight());
				DataSettings.setBrandZoneWidth(v.getWidth());
				DataSettings.setBrandZoneHeight(v.getHeight());
				try {
			        observer.removeGlobalOnLayoutListener(this);
				}
				catch ( Exception e ) { }
			}

		});
		
		return mainView;
	}
    
    /**
     * Rebuilds the drawer list with one row per module, holding its name in the selected language
     * and its icon key. If there are no modules, the list is empty. It also rebuilds the optional
     * header image and the list background. It needs mainView, so it can be called only after
     * onCreateView.
     */
    public void refreshDrawer() {
		final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
    	List<AppModuleSettigns> modules = MainActivity.modules();
    	SlideMenuRowItem[] items = new SlideMenuRowItem[0];
    	if ( modules != null ) {
        	items = new SlideMenuRowItem[modules.size()];
            for ( int i=0; i<items.length; i++ ) {
            	AppModuleSettigns module = modules.get(i);
    			items[i] = new SlideMenuRowItem( module.getName(DataSettings.getSelectedLanguage()), module.awesome_ic );					
            }
    	}
		
		ListView drawerList = (ListView) mainView.findViewById(R.id.left_drawer);

        String sh_path = MainActivity.getIconsF().get("slide_header");

        if ( sh_path != null ) {
			// The old header is removed before a new one is added, so repeated refreshes never
			// stack headers. drawerHeader records whether a header exists, and the click listener
			// uses it to offset positions.
			if (drawerHeader != null) drawerList.removeHeaderView(drawerHeader);
			View headerV = inflater.inflate(R.layout.slidemenu_header, null, false);

			ImageView img = (ImageView) headerV.findViewById(R.id.background);
			img.setImageURI(Uri.fromFile(new File(sh_path)));

			drawerList.addHeaderView(headerV);
			drawerHeader = headerV;
        }
        else {
			if (drawerHeader != null) drawerList.removeHeaderView(drawerHeader);
			drawerHeader = null;
        }
		
		drawerList.setAdapter(new SlideMenuListViewAdapter(getActivity(), R.layout.slide_menu_list_item, items));
		drawerList.setOnItemClickListener(new SlideMenuItemClickListener());
        String sbg_path = MainActivity.getIconsF().get("slide_bg");
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Log.d("MY", "currentapiVersion: " + currentapiVersion);
        // Only on API levels above Jelly Bean (16) and when a slide_bg image path exists. Only the
        // current state of a StateListDrawable background is carried over, under its current
        // states. Any other background becomes an empty StateListDrawable.
        if (currentapiVersion > android.os.Build.VERSION_CODES.JELLY_BEAN && sbg_path != null) {
			Drawable background = drawerList.getBackground();
			StateListDrawable newDrawableList = new StateListDrawable();
			if ( background instanceof StateListDrawable ){
				Drawable currentDrawable = ((StateListDrawable)background).getCurrent();
				int[] states = ((StateListDrawable)background).getState();
				if ( currentDrawable instanceof LayerDrawable ) {
					LayerDrawable layer = (LayerDrawable)currentDrawable;
					Drawable[] drawables = new Drawable[layer.getNumberOfLayers()];
					for ( int i=0; i<layer.getNumberOfLayers(); i++ ){
						Drawable item = layer.getDrawable(i);
						// Each bitmap layer is redrawn so the background image fits the drawer
						// width and starts below the header. Other layers are kept unchanged.
						if ( item instanceof BitmapDrawable ) {
                            int shift_h = 0;
                            try {
                                int drawerWidth = (int) getResources().getDimension(R.dimen.slide_menu_width);
                                if ( sh_path != null ) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(sh_path)));
                                    // scale image
                                    int bm_w = bitmap.getWidth();
                                    shift_h = bitmap.getHeight();
                                    // Header height scaled to the drawer width with integer
                                    // division. For example, drawerWidth 300 and a 600x200 header
                                    // give shift_h = 300*200/600 = 100.
                                    shift_h = drawerWidth * shift_h / bm_w;
                                }

                                Bitmap bitmap_bg = BitmapFactory.decodeStream(new FileInputStream(new File(sbg_path)));
                                // scale image
                                int bm_w = bitmap_bg.getWidth();
                                int bm_h = bitmap_bg.getHeight();
                                // Background height scaled the same way. A 600x1200 image with
                                // drawerWidth 300 gives bm_h 600, so the new bitmap is 300x700
                                // with the image drawn from y = 100.
                                bm_h = drawerWidth * bm_h / bm_w;
                                bm_w = drawerWidth;

                                Bitmap.Config conf = Bitmap.Config.ARGB_8888;

                                Bitmap bmp = Bitmap.createBitmap(drawerWidth, bm_h + shift_h, conf); // this creates a MUTABLE bitmap
                                Canvas canvas = new Canvas(bmp);

                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                                // draw the background below the header
                                canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap_bg, bm_w, bm_h, false), 0, shift_h, paint);

                                Log.d("MY", "drawerWidth: " + drawerWidth + " : " + bm_w + " : " + bm_h);

                                BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
                                bd.setGravity(Gravity.TOP | Gravity.LEFT);
                                drawables[i] = bd;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // If either image file is missing, the original layer is kept.
                                drawables[i] = item;
                            }
						}
						else drawables[i] = item;
					}
					LayerDrawable new_ld = new LayerDrawable(drawables);
					newDrawableList.addState(states, new_ld);
				}
			}
			drawerList.setBackground(newDrawableList);			
		}
    }

    private class SlideMenuItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	Log.d("DRAWER FRAGMENT", "onItemClick: " + position + " " + id);
        	int shift = 0;
        	// With a header, ListView position 0 is the header, so module indexes are shifted by
        	// one and header taps are ignored.
        	if ( drawerHeader != null ) {
        		shift = 1;
        		if ( position == 0 ) return ;
        	}

        	AppModuleSettigns module = MainActivity.modules().get(position - shift);
			String moduleType = module.type;
        	Log.d("DRAWER FRAGMENT", "moduleType: " + moduleType + " " + (position - shift));
			Object object = null;
        	// The module type is mapped to a fragment class name, which is created through its
        	// public no-argument constructor.
        	String className = MainActivityTemplate.modulesMap.get(moduleType);
        	// Cleared first, so an unknown type, a failed construction or a non-ModuleFragment
        	// class all leave it null and fall back to the about page below.
        	screenName = null;
			if ( className != null ) {
				Log.d("DRAWER FRAGMENT", "className: " + className);
				Class<?> clazz;
				try {
					clazz = Class.forName( className );
					Constructor<?> ctor = clazz.getConstructor();
					object = ctor.newInstance();
		        	Log.d("DRAWER FRAGMENT", "object: " + object);
				    if ( object instanceof ModuleFragment ) {
			        	moduleFrag = (ModuleFragment)object;
			        	if ( moduleType.equals("map") ) {
			        		screenName = MAP_SCREEN;
			        	}
			        	else if ( moduleType.equals("catalog") ) {
			        		screenName = COMPANIES_SCREEN;
			    	        Bundle args = new Bundle();
			    	        // Catalog, schedule and speakers screens receive the module's filters.
			    	        // The catalog also gets the venued flag.
			    	        args.putLongArray(ModuleFragment.ARG_FILTERS, module.filters);
			    	        args.putBoolean(ModuleFragment.ARG_IS_VENUED, module.venued);
			    	        moduleFrag.setArguments(args);
			        	}
			        	else if ( moduleType.equals("schedule") ) {
			        		screenName = SCHEDULE_SCREEN;
			    	        Bundle args = new Bundle();
			    	        args.putLongArray(ModuleFragment.ARG_FILTERS, module.filters);
			    	        moduleFrag.setArguments(args);
			        	}
			        	else if ( moduleType.equals("news") ) {
			        		screenName = NEWS_SCREEN;
			        	}
			        	else if ( moduleType.equals("info") ) {
			        		screenName = INFO_SCREEN;
			        	}
			        	else if ( moduleType.equals("favorites") ) {
			        		screenName = FAVORITES_SCREEN;
			        	}
			        	else if ( moduleType.equals("speakers") ) {
			        		screenName = SPEAKERS_SCREEN;
			    	        Bundle args = new Bundle();
			    	        args.putLongArray(ModuleFragment.ARG_FILTERS, module.filters);
			    	        moduleFrag.setArguments(args);
			        	}
			        	else if ( moduleType.equals("search") ) {
			        		screenName = SEARCH_SCREEN;
			        	}
			        	else if ( moduleType.equals("main") ) {
			        		screenName = MAIN_SCREEN;
			        	}
			        	else if ( moduleType.equals("html") ) {
			        		screenName = HTML_SCREEN;
			        		Bundle args = new Bundle();
			        		// Without a link, the HTML screen gets an empty argument bundle.
			        		if ( module.link != null ) {
			        			args.putString(ModuleFragment.ARG_HREF, module.link);
			        		}
			        	    moduleFrag.setArguments(args);
                        }
			        	moduleFrag.setTitle(module.getName(DataSettings.getSelectedLanguage()));
				    }
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			Log.d("DRAWER FRAGMENT", "screenName: " + screenName);
        	
			// Also covers a ModuleFragment whose type matched none of the branches above: the
			// created fragment is replaced by the about page.
			if ( screenName == null ) {
	        	screenName = ABOUT_SCREEN;
	        	moduleFrag = new WebviewFragment();
	    	    Bundle args = new Bundle();
	    	    args.putString(ModuleFragment.ARG_HREF,  "about.html" );
	    	    moduleFrag.setArguments(args);
	    	    moduleFrag.setTitle(getResources().getText(R.string.info_title).toString());
			}

            try {
                JSONObject props = new JSONObject();
                props.put("moduleType", moduleType);
                MainActivityTemplate.mixpanel.track("SlideMenuClicked", props);
            }
            catch ( JSONException e ) { }

			// A drawer selection always starts from the module root, with the earlier pushed
			// screens popped.
			changeFragment( false );
			drawerLayout.closeDrawers();
        }
    }

    private class SlideMenuRowItem {
        public final String title;
        public final String faIcon;

        public SlideMenuRowItem(String title, String faIcon) {
            this.title = title;
            this.faIcon = faIcon;
        }
    }

    private class SlideMenuListViewAdapter extends ArrayAdapter<SlideMenuRowItem> {

        Context context;
        int resourceId;

        public SlideMenuListViewAdapter(Context context, int resourceId, SlideMenuRowItem[] items) {
            super(context, resourceId, items);
            this.context = context;
            this.resourceId = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Rows are reused through the view holder stored as the tag. The icon is cleared
        	// first, so a recycled row never shows a previous row's icon.
        	SlideMenuRowItem rowItem = getItem(position);

            LayoutInflater mInflater = ((LayoutInflater) context.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE));

            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(resourceId, null);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.item_title);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.txtTitle.setText( rowItem.title );
            holder.imageView.setImageDrawable(null);

            if ( rowItem.faIcon != null ) {
            	try {
	                // The icon size in dp is taken from the title's text size in pixels. An
	                // unknown icon key throws IllegalArgumentException and leaves no icon.
	                holder.imageView.setImageDrawable(new IconDrawable(getContext(), rowItem.faIcon)
	                        .colorRes(R.color.slide_menu_txt).sizeDp((int) holder.txtTitle.getTextSize()));
            	}
            	catch ( IllegalArgumentException e ) {
            	}
            }

            return convertView;
        }

        private class ViewHolder {
            TextView txtTitle;
            ImageView imageView;
        }
    }
}
