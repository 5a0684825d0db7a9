/*
 * Edits a free-text note for one favourite entry and saves it when the user goes back. onCreate
 * reads the existing note, the favourite type name and the id from the arguments. onCreateView
 * registers with the stacker, fills and focuses the text field and forces the soft keyboard open.
 * onBackPressed writes the current text through Profile.addToNotes and hides the keyboard again.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteFragment extends StackableFragment  
{
	public static String ARG_NOTE = "note";
	public static String ARG_TYPE = "viewType";
	public static String ARG_ID = "id";
	
	private String note = null;
	
	private FavoriteType ft;

	private Long id;
	
	private View myview = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			if (bundle.containsKey(ARG_NOTE)) {
				note = bundle.getString(ARG_NOTE);
				Log.d("FRAGMENT", "NoteFragment note: " + note);
			}
			
			if (bundle.containsKey(ARG_TYPE)) {
				// valueOf needs the exact enum constant name; an unknown name throws
				// IllegalArgumentException.
				ft = FavoriteType.valueOf(bundle.getString(ARG_TYPE));
			}
			
			if (bundle.containsKey(ARG_ID)) {
				// getLong yields a primitive that is boxed here; without the key, id stays null
				// and is passed as null when saving.
				id = (Long) bundle.getLong(ARG_ID);
			}
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		stacker.meCurrent(this);
		myview = inflater.inflate(R.layout.note_fragment, container, false);
		
		try
		{
			JSONObject properties = new JSONObject();
			properties.put ("screen", "Note");
			MainActivityTemplate.mixpanel.track("Screen opened", properties);
		}
		catch (JSONException e) {}
		
		final EditText et = (EditText) myview.findViewById(R.id.note_edit);
		if (note!=null){
			et.setText(note);
		}	
		// Focus plus a forced keyboard lets typing start at once; onBackPressed hides the keyboard
		// again.
		et.requestFocus();

		((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		return myview;
	}
		
	@Override
	public boolean onBackPressed() 
	{
		Log.d("MY","KEYCODE_BACK");

		// The field is looked up again from the saved root view, so the text saved is whatever is
		// shown when back is pressed, including an empty string.
		final EditText et = (EditText) myview.findViewById(R.id.note_edit);
		Profile.addToNotes(id, ft, et.getText().toString());

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myview.getWindowToken(), 0);
		return false;
	}
}
