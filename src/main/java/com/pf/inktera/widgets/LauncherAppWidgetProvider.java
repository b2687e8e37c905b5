/*
 * Drives a home-screen widget that opens the user's current book in the reader, or points them to
 * the library, store or login when there is no such book. onUpdate picks a view per widget id,
 * each show method builds its layout, and attachButtonIntents adds the shared library and store
 * buttons. The show methods read the provider's context field, so onReceive and onUpdate set it
 * before any of them runs. refresh lets other code force a redraw of every placed instance through
 * a private broadcast.
 */
package com.pf.inktera.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.pf.bruno.R;
import com.pf.inktera.activities.account.LoginActivity;
import com.pf.inktera.activities.rmsdk.ReaderActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.core.Application;
import com.welbelor.core.CoverImageManager;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;

import java.net.ConnectException;
import java.util.List;

public class LauncherAppWidgetProvider extends AppWidgetProvider {
    public static final boolean DEBUG = false;

    public static final String TAG = Application.TAG("LauncherWidget");

    /**
     * Private action sent by refresh. onReceive answers it by updating every instance of this
     * provider.
     */
    private static final String ACTION_FORCE_UPDATE = "LAUNCHER_UPDATE_SELF";

    /**
     * Set in onReceive and onUpdate, and used by the show methods to build layouts and intents.
     */
    private Context context;
    /**
     * Id of the widget being built, so the outer catch in onUpdate can put an error message on
     * that widget. Holds -1 until the first one.
     */
    private int updatingId = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            final String action = intent.getAction();
            if (ACTION_FORCE_UPDATE.equals(action)) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                ComponentName componentName = new ComponentName(context, LauncherAppWidgetProvider.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                // With no placed instances the update is skipped.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    onUpdate(context, appWidgetManager, appWidgetIds);
                }
            } else {
                super.onReceive(context, intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Without a network connection nothing is redrawn, and each widget keeps its last
            // views.
            if (NetworkUtil.isNetworkConnected(context)) {

                final int N = appWidgetIds.length;
                this.context = context;
                // Perform this loop procedure for each App Widget that belongs to this provider
                for (int i = 0; i < N; i++) {
                    int appWidgetId = appWidgetIds[i];
                    updatingId = appWidgetId;

                    // Get the layout for the App Widget
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_launcher);
                    // Logged-out users see a message whose tap opens LoginActivity.
                    if (!BrunoApi.getInstance().isLoggedIn()) {
                        views = showMessage(context.getString(R.string.widget_launcher_not_registered));
                    } else {
                        try {
                            // The choice runs in this order: the last read book, then the first
                            // downloaded local order item, then a no-downloads view if local items
                            // exist, then a no-purchases view.
                            OrderItem book = BrunoApi.getInstance().getLastReadBook();
                            if (book == null) {
                                List<OrderItem> books = BrunoApi.getInstance().getLocalOrderItems();
                                if (books != null && books.size() > 0) {
                                    boolean downloadedBook = false;
                                    for (OrderItem item : books) {
                                        if (item.isDownloaded()) {
                                            views = showBook(item);
                                            downloadedBook = true;
                                            break;
                                        }
                                    }

                                    if(!downloadedBook) {
                                        views = showNoBooksDownloaded();
                                    }
                                } else {
                                    views = showNoBooksPurchased();
                                }
                            } else {
                                views = showBook(book);
                            }
                        } catch (ConnectException | RestException e) {
                            // Connection and API errors become a message view for this widget, and
                            // the loop goes on to the next id.
                            views = showMessage(context.getString(R.string.connect_error));
                        }
                    }

                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            }
        } catch (Exception e) {
            // Any other exception ends the loop, and only the widget being built when it was
            // thrown gets this message. Widgets after it in the array are not updated on this
            // pass.
            if (updatingId != -1) {
                RemoteViews views = showMessage("Error fetching book details.");
                appWidgetManager.updateAppWidget(updatingId, views);
            }
        }
    }

    private RemoteViews showNoBooksPurchased() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_launcher_no_books);
        attachButtonIntents(views);

        Intent intent = new Intent(context, BookstoreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Taps on this layout open the store front, using request code 0.
        final PendingIntent launch = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_launcher_whole_view, launch);

        return views;
    }

    private RemoteViews showNoBooksDownloaded() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_launcher_no_books);
        attachButtonIntents(views);

        // Taps open the library entry of BookstoreActivity, and the minor text is swapped for the
        // no-downloads string.
        Intent intent = BookstoreActivity.newIntentAtLibrary(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent launch = PendingIntent.getActivity(context, 3, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_launcher_whole_view, launch);
        views.setTextViewText(R.id.widget_launcher_minor_text, context.getString(R.string.widget_launcher_no_books_downloaded));

        return views;
    }

    private RemoteViews showMessage(String message) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_launcher_error);
        views.setTextViewText(R.id.widget_launcher_message, message);

        // Every message, including connect errors, opens LoginActivity on tap.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent launch = PendingIntent.getActivity(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_launcher_whole_view, launch);
        return views;
    }

    /**
     * Build the widget views showing the given book, opening it
     * in the reader when tapped.
     */
    public RemoteViews showBook(OrderItem book)
            throws ConnectException, RestException {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_launcher_book);
        attachButtonIntents(views);

        Intent detailIntent = new Intent(context, ReaderActivity.class);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The reader receives the order item's id under libraryItemId.
        detailIntent.putExtra("libraryItemId", book.id);

        final PendingIntent detailPending = PendingIntent.getActivity(context, 5, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bmp = null;

        int pixelCoverWidth = context.getResources().getDimensionPixelSize(R.dimen.book_row_cover_image_width);
        int pixelCoverHeight = context.getResources().getDimensionPixelSize(R.dimen.book_row_cover_image_height);

        if (book != null) {
            // The cover falls back to the bundled drawable when CoverImageManager returns null.
            bmp = CoverImageManager.getInstance().getImage(book.thumbnailUrl);
            views.setOnClickPendingIntent(R.id.widget_launcher_whole_view, detailPending);
            views.setTextViewText(R.id.widget_launcher_book_title, book.getName());
        } else {
            showMessage("Error fetching book details.");
        }

        if (bmp != null) {
            views.setImageViewBitmap(R.id.widget_launcher_cover_image, bmp);
        } else {
            views.setImageViewResource(R.id.widget_launcher_cover_image, R.drawable.book_cover);
        }

        return views;
    }

    /**
     * Wires the library and store buttons that the book and no-book layouts share. Both open
     * BookstoreActivity, one through its library entry intent. Every PendingIntent of this widget
     * has its own request code (0 to 5): with FLAG_UPDATE_CURRENT a shared code would overwrite the
     * one made before it.
     */
    public void attachButtonIntents(RemoteViews views) {
        Intent intent = BookstoreActivity.newIntentAtLibrary(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent libraryPending = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent storeIntent = new Intent(context, BookstoreActivity.class);
        storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent storePending = PendingIntent.getActivity(context, 2, storeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_launcher_library_btn, libraryPending);
        views.setOnClickPendingIntent(R.id.widget_launcher_store_btn, storePending);
    }

    public static void refresh() {
        // Sends an explicit broadcast to this provider through the application context, so it can
        // be called without an Activity. onReceive turns it into onUpdate for all instances.
        Intent i = new Intent(Application.getContext(), LauncherAppWidgetProvider.class);
        i.setAction(ACTION_FORCE_UPDATE);
        Application.getContext().sendBroadcast(i);
    }
}
