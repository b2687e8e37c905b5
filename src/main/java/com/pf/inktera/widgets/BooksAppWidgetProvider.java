/*
 * Drives a home-screen widget that pages through the titles of a named store list, one title at a
 * time. Each widget instance keeps its list name and position in private preferences keyed by its
 * id. onUpdate reads these and hands off to doUpdate, which fetches the list, wraps the position
 * into range, saves it and pushes the views from buildUpdate. The prev and next buttons are
 * broadcasts back to this provider that carry the widget id, list name and current position, and
 * onReceive turns them into doUpdate calls one step away. Failures and empty lists end in an error
 * layout whose paging buttons still work.
 */
package com.pf.inktera.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.CoverImageManager;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Edition;
import com.welbelor.model.Node;
import com.welbelor.preference.WidgetPref;
import com.welbelor.util.RestException;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;

import org.apache.http.auth.AuthenticationException;

/**
 * A Book Carousel Widget!
 */
public class BooksAppWidgetProvider extends AppWidgetProvider {
    public static final boolean DEBUG = false;
    private static final String TAG = Application.TAG("BooksAppWidgetProvider");

    /**
     * Extra keys shared by getPendingIntent, which writes them into button broadcasts, and
     * onReceive, which reads them back.
     */
    public static final String EXTRA_APPWIDGET_ID = "appWidgetId";
    public static final String EXTRA_LIST_NAME = "nameOfList";
    public static final String EXTRA_POSITION = "position";
    /**
     * Preference key prefixes to which the widget id is appended, so widget 7's position lives
     * under widget_list_position_7 in the WidgetPref.CATEGORY preferences.
     */
    public static final String PREFS_NAME_PREFIX = "widget_list_id_";
    public static final String PREFS_POS_PREFIX = "widget_list_position_";

    /**
     * Custom broadcast actions handled by onReceive. INIT redraws from saved state, while NEXT and
     * PREV move one title from the position in the extras.
     */
    public static final String ACTION_PREV = "com.pf.inktera.BooksAppWidget.ACTION_PREV";
    public static final String ACTION_NEXT = "com.pf.inktera.BooksAppWidget.ACTION_NEXT";
    public static final String ACTION_INIT = "com.pf.inktera.BooksAppWidget.ACTION_INIT";
    private boolean prefetch = false;

    /**
     * updates all bookwidget instances
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            String name = "";
            int position = 0;

            // Missing keys give an empty name and position 0.
            SharedPreferences prefs = context.getSharedPreferences(WidgetPref.CATEGORY.name(), Context.MODE_PRIVATE);
            name = prefs.getString(PREFS_NAME_PREFIX + appWidgetId, "");
            position = prefs.getInt(PREFS_POS_PREFIX + appWidgetId, 0);
            
            if (name != null) {
                doUpdate(context, appWidgetId, name, position);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        // The system's broadcasts (APPWIDGET_UPDATE, DELETED, ...) go to the normal dispatch.
        if (!ACTION_INIT.equals(action) && !ACTION_NEXT.equals(action) && !ACTION_PREV.equals(action)) {
            super.onReceive(context, intent);
            return;
        }
        if (extras != null) {
            // -1 marks a broadcast without a widget id, and such a broadcast is ignored. A missing
            // position reads as 0.
            int appWidgetId = extras.getInt(EXTRA_APPWIDGET_ID, -1);
            String name = extras.getString(EXTRA_LIST_NAME);
            int position = extras.getInt(EXTRA_POSITION);
            if (appWidgetId != -1) {
                if (ACTION_INIT.equals(action)) {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    prefetch = true;
                    // INIT ignores the name and position in the extras and redraws from what is
                    // saved in preferences for this widget.
                    onUpdate(context, mgr, new int[] { appWidgetId });
                }
                else if (ACTION_NEXT.equals(action)) {
                    pageForward(context, appWidgetId, name, position);
                }
                else if (ACTION_PREV.equals(action)) {
                    pageBackward(context, appWidgetId, name, position);
                }
            }
        }
    }

    public void pageForward(Context context, int appWidgetId, String name, int position) {
        // The position may step past either end here because doUpdate wraps it. For example, NEXT
        // from the last of 5 titles (index 4) asks for 5, which is shown as index 0.
        doUpdate(context, appWidgetId, name, position + 1);
    }

    public void pageBackward(Context context, int appWidgetId, String name, int position) {
        // From index 0 this asks for -1, which doUpdate wraps to the last title.
        doUpdate(context, appWidgetId, name, position - 1);
    }

    /**
     * Build the widget views for the given book, or an error state
     * when no book is available.
     */
    public RemoteViews buildUpdate(Context context, int appWidgetId, String listName, int position, Edition book, String originalItemRecordNumber)
            throws ConnectException {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_books);

