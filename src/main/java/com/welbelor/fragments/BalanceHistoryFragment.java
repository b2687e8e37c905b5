/*
 * Shows the transaction history of one PIN balance as a list. onCreate picks the balance, first
 * from a hosting BalanceHistoryActivity and otherwise from the arguments set by newInstance, then
 * builds an adapter over mTransactions. onCreateView attaches that adapter to a ListView. onResume
 * calls initData while the list is empty, and initData loads the history for the balance type
 * through BrunoApi inside a Spinner task, then replaces the adapter contents. The
 * runningInitListData flag stops a second load from starting while one is pending.
 */
package com.welbelor.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.account.BalanceHistoryActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.PinBalance;
import com.welbelor.model.PinTxn;

import java.util.ArrayList;
import java.util.List;

public class BalanceHistoryFragment extends android.support.v4.app.Fragment {
    private static final String TAG = Application.TAG(BalanceHistoryFragment.class.getSimpleName());
    private static final boolean DEBUG = false;
    private static final String BALANCE_ARG = "BALANCE";

    /**
     * Backing list of the adapter: clear and add on the adapter change it, and onResume checks
     * whether it is empty to decide whether to load.
     */
    final List<PinTxn> mTransactions = new ArrayList<PinTxn>();
    ArrayAdapter<PinTxn> mTxnAdapter;
    PinBalance mBalance;

    /**
     * Set before the task starts and cleared in both onSuccess and onException, so a failed load
     * still lets a later initData try again.
     */
    boolean runningInitListData = false;

    public static BalanceHistoryFragment newInstance(PinBalance balance) {
        BalanceHistoryFragment frag = new BalanceHistoryFragment();
        Bundle args = new Bundle();
        args.putParcelable(BALANCE_ARG, balance);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mTransactions and the adapter across configuration changes, so
        // onResume after a rotation finds a filled list and skips the reload.
        setRetainInstance(true);

        if (getActivity() instanceof BalanceHistoryActivity) {
            mBalance = ((BalanceHistoryActivity) getActivity()).getPinBalance();
        }
        // The activity's balance wins, and the argument is used only when the host is another
        // activity or gave null.
        if (mBalance == null && getArguments() != null) {
            mBalance = getArguments().getParcelable(BALANCE_ARG);
        }

        // getView is overridden to inflate balance_txn_row itself, so rows do not rely on the
        // layout resource passed here.
        mTxnAdapter = new ArrayAdapter<PinTxn>(getActivity().getApplicationContext(), -1, mTransactions) {
            // Looks up a child TextView, caching it in the row's tags
            TextView textView(View layout, int resourceId) {
                // Each tag is keyed by its resource id, so every field has its own slot, and
                // findViewById runs only the first time a row view is seen.
                TextView result = (TextView) layout.getTag(resourceId);
                if (result == null) {
                    result = (TextView) layout.findViewById(resourceId);
                    layout.setTag(resourceId, result);
                }
                return result;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row already holds its cached TextViews in its tags, so only new rows
                // are inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.balance_txn_row, null);
                }
                TextView title = textView(convertView, R.id.title);
                TextView subtitle = textView(convertView, R.id.subtitle);
                TextView value = textView(convertView, R.id.value);

                PinTxn txn = getItem(position);
                title.setText(txn.description);
                subtitle.setText(txn.formattedCreatedAt());
                value.setText(txn.value);
                return convertView;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.list_view, container, false);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setAdapter(mTxnAdapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTransactions.isEmpty()) {
            initData();
        }
    }

    public void onClickBalanceRow(View view) {

    }

    public void initData() {
        if (!runningInitListData) {
            runningInitListData = true;
            new Spinner<Void, List<PinTxn>>(getActivity(), getString(R.string.spinner_loading)) {

                @Override
                protected void onException(Exception exception) {
                    runningInitListData = false;
                    super.onException(exception);
                }

                @Override
                protected void onSuccess(List<PinTxn> balances) {
                    runningInitListData = false;
                    // Clearing before adding makes each load replace the rows rather than append
                    // to them.
                    mTxnAdapter.clear();
                    for (PinTxn balance : balances) {
                        mTxnAdapter.add(balance);
                    }
                    mTxnAdapter.notifyDataSetChanged();
                }

                @Override
                protected List<PinTxn> run(Void... params) throws Exception {
                    return BrunoApi.getInstance().pinHistory(mBalance.type);
                }

            }.execute();
        }
    }
}
