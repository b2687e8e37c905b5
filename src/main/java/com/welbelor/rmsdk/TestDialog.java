/*
 * A debug dialog that lists its own methods whose names start with "test" and runs the one the
 * user taps, looking each up and calling it by reflection. The cases exercise Adobe DRM activation
 * and deactivation, account and reading-preference resets, library notifications, Cognito dataset
 * creation, syncing and deletion, DataSuperset size tests, and a captive-portal check. Background
 * work runs through Spinner subclasses or Application's background executors, and results come
 * back as toasts, alert dialogs or log lines. The Cognito helpers share the mSpinner field, which
 * cogSynchronize sets and each of its sync callbacks dismisses on the UI thread.
 */
package com.welbelor.rmsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.DRMProcessorClientListener;
import com.peldevo.dlreader.jni.RMActivationRecord;
import com.pf.bruno.R;
import com.pf.inktera.activities.account.AccountActivity;
import com.pf.inktera.activities.account.HelpActivity;
import com.pf.inktera.activities.rmsdk.OptionsHelper;
import com.pf.inktera.activities.store.PrintersRowActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.aws.DataSuperset;
import com.welbelor.aws.SyncProvider;
import com.welbelor.core.Application;
import com.welbelor.core.DownloadService;
import com.welbelor.fragments.NewLibraryItemController;
import com.welbelor.model.Account;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.BrunoApi;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ResponsePref;
import com.welbelor.preference.StorePref;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.CaptivePortalChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class TestDialog extends DialogFragment {
    public static final String TAG = Application.TAG("TestDialog");
    public static final boolean DEBUG = false;


    /**
     * Holds the activation dialog most recently opened by testShowActivateDialog; a later call
     * replaces it.
     */
    AdobeIdDialog adobeIdDialog;
    /**
     * Progress dialog created by cogSynchronize and dismissed by whichever of its sync callbacks
     * fires; a second sync started before the first finishes overwrites it, so only the newer one
     * is dismissed by later callbacks.
     */
    ProgressDialog mSpinner;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the dialog theme in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Sherlock_Light_Dialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates with a null parent, so the layout's own root parameters are used; the view must
        // contain the R.id.list ListView that onActivityCreated looks up.
        View layout = inflater.inflate(R.layout.toc_dialog,null,false);

        getDialog().setTitle("Test Options");

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Builds the list from reflectOptions, which caches its result, so the adapter and the
        // click handler index the same list and a tapped position maps back to the right name.
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, reflectOptions());

        // getView() is not null here because onCreateView has already returned the layout.
        ListView list = (ListView) getView().findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-reads the cached option list rather than asking the adapter; both are the
                // same list object after the first call.
                List<String> meths = reflectOptions();
                String option = meths.get(position);
                processOption(option);
            }
        });

    }

    List<String> options;
    /**
     * Scans the declared methods once and stores each name starting with "test" with those four
     * letters removed. For example, testActInfo becomes "ActInfo" and test_Notify_Changes becomes
     * "_Notify_Changes". Methods such as __test_Cognito_Connect, cognitoAddData and showDataset do
     * not start with "test" and are not listed. getDeclaredMethods returns methods in no
     * particular order, so the list order is set by that first call and the cache keeps it steady
     * afterwards.
     */
    List<String> reflectOptions() {
        if ( options == null ) {
            options = new ArrayList<String>();
            for ( java.lang.reflect.Method meth : this.getClass().getDeclaredMethods() ) {
                if ( meth.getName().startsWith("test") ) {
                    options.add(meth.getName().substring(4));
                }
            }
        }

        return options;
    }

    void processOption(String opt) {
        // Restores the "test" prefix removed by reflectOptions, so "ActInfo" becomes "testActInfo"
        // again.
        String methnam = "test"+opt;
        try {
            Toast.makeText(getActivity(),"Invoking "+methnam,Toast.LENGTH_SHORT).show();
            // Looks up a method with no parameters; every listed test method takes none, and
            // getDeclaredMethod can reach the package-private ones because they are declared on
            // this class.
            java.lang.reflect.Method meth = this.getClass().getDeclaredMethod(methnam);
            meth.invoke(this);
        } catch (Exception e) {
            // Any lookup or invocation failure is shown to the user and logged. This covers only
            // errors thrown while the method runs on this call; errors thrown later in background
            // tasks or click handlers are not caught here.
            ActivityUtil.showErrorDialog(getActivity(), getString(R.string.error), e.getMessage());
            Log.e("Inktera","Error executing "+methnam,e);
        }
    }

    /**
     * Refreshes the DRM activation records in the background and shows the user name and user ID
     * of each.
     */
    void testActInfo() {
        new Spinner<Void,List<RMActivationRecord>>(getActivity()) {


            @Override
            protected List<RMActivationRecord> run(Void... params) throws Exception {
                DRMProcessorClient drm = DRMProcessorClient.getInstance();
                // Updates the records before reading them, so the list reflects the DRM
                // processor's current state rather than an earlier snapshot.
                drm.updateActivationRecords();
                List<RMActivationRecord> recs = drm.getActivations();
                return recs;
            }

            @Override
            protected void onSuccess(List<RMActivationRecord> result) {
                StringBuffer sb = new StringBuffer();
                // A null list gets its own message; an empty list falls to the else branch and
                // shows "0 records found".
                if ( result == null ) {
                    sb.append("No Activation Records found");
                }else {
                    // Pluralises only when the count is not 1: one record gives "1 record found"
                    // and three give "3 records found", each followed by a blank line before the
                    // per-user lines.
                    sb.append(result.size())
                            .append(" record")
                            .append(result.size() != 1 ? "s" : "")
                            .append(" found\n\n");

                    for (RMActivationRecord rec : result) {
                        sb.append("user: ").append(rec.getUsername()).append(" [").append(rec.getUserID()).append("]\n\n");
                    }
                }
                Log.d(TAG,sb.toString());
                ActivityUtil.showMessage(getActivity(), "Activation Info", sb.toString());

            }
        }.execute();
    }

    /**
     * Calls the Adobe deactivation in the background, then reports either the worst error that
     * AdobeApi collected or a success message.
     */
    void testDeactivate() {
        new Spinner<Void,Void>(getActivity()) {

            @Override
            protected Void run(Void... params) throws Exception {
                AdobeApi.getInstance().deactivateAdobe();
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                // The outcome is read from AdobeApi's static error state rather than from the
                // task's result, which is always null.
                if ( AdobeApi.hasErrors() ) {
                    AdobeApi.showWorstError(getActivity(),AdobeApi.getErrors());
                } else {
                    ActivityUtil.showMessage(getActivity(),getString(R.string.success),"Device deactivated");
                }
            }
        }.execute();

    }

    /**
     * Opens the activation dialog and shows the activated email only through the success listener;
     * nothing is shown if activation does not succeed.
     */
    void testShowActivateDialog() {
        adobeIdDialog = new AdobeIdDialog();

        adobeIdDialog.setOnSuccess(new AdobeIdDialog.OnSuccessListener() {
            @Override
            public void onSuccess(String email) {
                ActivityUtil.showMessage(getActivity(),getString(R.string.success),"Successfully activated email: "+email);
            }
        });

        adobeIdDialog.show(getActivity().getSupportFragmentManager(),"AdobeIdDialog");
    }

    void testActivateDefault() {
        // The account is read once on the calling thread and captured for the background task; run
        // dereferences it without a null check.
        final Account account = BrunoApi.getInstance().getCurrentAccount();
        new Spinner<Void,Void>(getActivity()) {

            @Override
            protected Void run(Void... params) throws Exception {
                AdobeApi.getInstance().activateAdobe(account.adobeEmail, account.adobePassword, "test-dialog");
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                if ( AdobeApi.hasErrors() ) {
                    // On errors, the handling is passed to AdobeApi.handleErrors with a null final
                    // argument; without errors, the success message names the email that was used.
                    AdobeApi.getInstance().handleErrors(getActivity(), AdobeApi.getErrors(), null);
                } else {
                    ActivityUtil.showMessage(getActivity(),getString(R.string.success),"Device activated with "+account.adobeEmail);
                }
            }
        }.execute();

    }

    void testNetworkSSError() {
        // Passes a made-up SSLException so the network SSL error UI can be seen without a real
        // handshake failure.
        ActivityUtil.showNetworkSSLError(getActivity(), new SSLException("SSL Handshake was naughty"));
    }

    void testAccountActivity() {
        Intent i = new Intent(getActivity(), AccountActivity.class);
        startActivity(i);
    }

    void testShowJoinAdobe() {

        final JoinAccountDialog dialog = new JoinAccountDialog();

        dialog.show(getActivity().getSupportFragmentManager(), "JoinAdobe");
    }

    /**
     * Starts activation of joined accounts on the RMSDK executor, and reports the result through a
     * DRM listener rather than through onSuccess, which does nothing.
     */
    void testCallActivateJoins() {

        new Spinner<Void,Void>(getActivity()) {

            @Override
            protected Void run(Void... params) throws Exception {
                // The listener is registered on the shared DRMProcessorClient singleton on every
                // invocation of this test, and it is never unregistered here.
                final DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {

                    @Override
                    public void onActivationFinished(Set<String> messages) {

                        // A non-empty message set counts as failure: each message is logged and
                        // the worst one is shown. A null or empty set counts as success, shown on
                        // the UI thread through runOnUiThreadSafely.
                        if ( messages != null && !messages.isEmpty() ) {
                            for ( String msg : messages ) {
                                Log.d(TAG, "[onActivationFinished] message => " + msg);
                            }
                            AdobeApi.showWorstError(getActivity(), messages);
                        } else {
                            ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtil.showMessage(getActivity(), getString(R.string.success), "Successfully Activations");
                                }
                            });
                        }
                    }
                };

                DRMProcessorClient drm = DRMProcessorClient.getInstance();
                drm.registerListener(drmListener);
                // Registration comes first so that the listener is in place before activation can
                // report that it has finished.
                drm.activateJoinedAccounts();

                return null;
            }

            @Override
            protected void onSuccess(Void result) {
            }
        }.executeOnExecutor(Application.getRMSDKExecutor());

    }

    void testShowMultiActivation() {
        MultiActAccountDialog dialog = new MultiActAccountDialog();

        // Reuses JoinAccountDialog's listener type; the callback dismisses the dialog itself
        // before showing the success message.
        dialog.setOnSuccess(new JoinAccountDialog.OnSuccessListener() {
            @Override
            public void onSuccess(DialogInterface di, String email, String userId, String vendor) {
                di.dismiss();
                ActivityUtil.showMessage(getActivity(),getString(R.string.success),"Successfully activated "+email);
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "JoinAdobe");
    }

    /**
     * After confirmation, removes the Adobe email and password from the stored account JSON and
     * saves the result as the local account.
     */
    void testBreakAdobeAccount() {
        new AlertDialog.Builder(getActivity())
                .setMessage("This will set the local account.adobeEmail/Password to blank\n\n\nAre you sure?")
                .setPositiveButton("Break It!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the raw ACCOUNT response stored in preferences, with null as the
                        // default when nothing has been saved.
                        String json = PreferenceManager.getInstance().getString(ResponsePref.ACCOUNT,null);
                        try {
                            JSONObject o = new JSONObject(json);
                            o.remove("adobe_email");
                            o.remove("adobe_password");
                            // Parses a new Account from the trimmed JSON so that the saved object
                            // and the saved JSON string match.
                            Account acct = new Account();
                            acct.parse(o);
                            BrunoApi.getInstance().saveLocalAccount(o.toString(), acct);
                        }catch(Exception e) {
                            // Any parse or save error is rethrown unchecked from the click
                            // handler, outside processOption's try block.
                            throw new RuntimeException(e);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                })
        .show();
    }

    void testShowHelpTooManyActivations() {
        // Opens the help screen, passing the integer 4 to HelpActivity.startActivity.
        HelpActivity.startActivity(getActivity(), 4);
    }

    void testClearReadingPrefs() {

        new AlertDialog.Builder(getActivity())
                .setMessage("Reset Reading Preferences?\n\n\nAre you sure?")
                .setPositiveButton("Reset!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms; the negative button just closes the
                        // alert.
                        new OptionsHelper().resetOptions();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                })
                .show();
    }

    void test_Notify_Changes() {
        NewLibraryItemController controller = new NewLibraryItemController();
        // Passes the local order items to the controller so it compares them with what it stored
        // last time and notifies about the differences.
        controller.notifyChangesSinceLastTime(getActivity(), BrunoApi.getInstance().getLocalOrderItems());
    }

    void test_Clear_Previous_Library_Items() {
        // Joining an empty list stores a delimited value with no items under
        // PREVIOUS_LIBRARY_ITEMS, so the next comparison has nothing earlier to match against.
        final String delimited = TextUtils.join(",", Collections.emptyList());
        PreferenceManager.getInstance().put(StorePref.PREVIOUS_LIBRARY_ITEMS, delimited);
    }

    void test_Clear_Local_Order_Items() {
        // Clears the list returned by getLocalOrderItems and then removes the stored ORDER_ITEMS
        // preference.
        BrunoApi.getInstance().getLocalOrderItems().clear();
        PreferenceManager.getInstance().remove(ResponsePref.ORDER_ITEMS);
    }

    /**
     * Its name begins with "__", so reflectOptions does not list it; when an account exists it
     * runs an empty background task and shows a toast.
     */
    public void __test_Cognito_Connect() {
        final Account account = BrunoApi.getInstance().getCurrentAccount();
        if ( account != null ) {
            new Spinner<Void,Void>(getActivity(),"Running...") {

                @Override
                protected Void run(Void... params) throws Exception {
                    return null;
                }

                @Override
                protected void onSuccess(Void result) {
                    Toast.makeText(getActivity(),"SyncProvider created",Toast.LENGTH_SHORT).show();
                }
            }.execute();
        } else {
            Log.d(TAG,"[testCognito] no account yet");
        }
    }

    /**
     * Creates a dataset named "test_" plus Math.round(Math.random()*100), giving a number from 0
     * to 100; a random value of 0.427 becomes 42.7, which rounds to 43, so the name is "test_43".
     * Two calls can produce the same name and write into the same dataset.
     */
    public void cognitoAddData() {
        final String newSet = "test_"+Math.round(Math.random()*100);
        final Account account = BrunoApi.getInstance().getCurrentAccount();
        if ( account != null ) {
            new Spinner<Void,Void>(getActivity(),"Running...") {

                @Override
                protected Void run(Void... params) throws Exception {

                    // The writes only go to the dataset obtained from the sync provider; this
                    // method does not call synchronize, so syncing waits for the Sync or Delete
                    // buttons in showDataset.
                    Dataset dataset = Application.getSyncProvider().getDataset(newSet);
                    dataset.put("random", String.valueOf(Math.random()));
                    // java.sql.Date's toString formats only the date part, in yyyy-mm-dd form, so
                    // the time of day is dropped.
                    dataset.put("time", String.valueOf(new java.sql.Date(System.currentTimeMillis())));

                    dataset.put("Build.BOARD", Build.BOARD);
                    dataset.put("Build.BOOTLOADER", Build.BOOTLOADER);
                    dataset.put("Build.BRAND", Build.BRAND);
                    dataset.put("Build.CPU_ABI", Build.CPU_ABI);
                    dataset.put("Build.CPU_ABI2", Build.CPU_ABI2);
                    dataset.put("Build.DEVICE", Build.DEVICE);
                    dataset.put("Build.DISPLAY", Build.DISPLAY);
                    dataset.put("Build.FINGERPRINT", Build.FINGERPRINT);
                    dataset.put("Build.HARDWARE", Build.HARDWARE);
                    dataset.put("Build.HOST", Build.HOST);
                    dataset.put("Build.ID", Build.ID);
                    dataset.put("Build.MANUFACTURER", Build.MANUFACTURER);
                    dataset.put("Build.MODEL", Build.MODEL);
                    dataset.put("Build.PRODUCT", Build.PRODUCT);
                    dataset.put("Build.RADIO", Build.RADIO);
                    dataset.put("Build.TAGS", Build.TAGS);
                    // Build.TIME is in milliseconds, and it is formatted as a date the same way as
                    // the "time" field.
                    dataset.put("Build.TIME", new java.sql.Date(Build.TIME).toString());
                    dataset.put("Build.TYPE", Build.TYPE);
                    dataset.put("Build.UNKNOWN", Build.UNKNOWN);
                    dataset.put("Build.USER", Build.USER);

                    return null;
                }

                @Override
                protected void onSuccess(Void result) {
                    // Shows the records just written, read back through showDataset.
                    showDataset(newSet);
                }
            }.execute();
        } else {
            Log.d(TAG,"[testCognito] no account yet");
        }

    }

    /**
     * Asks Application to reset its sync provider; later calls to Application.getSyncProvider go
     * through Application again.
     */
    public void testCognitoReset() {
        Application.resetSyncProvider();
    }

    /**
     * Lists the provider's datasets, using DatasetMetadata.toString for each row, and offers
     * buttons to add one random dataset or NUM_DATASETS generated ones.
     */
    public void testCognito() {
        final SyncProvider syncProvider = Application.getSyncProvider();
        new AlertDialog.Builder(getActivity())
                .setTitle("Datasets: "+syncProvider.getDatasetMetadataList().size())
                .setAdapter(new ArrayAdapter<DatasetMetadata>(getActivity(),android.R.layout.simple_list_item_1,syncProvider.getDatasetMetadataList())
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Fetches the metadata list again and indexes it by the tapped row, which
                        // relies on the list keeping the order it had when the adapter was built.
                        DatasetMetadata set = syncProvider.getDatasetMetadataList().get(which);
                        showDataset(set.getDatasetName());
                    }
                })
                .setNegativeButton("Add Dataset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cognitoAddData();
                    }
                })
                .setNeutralButton("Add "+NUM_DATASETS+" Datasets", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The progress dialog cannot be cancelled and its maximum is NUM_DATASETS,
                        // so it closes only once that many sync callbacks have reported.
                        final ProgressDialog progress = new ProgressDialog(getActivity());
                        progress.setCancelable(false);
                        progress.setTitle("Creating "+NUM_DATASETS+" Datasets...");
                        progress.setIndeterminate(false);
                        progress.setProgress(0);
                        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progress.setMax(NUM_DATASETS);
                        progress.show();
                        Application.executeBackground(new Runnable() {
                            @Override
                            public void run() {
                                for ( int i = 0; i < NUM_DATASETS; i++ ) {
                                    // Names are zero-padded to four digits, giving test_0000
                                    // through test_0099 for 100 datasets; each gets NUM_FIELDS
                                    // fields, field_00 through field_09, with values from 0 up to
                                    // 1000.
                                    final Dataset dataset = syncProvider.getDataset(String.format("test_%04d",i));
                                    for ( int j = 0; j < NUM_FIELDS; j++ ) {
                                        dataset.put(String.format("field_%02d",j),String.valueOf(Math.random()*1000));
                                    }
                                    // Each dataset is synchronized separately, so up to
                                    // NUM_DATASETS sync requests can be running at once.
                                    dataset.synchronize(new Dataset.SyncCallback() {
                                        @Override
                                        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                                            // Success and failure both add one step, so the bar
                                            // counts finished syncs whatever their outcome.
                                            incProgress();
                                        }

                                        @Override
                                        public void onFailure(DataStorageException dse) {
                                            incProgress();
                                        }

                                        @Override
                                        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                                            // Returning true from the conflict, deletion and merge
                                            // callbacks lets each sync carry on without asking the
                                            // user.
                                            return true;
                                        }

                                        @Override
                                        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                                            return true;
                                        }

                                        @Override
                                        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                                            return true;
                                        }


                                        private void incProgress(){
                                            // The increment has to run on the UI thread because
                                            // the sync callbacks may come from other threads;
                                            // after the 100th increment the progress reaches
                                            // NUM_DATASETS and the dialog closes.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.incrementProgressBy(1);
                                                    if ( progress.getProgress() >= NUM_DATASETS ) {
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                })
                .setPositiveButton("Close",null)
                .show();
    }

    /**
     * Number of datasets created by the bulk button, used as both the progress maximum and the
     * loop bound.
     */
    static final int NUM_DATASETS = 100;
    /**
     * Fields written into each bulk-created dataset.
     */
    static final int NUM_FIELDS = 10;

    public void showDataset(String datasetName) {
        final SyncProvider syncProvider = Application.getSyncProvider();
        final Dataset dataset = syncProvider.getDataset(datasetName);
        // Reads the records once; the adapter and the click handler share this list, so a tapped
        // index matches the row shown.
        final List<Record> records = dataset.getAllRecords();
        new AlertDialog.Builder(getActivity())
                .setTitle("Dataset: "+datasetName)
                .setAdapter(new ArrayAdapter<Record>(getActivity(),android.R.layout.simple_list_item_1,records)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Record rec = records.get(which);
                        rec.isDeleted();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the dataset deleted locally, then syncs by name so the deletion is
                        // carried out through cogSynchronize's callbacks.
                        dataset.delete();
                        cogSynchronize(datasetName);

                    }
                })
                .setNeutralButton("Sync", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cogSynchronize(datasetName);

                    }
                })
                .setPositiveButton("Close",null)
                .show();
    }

    /**
     * Syncs the named dataset on a background thread through the provider's synchronizeIfPossible
     * and reports the outcome in a dialog. It does nothing except log when there is no current
     * account.
     */
    public void cogSynchronize(final String datasetName) {

        final SyncProvider syncProvider = Application.getSyncProvider();
        Account account = BrunoApi.getInstance().getCurrentAccount();
        if ( account != null ) {
            // Created before the background task starts so that every callback can dismiss it;
            // each of the five callbacks calls mSpinner.dismiss on the UI thread.
            mSpinner = ActivityUtil.spinner(getActivity(), "Running...");
            Application.executeBackground(new Runnable() {

                @Override
                public void run() {
                    final Dataset dataset = syncProvider.getDataset(datasetName);
                    syncProvider.synchronizeIfPossible(dataset, new Dataset.SyncCallback() {
                        @Override
                        public boolean onConflict(Dataset dataset, final List<SyncConflict> conflicts) {
                            // Collects one "local => …, remote => …" line for each conflicting
                            // pair; a null or empty list leaves the text blank.
                            StringBuffer sb = new StringBuffer();
                            if ( conflicts != null && !conflicts.isEmpty() ) {
                                for ( SyncConflict conf : conflicts ) {
                                    sb.append("[onConflict] local => "+conf.getLocalRecord()+", remote => "+conf.getRemoteRecord()).append("\n\n");
                                }
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSpinner.dismiss();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("[onConflict]")
                                            .setMessage("conflicts => "+sb.toString())
                                            .setPositiveButton(R.string.okay,null)
                                            .show();
                                }
                            });
                            // Returning false from onConflict stops this sync instead of resolving
                            // the conflicts.
                            return false;
                        }

                        @Override
                        public boolean onDatasetDeleted(Dataset dataset, final String datasetName) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSpinner.dismiss();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("[onDatasetDeleted]")
                                            .setMessage("deletedName => "+datasetName)
                                            .setPositiveButton(R.string.okay,null)
                                            .show();
                                }
                            });
                            // Returning true lets the Cognito client remove the local copy of a
                            // dataset that was deleted remotely.
                            return true;
                        }

                        @Override
                        public boolean onDatasetsMerged(Dataset dataset, List<String> mergedDatasetNames) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSpinner.dismiss();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("[onDatasetsMerged]")
                                            .setMessage("Successfully synched. \n" + TextUtils.join(",",mergedDatasetNames))
                                            .setPositiveButton(R.string.okay,null)
                                            .show();
                                }
                            });
                            // Returning false here ends the sync after the merge is reported, even
                            // though the dialog text says "Successfully synched".
                            return false;
                        }

                        @Override
                        public void onFailure(final DataStorageException exception) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSpinner.dismiss();
                                    ActivityUtil.showErrorDialog(getActivity(),getString(R.string.error),"Could not sync. Error: "+exception.getMessage());
                                }
                            });

                        }

                        @Override
                        public void onSuccess(Dataset dataset, final List<Record> newRecords) {
                            // Lists the records returned by the sync, each separated by a blank
                            // line.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSpinner.dismiss();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("[onSuccess]")
                                            .setMessage("Successfully synched. \n"+ TextUtils.join("\n\n",newRecords))
                                            .setPositiveButton(R.string.okay,null)
                                            .show();
                                }
                            });

                        }
                    });
                }
            });
        } else {
            Log.d(TAG, "[testCognito] no account yet");
        }
    }

    /**
     * Writes 600 entries with random UUID keys and values "test0" through "test599" into
     * "test_deleted", syncs with remote winning, then removes every key and syncs again.
     */
    public void test_Dataset_delete_size() {
        Application.executeBackground(new Runnable() {
            @Override
            public void run() {
                final SyncProvider syncProvider = Application.getSyncProvider();

                Dataset ds = syncProvider.getDataset("test_deleted");
                for ( int i = 0; i < 600; i++ ) {
                    ds.put(UUID.randomUUID().toString(), "test"+i);
                }
                syncProvider.synchronizeRemoteWins(ds);
                // Removes each key listed by getAll after the first sync, so the second sync sends
                // those deletions.
                for ( Map.Entry<String,String> entry : ds.getAll().entrySet() ) {
                    ds.remove(entry.getKey());
                }
                syncProvider.synchronizeRemoteWins(ds);
            }
        });
    }

    /**
     * Fills the DataSuperset "test_by_size" with ten entries, keys bytes20-00 through bytes20-09,
     * all holding the same fixed string, then syncs with remote winning.
     */
    public void test_DataSuperset_by_size() {
        Application.executeBackground(new Runnable() {
            @Override
            public void run() {
                final SyncProvider syncProvider = Application.getSyncProvider();

                DataSuperset ds = syncProvider.getDataSuperset("test_by_size");
                String bytes20 = "34567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012";
                for ( int i = 0; i < 10; i++ ) {
                    ds.put(String.format("bytes20-%02d", i), bytes20);
                }
                syncProvider.synchronizeRemoteWins(ds);
            }
        });
    }

    /**
     * Logs every key and value of the named DataSuperset on a background thread; the call returns
     * before the logging is done.
     */
    public void dumpDataSuperset(final String dsname) {
        Application.executeBackground(new Runnable() {
            @Override
            public void run() {
                final SyncProvider syncProvider = Application.getSyncProvider();

                DataSuperset ds = syncProvider.getDataSuperset(dsname);
                for ( Map.Entry<String,String> entry : ds.entrySet() ) {
                    Log.d(TAG,"entry "+entry.getKey()+" => "+entry.getValue());
                }
            }
        });
    }

    public void test_DataSuperset_by_size_dump() {
        dumpDataSuperset("test_by_size");
    }

    /**
     * Stores 15 entries in "test_by_qty" with keys bytes-00 through bytes-14, each holding its own
     * key plus " - 0123456789", so entry 3 is "bytes-03 - 0123456789". It then syncs with remote
     * winning and dumps the set.
     */
    public void test_DataSuperset_by_quantity() {
        Application.executeBackground(new Runnable() {
            @Override
            public void run() {
                final SyncProvider syncProvider = Application.getSyncProvider();

                DataSuperset ds = syncProvider.getDataSuperset("test_by_qty");
                String bytes = " - 0123456789";
                for ( int i = 0; i < 15; i++ ) {
                    String foo = String.format("bytes-%02d",i);
                    ds.put(foo,foo+bytes);
                }
                syncProvider.synchronizeRemoteWins(ds);
                // The dump is queued as a separate background task once the sync call has
                // returned.
                dumpDataSuperset("test_by_qty");
            }
        });
    }

    public void testSpinner_Assert_Error() {
        new Spinner<Void,Void>(getActivity()) {

            @Override
            protected Void run(Void... params) throws Exception {
                // Throws an AssertionError, which is an Error and not an Exception, from the
                // background run so that Spinner's handling of that case can be seen.
                throw new AssertionError("Test Assert errors");
            }

            @Override
            protected void onSuccess(Void result) {
            }
        }.execute();
    }

    public void testPrints_Row() {
        getActivity().startActivity(new Intent(getActivity(), PrintersRowActivity.class));
    }

    public void testSystemExit() {
        // Shuts down the download service before asking Application to exit.
        DownloadService.shutdown(getActivity());
        Application.exit();
    }

    public void testCaptivePortal() {
        new Spinner<Void,Void>(getActivity()) {

            // Written by run in the background and read by onSuccess; it stays false if run does
            // not assign it.
            boolean isCaptive = false;

            @Override
            protected Void run(Void... params) throws Exception {
                isCaptive = CaptivePortalChecker.getInstance().isCaptivePortal();
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Captive Portal")
                        .setMessage("is captive portal: "+isCaptive)
                        .show();

            }
        }.execute();
    }
}