        if (book == null) {
            Toast.makeText(context, "Error getting book info for widget.", Toast.LENGTH_LONG).show();
            showErrorViews(context, appWidgetId, views, listName, position);
        }
        else {
            try {
                // A null bitmap or any exception here leaves the bundled book_cover drawable
                // instead.
                Bitmap b = CoverImageManager.getInstance().getImage(book.thumbnailUrl);
                if (b != null) {
                    views.setImageViewBitmap(R.id.widget_books_cover_image, b);
                }
                else {
                    views.setImageViewResource(R.id.widget_books_cover_image, R.drawable.book_cover);
                }
            }
            catch (Exception e) {
                views.setImageViewResource(R.id.widget_books_cover_image, R.drawable.book_cover);
            }

            views.setTextViewText(R.id.widget_books_list_name_text, listName);
            // The stored position is 0-based and the label is 1-based, so index 0 shows "1".
            views.setTextViewText(R.id.widget_books_position_text, "" + (position + 1));
            views.setTextViewText(R.id.widget_books_author_text, book.getJoinContributors());
            views.setTextViewText(R.id.widget_books_title_text, book.name);
            views.setTextViewText(R.id.widget_books_price_text, book.getDisplayPrice());
            views.setTextViewText(R.id.widget_books_buy_now_text, context.getString(R.string.widget_books_buy_now));

            Intent detailIntent = new Intent(context, BookDetailActivity.class);
            // The detail screen receives the title id as a string.
            detailIntent.putExtra("mTitleIdOrUuid", String.valueOf(book.titleId));
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // one detail PendingIntent per widget instance, so one widget does not cancel another's
            final PendingIntent detailPending = PendingIntent.getActivity(context, appWidgetId, detailIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_books_view, detailPending);
            views.setOnClickPendingIntent(R.id.widget_books_buy_view, detailPending);

            // The buttons carry the position currently shown, not the next one. onReceive adds or
            // subtracts one when they fire.
            views.setOnClickPendingIntent(R.id.widget_books_prev_btn,
                    getPendingIntent(context, appWidgetId, listName, position, ACTION_PREV));
            views.setOnClickPendingIntent(R.id.widget_books_next_btn,
                    getPendingIntent(context, appWidgetId, listName, position, ACTION_NEXT));
        }

