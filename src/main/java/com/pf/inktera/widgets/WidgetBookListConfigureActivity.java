/*
 * Configures a new home-screen book-list widget. The activity reads the widget id, loads the
 * available lists with a Spinner, and offers their names in a dialog. The chosen name is stored
 * per widget id, BooksAppWidgetProvider is sent an init broadcast, and the id is returned with
 * RESULT_OK.
 */
package com.pf.inktera.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Node;
import com.welbelor.preference.WidgetPref;

import java.util.List;

public class WidgetBookListConfigureActivity extends Activity {

    public static final boolean DEBUG = false;

	private int mAppWidgetId;
	private List<Node> mLists;

	private static final String TAG = Application.TAG("WidgetBookListConfigureActivity");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Set first so that leaving without a choice reports the widget as cancelled.
	    setResult(RESULT_CANCELED);
	    
	 // get the Intent that started this configure activity
	    Intent intent = getIntent();
	 // extract the appWidgetId from the Bundle
	    Bundle extras = intent.getExtras();
	    if (extras != null) {
	        // Without extras, mAppWidgetId keeps its default 0, which equals INVALID_APPWIDGET_ID,
	        // so the activity finishes.
	        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    }
	    
	    // if we weren't actually launched as a configure activity, close
	    if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	    	
	    	 new Spinner<Void, Void>(this, getString(R.string.widget_launcher_loading_lists)) {

					@Override
					protected void onSuccess(Void result) {
						
 						// An empty or missing result shows no dialog, and the result stays
 						// cancelled.
 						if (mLists != null && !mLists.isEmpty()) {
						
							
							String[] listNames = new String[mLists
									.size()];
							
							int i = 0;
							for (Node list : mLists) {
								listNames[i] = list.getName();
								i++;
							}
							
							AlertDialog.Builder builder = new AlertDialog.Builder(
									WidgetBookListConfigureActivity.this);
							builder.setTitle("Select a list");
							builder.setItems(listNames,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int item) {
											Node selection = mLists.get(item);
											setSelectedList(selection,
													mAppWidgetId);
										}
									});
				
							builder.show();
						}
					}

					@Override
					protected Void run(Void... params) throws Exception {
						
						// the store's lists: the children of its root
						mLists = BrunoApi.getInstance().getNode(null, null).getNodes();
						
						return null;
						
					
					}

	    	}.execute();

	    } else {
	    	finish();
	    }
	    
	    
	}
	
	private void setSelectedList (Node selection, int appWidgetId){

		SharedPreferences sp = getSharedPreferences(WidgetPref.CATEGORY.name(), 0);
		SharedPreferences.Editor editor = sp.edit();

		// Stores the list's name, not an id, under a per-widget key such as widget_list_id_42. The
		// list position is reset to 0.
		editor.putString("widget_list_id_" + appWidgetId, selection.getName());
		editor.putInt("widget_list_position_" + appWidgetId, 0);
		
		editor.commit();
		
		Intent i = new Intent(this, BooksAppWidgetProvider.class);
		// An explicit broadcast to the provider carrying this widget's id, so that only this
		// widget is initialised.
		i.setAction("com.pf.inktera.BooksAppWidget.ACTION_INIT");
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		this.sendBroadcast(i);

		// make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);

		finish();
		
	}

	



}
