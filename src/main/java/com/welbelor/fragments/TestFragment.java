/*
 * A throwaway screen of test buttons for local and remote LastPosition records. onCreateView
 * inflates the test_buttons layout and wires four buttons. Three of them run their work inside a
 * Spinner, whose run body does the database and network calls and whose onSuccess shows a short
 * "Done" toast. Insert uses findOrCreate under a long key, while update and delete look up the
 * "cats" key with find. The fourth button only asks BackgroundNetworkService to start pushing.
 */
package com.welbelor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.core.Application;
import com.welbelor.core.BackgroundNetworkService;

public class TestFragment extends Fragment {

	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;

	public static final boolean	DEBUG = false;
	private static final String	TAG = Application.TAG("TestFragment");


	/**
	 * Builds a bare instance with no arguments Bundle, so the fragment carries no state of its own
	 * through recreation.
	 */
	public static TestFragment newInstance() {
		TestFragment frag = new TestFragment();
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Replaces whatever fragment occupies the given container with a new TestFragment.
	public static void highjackContainer( FragmentTransaction ft, int viewId ) {
		TestFragment mFragment = TestFragment.newInstance();
		ft.replace(viewId, mFragment);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		// The view is inflated with attachToRoot false, because the fragment framework attaches
		// the returned view to the container itself.
		View layout1 = inflater.inflate(R.layout.test_buttons, container, false);

		button1 = (Button) layout1.findViewById(R.id.test_button1);
		button1.setText( "Insert Last Position" );
		button1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				(new Spinner<Void,Void>(TestFragment.this.getActivity(), "trying...") {
					@Override
					protected Void run(Void... params) throws Exception {
						LastPosition row = LastPosition.findOrCreate( "cats/with/path/elements" );
						row.setDevice( "android" );
						row.setHumanProgress( "page 1" );
						row.setProgress( 0.5 );
						row.setLocator( "dogs" );
						// The row is saved locally before remotePut, so if the remote call throws
						// out of run, the local change is already stored.
						row.save();
						row.remotePut();
						return null;
					}
					// A duration of 0 is Toast.LENGTH_SHORT.
					protected void onSuccess(Void result) { Toast.makeText(context, "Done", 0).show(); }
				}).execute(new Void[0]);
			}
		});

		button2 = (Button) layout1.findViewById(R.id.test_button2);
		button2.setText( "Start Background Pusher..." );
		button2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BackgroundNetworkService.startPushing();
			}
		});

		button3 = (Button) layout1.findViewById(R.id.test_button3);
		button3.setText( "Update Last Position" );
		button3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				(new Spinner<Void,Void>(TestFragment.this.getActivity(), "trying...") {
					@Override
					protected Void run(Void... params) throws Exception {
						LastPosition row = LastPosition.find( "cats" );
						row.setLocator( "dogs B" );
						// Math.random() gives a progress in [0, 1), so each press pushes a visibly
						// different value.
						row.setProgress( Math.random() );
						row.save();
						row.remotePut();
						return null;
					}
					protected void onSuccess(Void result) { Toast.makeText(context, "Done", 0).show(); }
				}).execute(new Void[0]);
			}
		});

		button4 = (Button) layout1.findViewById(R.id.test_button4);
		button4.setText( "Delete Position" );
		button4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				(new Spinner<Void,Void>(TestFragment.this.getActivity(), "trying...") {
					@Override
					protected Void run(Void... params) throws Exception {
						LastPosition row = LastPosition.find( "cats" );
						// The remote delete runs first; if it throws, run exits before the local
						// row is deleted.
						row.remoteDelete();
						row.delete();
						return null;
					}
					protected void onSuccess(Void result) { Toast.makeText(context, "Done", 0).show(); }
				}).execute(new Void[0]);
			}
		});

		return layout1;
	}
}