        return views;
    }

    /**
     * Uses the same layout as a found book, with the text blanked and no detail tap. Prev and next
     * stay wired, so the user can page past a title that failed to load.
     */
    private void showErrorViews(Context context, int appWidgetId, RemoteViews views, String listName, int position) {
        views.setImageViewResource(R.id.widget_books_cover_image, R.drawable.book_cover);
        views.setTextViewText(R.id.widget_books_list_name_text, listName);
        views.setTextViewText(R.id.widget_books_position_text, "" + (position + 1));
        views.setTextViewText(R.id.widget_books_author_text, "");
        views.setTextViewText(R.id.widget_books_title_text, "Unknown book");
        views.setTextViewText(R.id.widget_books_price_text, "");
        views.setTextViewText(R.id.widget_books_buy_now_text, "");
        views.setOnClickPendingIntent(R.id.widget_books_prev_btn,
                getPendingIntent(context, appWidgetId, listName, position, ACTION_PREV));
        views.setOnClickPendingIntent(R.id.widget_books_next_btn,
                getPendingIntent(context, appWidgetId, listName, position, ACTION_NEXT));

    }

    /**
     * Build a PendingIntent to be used as a onClick listener
     * for a button on the widget. This will be a broadcast
     * to this BooksAppWidgetProvider
     */
    public PendingIntent getPendingIntent(Context context, int appWidgetId, String listName, int position, String action) {
        Intent intent = new Intent(context, BooksAppWidgetProvider.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(EXTRA_LIST_NAME, listName);
        intent.putExtra(EXTRA_POSITION, position);
        // A random data URI makes each intent differ under Intent.filterEquals. Every call
        // therefore yields a separate PendingIntent, and FLAG_CANCEL_CURRENT does not cancel the
        // other button's intent or another widget's.
        intent.setData(Uri.parse(Double.valueOf(Math.random()).toString()));
        final PendingIntent pending = PendingIntent.getBroadcast(context, (int)Math.random(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pending;
    }

    public Edition getCatItemFromList(Context context, List<Edition> entries, int position) throws ConnectException, RestException, AuthenticationException {
        final Edition book;
        if (entries != null && !entries.isEmpty()) {
            // The caller must pass an index inside the list, and doUpdate wraps it first. Null or
            // empty entries give null, which buildUpdate shows as the error views.
            book = entries.get(position);
        }
        else {
            book = null;
        }
        return book;
    }

    /**
     * The titles of the store list (a child of the store's root) with this name; an empty list,
     * which getCatItemFromList treats as no book, when no list has the name.
     */
    public List<Edition> getNodeEntriesFromName(Context context, String name) throws ConnectException, RestException {
        // The root node is fetched on every call and child lists are matched by exact name. If
        // names repeat, the first match wins.
        for (Node list : BrunoApi.getInstance().getNode(null, null).getNodes()) {
            if (list.getName().equals(name)) {
                return BrunoApi.getInstance().getNode(list.id, null).getTitles();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Loads the list in the background and shows its title at the position; paging past either
     * end wraps around. The shown position is saved for this widget, so onUpdate shows it again.
     */
    public void doUpdate(final Context context, final int appWidgetId, final String listName, final int position) {
        new Spinner<Void, Edition>(context, null) {
            // Starts as the requested position and is replaced by the wrapped index once the list
            // size is known. With an empty list it stays unwrapped.
            int shown = position;

            @Override
            protected Edition run(Void... params) throws Exception {
                List<Edition> entries = getNodeEntriesFromName(context, listName);
                if (!entries.isEmpty()) {
                    // The double modulo keeps negative positions in range. With size 5, position
                    // -1 gives (-1 + 5) % 5 = 4, and position 7 gives (2 + 5) % 5 = 2.
                    shown = (position % entries.size() + entries.size()) % entries.size();
                }
                Edition book = getCatItemFromList(context, entries, shown);
                if (book != null) {
                    CoverImageManager.getInstance().getImage(book.thumbnailUrl); // cached for buildUpdate
                }
                return book;
            }

            @Override
            protected void onSuccess(Edition book) {
                // Success and failure both end in show, so the widget is redrawn and the position
                // saved either way. A failure passes null and gets the error views.
                show(book);
            }

            @Override
            protected void onException(Exception e) {
                show(null);
            }

            void show(Edition book) {
                // commit writes synchronously, so the saved position is in place before the redraw
                // and a later onUpdate shows the same title.
                context.getSharedPreferences(WidgetPref.CATEGORY.name(), Context.MODE_PRIVATE).edit()
                        .putInt(PREFS_POS_PREFIX + appWidgetId, shown).commit();
                try {
                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, buildUpdate(context, appWidgetId, listName, shown, book, null));
                } catch (ConnectException e) {
                }
            }
        }.execute();
    }
}
