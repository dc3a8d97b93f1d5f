/*
 * Builds and caches the rows of a home-screen list widget. onDataSetChanged queries a content
 * provider for this widget's rows and turns each one into a RemoteViews row, storing the rows and
 * their ids in two parallel lists. getCount, getItemId and getViewAt serve from that cache, but
 * each first calls checkForDataChange, which rebuilds the cache when the forced-refresh flag is
 * set, the cache is empty or the list id in the prefs has changed. lastRefresh is static, so all
 * factory instances share one minimum five-second spacing between rebuilds.
 */
package com.galsanor.tasks.widget2.nativescroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.R;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.widget2.ScrollProvider;
import com.galsanor.tasks.widget2.WidgetHelper;
import com.galsanor.tasks.widget2.WidgetPrefs;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NativeScrollFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Per-widget preferences: they supply the list id, the forced-refresh flag, the widget id used
     * in the query URI and the row formatting.
     */
    private WidgetPrefs prefs;
    private Context context;
    private static final String[] QUERY_COLUMNS = {
            "_id",
            "task_description",
            "heading",
            "click_uri",
            "indent_text",
            "task_description_short",
            "task_description_unformatted",
            "task_color_image"
    };

    /**
     * Parallel lists: rowIds at index i holds the _id of the row at rowData index i. A row is
     * added to both lists only after it is fully built, so their lengths always match.
     */
    private ArrayList<RemoteViews> rowData = new ArrayList<RemoteViews> ();
    private ArrayList<Long> rowIds = new ArrayList<Long> ();
    /**
     * The list id the cache was built for, compared with the prefs to detect a switch of list.
     */
    private long listId;
    private WidgetHelper widgetHelper;

    public NativeScrollFactory(Context c, int appWidgetId) {
        super();
        context = c;
        prefs = new WidgetPrefs (c, appWidgetId);
        widgetHelper = new WidgetHelper (c);
    }

    /**
     * This value is shared by every widget, so a rebuild for one widget also delays non-forced
     * rebuilds for the others.
     */
    private static long lastRefresh = 0;
    private static final long refreshWaitMillis = 5000;

    @Override
    public synchronized void onDataSetChanged() {
        // Example: a non-forced call 3000 ms after the last rebuild, with the same list and rows
        // cached, returns and keeps the old rows. Math.abs matters if the clock is set back: a
        // negative gap would otherwise stay below 5000 and block rebuilds indefinitely.
        if (!prefs.getForceWidgetRefresh() && rowData != null && rowData.size() > 0 && prefs.getListId() == listId) {
            // a forced refresh, empty data or a changed list bypass the minimum spacing between refreshes
            if (Math.abs(System.currentTimeMillis() - lastRefresh) < refreshWaitMillis)
                return;
        }
        lastRefresh = System.currentTimeMillis();

        // The flag is cleared before the rebuild so that checkForDataChange does not start a
        // second one.
        prefs.setForceWidgetRefresh(false);

        listId = prefs.getListId();

        DBHolder.initialize(context);

        // The old rows are dropped. A row that throws is skipped, so the new count can be lower
        // than the cursor's row count.
        rowData = new ArrayList<RemoteViews> ();
        rowIds = new ArrayList<Long> ();

        // The query URI is the provider's content URI plus "/" and the widget id, for example
        // ending in "/7" for widget 7.
        Cursor c = context.getContentResolver().query(Uri.parse(ScrollProvider.CONTENT_URI.toString() + "/" + prefs.widgetId), QUERY_COLUMNS, null, null, null);

        int idIdx = c.getColumnIndex ("_id");

        int descriptionIdx = c.getColumnIndex ("task_description");
        int headingIdx = c.getColumnIndex ("heading");
        int clickUriIdx = c.getColumnIndex ("click_uri");
        int indentIdx = c.getColumnIndex ("indent_text");
        int descriptionShortIdx = c.getColumnIndex ("task_description_short");
        int descriptionUnformattedIdx = c.getColumnIndex ("task_description_unformatted");
        int colorIdx = c.getColumnIndex ("task_color_image");

        while (c.moveToNext()) {

            RemoteViews nestedViews = new RemoteViews(context.getPackageName(), R.layout.widget_row_dynamic);
            try {
                if (!c.isNull(descriptionIdx)) {
                    // Fallback chain: the full HTML description, then the short HTML description,
                    // then the unformatted text set without HTML parsing.
                    try {
                        nestedViews.setTextViewText(R.id.WidgetText, Html.fromHtml(c.getString(descriptionIdx)));
                    } catch (RuntimeException e) {
                        try {
                            nestedViews.setTextViewText(R.id.WidgetText, Html.fromHtml(c.getString(descriptionShortIdx)));
                        } catch (Exception e1) {
                            nestedViews.setTextViewText(R.id.WidgetText, c.getString(descriptionUnformattedIdx));
                        }
                    }
                    widgetHelper.applyRowFormatting(nestedViews, R.id.WidgetText, prefs);

                } else
                    nestedViews.setTextViewText(R.id.WidgetText, "");

                if (!c.isNull(headingIdx)) {

                    nestedViews.setTextViewText(R.id.WidgetHeading, Html.fromHtml(c.getString(headingIdx)));

                    widgetHelper.applyRowFormatting(nestedViews, R.id.WidgetHeading, prefs);
                } else
                    nestedViews.setTextViewText(R.id.WidgetHeading, "");


                // The row's own URI becomes an ACTION_VIEW fill-in intent. It is merged with the
                // template set in NativeScrollService.addNativeScrollingSupport.
                if (!c.isNull(clickUriIdx)) {

                    Uri clickTarget = Uri.parse (c.getString(clickUriIdx));

                    Intent clickIntent = new Intent(Intent.ACTION_VIEW, clickTarget);

                    nestedViews.setOnClickFillInIntent(R.id.WidgetRow, clickIntent);

                } else {
                    // Rows without a click URI send a generic widget intent carrying the list-item
                    // button code and the cursor position.
                    Intent homeClickIntent = new Intent (Intent.ACTION_VIEW, Uri.parse("gto://galsanor_widget/"));
                    homeClickIntent.putExtra(WidgetHelper.EXTRA_BUTTON_CODE, R.id.widget_button_list_item);
                    homeClickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", c.getPosition());
                    nestedViews.setOnClickFillInIntent(R.id.WidgetRow, homeClickIntent);
                }

                if (!c.isNull(indentIdx)) {
                    nestedViews.setTextViewText(R.id.WidgetIndent, c.getString(indentIdx));

                    widgetHelper.applyRowFormatting(nestedViews, R.id.WidgetIndent, prefs);
                } else {
                    nestedViews.setTextViewText(R.id.WidgetIndent, "");
                }

                if (!c.isNull(colorIdx)) {
                    // A blob is decoded as a bitmap. A ClassCastException falls back to the clear
                    // drawable.
                    try {
                        byte[] colorData = c.getBlob(colorIdx);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(colorData, 0, colorData.length);
                        nestedViews.setImageViewBitmap(R.id.WidgetTaskColor, bitmap);
                    } catch (ClassCastException ignored) {
                        nestedViews.setImageViewResource(R.id.WidgetTaskColor, R.drawable.clear);
                    }
                } else {
                    nestedViews.setImageViewResource(R.id.WidgetTaskColor, R.drawable.clear);
                }

                rowData.add(nestedViews);
                rowIds.add (c.getLong (idIdx));

            } catch (Exception e) {
                // Any other failure is logged with the cursor position, and the row is left out of
                // both lists.
                Dbg.log("NativeScrollFactory.getViewAt_B " + c.getPosition(), e);
            }
        }

        c.close();

        DBHolder.closeDB();
    }

    /**
     * These conditions match the ones that bypass the throttle in onDataSetChanged, so every call
     * made from here performs a real rebuild.
     */
    private synchronized void checkForDataChange () {
        if (prefs.getForceWidgetRefresh() || rowData == null || rowData.size() <= 0 || prefs.getListId() != listId) {
            onDataSetChanged();
        }
    }

    @Override
    public void onCreate() {
        // Builds the initial cache so that the first getCount already has rows.
        onDataSetChanged();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        checkForDataChange ();

        return rowData == null ? 0 : rowData.size ();
    }

    @Override
    public long getItemId(int position) {
        checkForDataChange ();

        // Positions outside the cache return -1 instead of throwing.
        if (position >= 0 && position < rowIds.size())
            return rowIds.get(position);
        else
            return -1;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public synchronized RemoteViews getViewAt(int position) {
        checkForDataChange ();

        if (rowData == null || position < 0 || position >= rowData.size())
            return null;
        else
            return rowData.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_row_dynamic layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the provider's _id column, which keeps them stable across rebuilds.
        return true;
    }

}
