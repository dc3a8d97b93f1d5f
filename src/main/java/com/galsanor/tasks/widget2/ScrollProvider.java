/*
 * Answers content queries for one home-screen widget with a read-only cursor of task rows. query
 * wraps queryTasks, which takes the widget id from the URI and copies that widget's preferences
 * into a PrefsCopy snapshot. It then fetches tasks for the configured list, or for all lists, and
 * builds a MatrixCursor with a header row followed by one page of tasks, wrapping around to the
 * start when a later page runs off the end. Each requested column is filled by name: plain task
 * columns go through the static TASK_COLUMNS map, which the first query fills, while description,
 * heading, click URI, colour image, padding and indent are computed per row. The string helpers
 * wrap text in HTML font, italic and bold tags, and insert, update and delete change nothing.
 */
package com.galsanor.tasks.widget2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Time;

import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.R;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Content provider that supplies task rows to the scrollable task list widget.
 * The last path segment of the query URI is the app widget id.
 *  1st row: header with the list name
 *  following rows: the tasks of the current page
 *
 * Default projection:
 *  _id
 *  task_description (task data formatted in one column: date, name, time, notes)
 *  heading (name of task list)
 *
 * The 'click_uri' column holds a gto://galsanor_widget/ URI for the configured click action.
 */
public class ScrollProvider extends ContentProvider {
    // Highlight type for text in task_description
    private static final int HIGHLIGHT_NONE = 0;
    /**
     * Green date highlight for a task dated today; chosen only when highlightOverdue is on and the
     * task has a date.
     */
    private static final int HIGHLIGHT_DUE_TODAY = 1;
    /**
     * Red date highlight for a task dated before today; it replaces the grey shade, so a completed
     * overdue date is not dimmed.
     */
    private static final int HIGHLIGHT_OVERDUE = 2;

    // This URI needs to match the authority for the manifest declaration
    public static final Uri CONTENT_URI = Uri.parse("content://com.galsanor.tasks.scrollprovider");

    /**
     * Used when the caller passes a null or empty projection; every projection name is lowercased
     * with Locale.US before matching, so callers may use any case.
     */
    public static final String[] DEFAULT_TASK_PROJECTION = new String[] {
            "_id", "task_description", "heading"
    };

    // Projection columns that map directly to columns of the task cursor
    private static final HashMap<String, DBColumnInfo> TASK_COLUMNS = new HashMap<String, DBColumnInfo>();

    /**
     * Maps a projection name to its task cursor column and type; "id" and "parent_id" are aliases
     * that read the same columns as "_id" and "parent_task_id". queryTasks calls it under the
     * map's lock, and only while the map is empty.
     */
    private void initColumnInfo() {
        TASK_COLUMNS.put("_id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("name", new DBColumnInfo("name", DBColumnInfo.TYPE_TEXT));
        // Stored as a Julian day number; the row loop turns it into epoch milliseconds before it
        // reaches the widget.
        TASK_COLUMNS.put("task_date", new DBColumnInfo("task_date", DBColumnInfo.TYPE_DATE));
        TASK_COLUMNS.put("completed", new DBColumnInfo("completed", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("list_id", new DBColumnInfo("list_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("parent_task_id", new DBColumnInfo("parent_task_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("parent_id", new DBColumnInfo("parent_task_id", DBColumnInfo.TYPE_INTEGER));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0; // not supported
    }

    @Override
    public String getType(Uri uri) {
        // Declares a directory of rows, matching the multi-row cursor that query builds.
        return "vnd.android.cursor.dir/vnd.galsanor.tasks";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null; // not supported
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0; // not supported
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; the database and user preferences are initialized at the start
        // of every query instead.
        return true;
    }

    /**
     * Full shade 255 gives white text on the dark theme and black on the light one; the italic tag
     * ends up outside the font tag.
     */
    private String formatHeading(String s, PrefsCopy prefs) {
        String t = s;
        t = applyRowColor(t, 255, prefs);
        t = italicize(t);
        return t;
    }

    /**
     * A Julian day of zero or less means undated and yields an empty string; otherwise the day is
     * set on a Time and formatted with the day-of-week and date-order preferences.
     */
    private String formatDate(int taskDateJulian, PrefsCopy prefs) {
        String taskDate = "";
        if (taskDateJulian > 0) {
            Time t = new Time();
            t.setJulianDay(taskDateJulian);
            taskDate += Util.formatDate(t, false, false, prefs.showDayOfWeek, prefs.dateFormatOrder);
        }
        return taskDate;
    }

    /**
     * Computes the theme-dependent grey first, then lets a highlight override it with a fixed
     * colour that ignores both theme and completion.
     */
    private String applyHighlight(String s, int highlightOption, int a, PrefsCopy prefs) {
        if (Util.empty(s))
            return "";
        int color;
        // The light theme inverts the shade. A completed task (a = 128) gets gray 127 there and
        // gray 128 otherwise, and a = 255 becomes black instead of white.
        if (prefs.widgetTheme == WidgetPrefs.THEME_LIGHT) {
            color = Color.rgb(255 - a, 255 - a, 255 - a);
        } else {
            color = Color.rgb(a, a, a);
        }
        if (highlightOption == HIGHLIGHT_OVERDUE) {
            color = Color.rgb(255, 64, 64);
        } else if (highlightOption == HIGHLIGHT_DUE_TODAY) {
            color = Color.rgb(0, 192, 0);
        }
        s = fontColor(s, color);
        return s;
    }

    /**
     * Same grey shade as applyHighlight without the highlight override; callers pass 255 for open
     * tasks and 128 for completed ones.
     */
    private String applyRowColor(String s, int a, PrefsCopy prefs) {
        if (Util.empty(s))
            return "";
        int color;
        if (prefs.widgetTheme == WidgetPrefs.THEME_LIGHT) {
            color = Color.rgb(255 - a, 255 - a, 255 - a);
        } else {
            color = Color.rgb(a, a, a);
        }
        s = fontColor(s, color);
        return s;
    }

    /**
     * Returns an empty string for empty input, so the caller's empty checks still see nothing to
     * show.
     */
    private String fontColor(String s, int color) {
        if (Util.empty(s))
            return "";
        // Color.rgb sets alpha to 0xFF, making the int negative; adding 0x1000000 carries out of
        // the alpha byte and leaves only RGB. For grey 128, 0xFF808080 + 0x1000000 = 0x00808080,
        // which gives "808080".
        String c = Integer.toHexString(0x1000000 + color);
        // Pads lost leading zeros: black gives 0xFF000000 + 0x1000000 = 0, whose hex "0" becomes
        // "000000".
        while (c.length() < 6) {
            c = "0" + c;
        }
        return "<font color =\"#" + c + "\">" + s + "</font>";
    }

    private String italicize(String s) {
        if (Util.empty(s))
            return "";
        return "<i>" + s + "</i>";
    }

    private String bold(String s) {
        if (Util.empty(s))
            return "";
        return "<b>" + s + "</b>";
    }

    /**
     * Clamps the stored zero-based page with wrap-around: with 25 items and 10 per page, maxPage =
     * 24 / 10 = 2. A page of -1 becomes 2 and a page of 3 becomes 0, so paging past either end
     * wraps. No items gives maxPage 0.
     */
    private void calculatePage(int itemCount, PrefsCopy prefs) {
        int perPage = prefs.scrollSize;
        int maxPage = 0;
        if (itemCount <= 0) {
            maxPage = 0;
        } else {
            maxPage = (itemCount - 1) / perPage;
        }
        int p = prefs.page;
        if (prefs.page < 0)
            p = maxPage;
        else if (prefs.page > maxPage)
            p = 0;
        // A corrected page is written to the snapshot and to the widget's stored preferences, so
        // the next query starts from the clamped value.
        if (p != prefs.page) {
            prefs.page = p;
            prefs.widgetPrefs.setPage(prefs.page);
        }
        return;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Any exception from queryTasks is logged and the caller gets null; queryTasks also
        // returns null for a bad widget id.
        Cursor c = null;
        try {
            c = queryTasks(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Dbg.log(getClass().getName() + ".query", e);
        }
        return c;
    }

    private Cursor queryTasks(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Needed on every query because onCreate does no setup; the database opened here is closed
        // again just before queryTasks returns.
        DBHolder.initialize(this.getContext());
        if (!UserPrefs.isInitialized()) {
            UserPrefs.init(this.getContext());
        }

        // Determine what widget id should be used for this query using the URI
        // Typical URI is: content://com.galsanor.tasks.scrollprovider/appWidgetId
        int appWidgetId = -1;
        // A missing or non-numeric last path segment falls back to -1, which the check below
        // rejects along with zero.
        try {
            appWidgetId = Integer.parseInt(uri.getLastPathSegment());
        } catch (Exception e) {
            appWidgetId = -1;
        }
        if (appWidgetId <= 0)
            return null;

        // Initialize column projections along with columns used by widget to project from
        // Default projection: _id, task_description, heading
        // Could also be: task_color_image and click_uri
        synchronized (TASK_COLUMNS) {
            // The first query fills the shared map; the lock keeps two simultaneous first queries
            // from filling it at the same time.
            if (TASK_COLUMNS.size() <= 0)
                initColumnInfo();
        }
        // A null or empty projection falls back to _id, task_description and heading.
        if (projection == null || projection.length <= 0)
            projection = DEFAULT_TASK_PROJECTION;

        // Load the preferences of this widget
        WidgetPrefs widgetPrefs = new WidgetPrefs(this.getContext(), appWidgetId);
        // A stored list that is no longer active falls back to all lists (-1), and the fallback is
        // saved to the widget preferences.
        long listId = widgetPrefs.getListId();
        if (!DBLocalUtils.isListActive(listId)) {
            listId = -1;
            widgetPrefs.setListId(listId);
        }

        // Local copies of prefs
        PrefsCopy prefs = new PrefsCopy(widgetPrefs);

        // A list id of zero or more queries that one list; -1 queries tasks from every list.
        Cursor taskCursor = null;
        if (listId >= 0)
            taskCursor = DBQueries.getTasksForWidgetQuery(listId, widgetPrefs);
        else
            taskCursor = DBQueries.getAllTasksForWidgetQuery(widgetPrefs);

        // The id column is looked up under either name; it supplies the task id in every
        // click_uri.
        int coltaskId = taskCursor.getColumnIndex("_id");
        if (coltaskId < 0)
            coltaskId = taskCursor.getColumnIndex("id");

        int coltaskName = taskCursor.getColumnIndex("name");
        int coltaskDate = taskCursor.getColumnIndex("task_date");
        int coltaskReminderHour = taskCursor.getColumnIndex("reminder_hour");
        int coltaskReminderMinute = taskCursor.getColumnIndex("reminder_minute");
        int coltaskNotes = taskCursor.getColumnIndex("notes");
        int colCompleted = taskCursor.getColumnIndex("completed");
        int colIndent = taskCursor.getColumnIndex("indent");
        int colColor = taskCursor.getColumnIndex("color");

        boolean listSortA = true;
        if (prefs.sortOrderA != UserPrefs.SORT_CUSTOM_ORDER)
            listSortA = false;
        boolean showIndents = listSortA;
        if (!listSortA && prefs.sortOrderA == WidgetPrefs.SORT_FROM_GTO
                && UserPrefs.getSortOrderA(listId) == UserPrefs.SORT_CUSTOM_ORDER)
            showIndents = true;

        int todayJulian = Util.todayJulian();
        // With -1 every dated task passes the later taskDateJulian >= showPastAfter test, because
        // dated tasks have positive Julian days.
        int showPastAfter = -1; // show all dates
        if (!prefs.showPast)
            showPastAfter = todayJulian; // only show tasks dated today and later

        // Output columns follow the projection order exactly, including names that no branch below
        // recognizes.
        MatrixCursor result = new MatrixCursor(projection);

        // The page must be clamped before pageStart is computed. Parking the cursor one row early
        // makes the first moveToNext land on pageStart: page 2 with scrollSize 10 parks at 19 and
        // starts at row 20.
        calculatePage(taskCursor.getCount(), prefs);
        int pageStart = prefs.page * prefs.scrollSize;
        taskCursor.moveToPosition(pageStart - 1);

        String listName;
        if (listId >= 0)
            listName = DBLocalUtils.getListName(listId, "");
        else
            listName = "All Lists";

        // Only pages after the first are labelled, shown 1-based: page 1 gives "Pg 2 - " before
        // the list name.
        if (prefs.page > 0)
            listName = "Pg " + (prefs.page + 1) + " - " + listName;

        // Add header row in result, with the list name
        Object[] headerValues = new Object[projection.length];
        // The header row gives mapped task columns -1 or "", so it carries no task data, and puts
        // the list name in the heading columns.
        for (int i = 0; i < projection.length; i++) {
            String colName = projection[i].toLowerCase(Locale.US);
            if (TASK_COLUMNS.containsKey(colName)) {
                DBColumnInfo colInfo = TASK_COLUMNS.get(colName);
                if (colInfo.type == DBColumnInfo.TYPE_INTEGER)
                    headerValues[i] = -1;
                else if (colInfo.type == DBColumnInfo.TYPE_TEXT)
                    headerValues[i] = "";
                else if (colInfo.type == DBColumnInfo.TYPE_DATE)
                    headerValues[i] = -1;
            } else if (Util.equal(colName, "heading")
                    || Util.equal(colName, "heading_unformatted")) {
                // heading is HTML-formatted only when formatText is on; heading_unformatted always
                // holds the plain name.
                if (Util.equal(colName, "heading") && prefs.formatText)
                    headerValues[i] = formatHeading(listName, prefs);
                else
                    headerValues[i] = listName;
            } else if (prefs.rowPadding && Util.equal(colName, "row_padding")) {
                // When rowPadding is off, a row_padding column falls through to the final else and
                // gets an empty string.
                headerValues[i] = " \n ";
            } else if (Util.equal(colName, "task_color_image")) {
                headerValues[i] = null;
            } else if (Util.equal(colName, "click_uri")) {
                // In all-lists mode the list id is -1, so the URI ends in /list/open/-1.
                headerValues[i] = "gto://galsanor_widget/list/open/" + listId;
            } else {
                headerValues[i] = "";
            }
        }
        result.addRow(headerValues);

        // first lets the opening row through even though it sits at pageStart. After a wrap,
        // reaching pageStart again ends the loop.
        boolean first = true;
        // ct starts at 1 for the header, so a non-scrollable widget with scrollSize 10 gets at
        // most 40 - 1 = 39 task rows.
        int maxRows;
        if (prefs.scrollable)
            maxRows = 100000;
        else
            maxRows = prefs.scrollSize * 4;

        int ct = 1; // ct = number of rows for scrolling list
        while (taskCursor.moveToNext() && (first || taskCursor.getPosition() != pageStart)
                && ct < maxRows) {
            first = false;
            boolean showTask = false;
            Object[] rowValues = new Object[projection.length];
            // Grab elements of the task
            long taskId = taskCursor.getLong(0);

            for (int i = 0; i < projection.length; i++) {
                String colName = projection[i].toLowerCase(Locale.US);
                if (TASK_COLUMNS.containsKey(colName)) {
                    DBColumnInfo colInfo = TASK_COLUMNS.get(colName);
                    if (colInfo.type == DBColumnInfo.TYPE_INTEGER)
                        rowValues[i] = taskCursor.getInt(taskCursor.getColumnIndex(colInfo.name));
                    else if (colInfo.type == DBColumnInfo.TYPE_TEXT)
                        rowValues[i] = taskCursor.getString(taskCursor.getColumnIndex(colInfo.name));
                    else if (colInfo.type == DBColumnInfo.TYPE_DATE) {
                        // The Julian day is converted to local epoch milliseconds; a stored day of
                        // zero or less is reported as 0.
                        Integer julianDate = taskCursor.getInt(taskCursor.getColumnIndex(colInfo.name));
                        Time t = new Time();
                        t.setJulianDay(julianDate);
                        t.normalize(false);
                        Long date_millis = t.toMillis(false);
                        if (julianDate <= 0)
                            date_millis = 0L;
                        rowValues[i] = date_millis;
                    }
                } else if (Util.equal(colName, "task_description")
                        || Util.equal(colName, "task_description_unformatted")
                        || Util.equal(colName, "task_description_short")) {
                    // formatText off or the _unformatted column name gives plain text; the _short
                    // column is formatted like task_description.
                    boolean formatted = true;
                    if (!prefs.formatText)
                        formatted = false;
                    if (Util.equal(colName, "task_description_unformatted"))
                        formatted = false;
                    boolean shortDesc = false;
                    if (Util.equal(colName, "task_description_short"))
                        shortDesc = true;

                    int indentWidth = taskCursor.getInt(colIndent);
                    String taskName = taskCursor.getString(coltaskName);
                    boolean completed = taskCursor.getInt(colCompleted) > 0;
                    // Completed tasks get shade 255 - 127 = 128: mid grey on the dark theme, 127
                    // on the light one.
                    int a = 255; // text shade; completed tasks are dimmed
                    if (completed)
                        a -= 127;

                    int taskDateJulian = -1;
                    // task_date is read as a string; null or empty means undated (-1), otherwise
                    // it is parsed as a Julian day number.
                    if (!Util.empty(taskCursor.getString(coltaskDate)))
                        taskDateJulian = Integer.parseInt(taskCursor.getString(coltaskDate));
                    String taskDate;
                    if (prefs.showDate)
                        taskDate = formatDate(taskDateJulian, prefs);
                    else
                        taskDate = "";

                    int taskReminderHour = taskCursor.getInt(coltaskReminderHour);
                    int taskReminderMinute = taskCursor.getInt(coltaskReminderMinute);

                    String taskTime;
                    if (prefs.showTime)
                        taskTime = Util.formatTime(taskReminderHour, taskReminderMinute, false,
                                prefs.is24H);
                    else
                        taskTime = "";

                    String taskNotes;
                    if (prefs.showNotes)
                        taskNotes = taskCursor.getString(coltaskNotes);
                    else
                        taskNotes = "";

                    // Replacing nulls lets the escaping and concatenation below run without null
                    // checks.
                    if (taskName == null)
                        taskName = "";
                    if (taskDate == null)
                        taskDate = "";
                    if (taskTime == null)
                        taskTime = "";
                    if (taskNotes == null)
                        taskNotes = "";

                    boolean taskDated = taskDateJulian > 0;
                    // Undated tasks appear only with showUndated. Past-dated tasks are dropped
                    // when showPast is off, and subtaskDisplay 2 keeps only rows with indent 0. A
                    // rejected task leaves showTask false, so its row is never added.
                    boolean showThisTask = prefs.showUndated || taskDated;

                    if (showThisTask && (taskDateJulian >= showPastAfter || !taskDated)
                            && (prefs.subtaskDisplay != 2 || indentWidth == 0)) {
                        if (formatted) {
                            // Angle brackets in user text are escaped so the widget's HTML
                            // rendering does not treat them as tags.
                            taskName = taskName.replaceAll("<", "&lt;");
                            taskName = taskName.replaceAll(">", "&gt;");
                            taskNotes = taskNotes.replaceAll("<", "&lt;");
                            taskNotes = taskNotes.replaceAll(">", "&gt;");
                            // In the formatted branch, the short variant cuts name and notes to
                            // their first 300 characters each.
                            if (shortDesc) {
                                if (taskName != null && taskName.length() > 300)
                                    taskName = taskName.substring(0, 300);
                                if (taskNotes != null && taskNotes.length() > 300)
                                    taskNotes = taskNotes.substring(0, 300);
                            }
                            int highlight = HIGHLIGHT_NONE;
                            if (prefs.highlightOverdue && taskDated) {
                                if (taskDateJulian < todayJulian)
                                    highlight = HIGHLIGHT_OVERDUE;
                                else if (taskDateJulian == todayJulian) // due
                                                                        // today
                                    highlight = HIGHLIGHT_DUE_TODAY;
                            }
                            // The date is italicized, then coloured, then bolded when highlighting
                            // is on, giving bold around font around italic.
                            String taskDateFormatted = italicize(taskDate);
                            taskDateFormatted = applyHighlight(taskDateFormatted, highlight, a, prefs);
                            if (prefs.highlightOverdue)
                                taskDateFormatted = bold(taskDateFormatted);
                            if (prefs.boldName)
                                taskName = bold(taskName);
                            // Colour is applied after bolding, so the font tag wraps the bold tag
                            // and completed names are dimmed too.
                            taskName = applyRowColor(taskName, a, prefs);
                            taskTime = applyRowColor(taskTime, a, prefs);
                            taskNotes = applyRowColor(taskNotes, a, prefs);

                            // Joined as date, name, time and notes. Empty parts drop out together
                            // with their spacing, and the time carries one trailing &nbsp; before
                            // the notes' own.
                            String fullTaskDescription = (Util.empty(taskDateFormatted) ? ""
                                    : taskDateFormatted + "&nbsp;&nbsp;")
                                    + taskName
                                    + (Util.empty(taskTime) ? ""
                                            : "&nbsp;&nbsp;" + taskTime + "&nbsp;")
                                    + (Util.empty(taskNotes) ? ""
                                            : "&nbsp;" + taskNotes);
                            // Newlines in names or notes become spaces so each task renders as a
                            // single line.
                            fullTaskDescription = fullTaskDescription.replaceAll("\n", " ");
                            rowValues[i] = fullTaskDescription;
                            showTask = true;
                        } else {
                            // Plain-text form of the same join: two spaces stand in for the &nbsp;
                            // pairs and no tags are added.
                            String fullTaskDescription = (Util.empty(taskDate) ? "" : taskDate + "  ")
                                    + taskName
                                    + (Util.empty(taskTime) ? "" : "  " + taskTime + " ")
                                    + (Util.empty(taskNotes) ? "" : " " + taskNotes);
                            // Sometimes newlines appear - show as spaces
                            fullTaskDescription = fullTaskDescription.replaceAll("\n", " ");
                            rowValues[i] = fullTaskDescription;
                            showTask = true;
                        }
                    }
                } else if (Util.equal(colName, "click_uri")) {
                    if (prefs.clickAction == R.id.widget_action_task_complete)
                        rowValues[i] = "gto://galsanor_widget/task/complete/" + taskCursor.getLong(coltaskId);
                    else if (prefs.clickAction == R.id.widget_action_task_edit)
                        rowValues[i] = "gto://galsanor_widget/task/edit/" + taskCursor.getLong(coltaskId);
                    else if (prefs.clickAction == R.id.widget_action_open_list) {
                        rowValues[i] = "gto://galsanor_widget/task/open/" + taskCursor.getLong(coltaskId);
                    } else if (prefs.clickAction == R.id.widget_action_sync_all) {
                        rowValues[i] = "gto://galsanor_widget/all/sync/" + taskCursor.getLong(coltaskId);
                    }
                } else if (Util.equal(colName, "task_color_image")) {
                    // A stored colour of 0 means the task has no colour, so the image cell is
                    // null.
                    int color = taskCursor.getInt(colColor);
                    if (prefs.showColor && color != 0) {
                        // Create array of colors for image, from lowest opacity
                        // to solid
                        int n = 32;
                        int r = Color.red(color);
                        int g = Color.green(color);
                        int b = Color.blue(color);
                        int[] colors = new int[n];
                        float delta = 96.0f / n; // Set to 255 to end at solid
                                                    // color
                        for (int k = 0; k < n; k++)
                            colors[k] = Color.argb((int) (delta * (k + 1)), r, g, b);

                        // The 32x1 gradient is PNG-encoded and returned as a byte array, which the
                        // cursor holds as a blob.
                        Bitmap bitmap = Bitmap.createBitmap(colors, colors.length, 1,
                                Bitmap.Config.ARGB_8888);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] array_byte = bos.toByteArray();
                        rowValues[i] = array_byte;
                    } else {
                        rowValues[i] = null;
                    }
                } else if (prefs.rowPadding && Util.equal(colName, "row_padding")) {
                    rowValues[i] = " \n ";
                } else if (prefs.indentSubtasks
                        && prefs.sortOrderA == UserPrefs.SORT_CUSTOM_ORDER
                        && Util.equal(colName, "indent_text")) {
                    // Two spaces per indent level, so indent 3 gives six spaces. The column is
                    // filled only with indentSubtasks on and custom sort order; otherwise it falls
                    // through to an empty string.
                    int size = taskCursor.getInt(colIndent);
                    String indentSpace = "";
                    String indentSegment = "  ";
                    for (int z = 0; z < size; z++) {
                        indentSpace += indentSegment;
                    }
                    rowValues[i] = indentSpace;
                } else {
                    rowValues[i] = "";
                }
            }
            // A row is added only when a description column is requested and its task passed the
            // filters; only added rows count toward maxRows.
            if (showTask) {
                result.addRow(rowValues);
                ct++;
            }

            // If last task, wrap around to write an additional row (end of
            // task)
            if (taskCursor.isLast() && pageStart > 0) {
                // Separator between the end of the list and the wrapped-around start: _id 0,
                // dashes in heading, empty strings elsewhere. It does not count toward maxRows.
                rowValues = new Object[projection.length];
                for (int i = 0; i < rowValues.length; i++) {
                    String colName = projection[i].toLowerCase(Locale.US);
                    if (Util.equal(colName, "_id"))
                        rowValues[i] = 0;
                    else if (Util.equal(colName, "heading"))
                        rowValues[i] = "-----------";
                    else
                        rowValues[i] = "";
                }
                result.addRow(rowValues);

                // Move before first task so that we show next task
                taskCursor.moveToPosition(-1);
            }
        }

        // The MatrixCursor holds its own copies of the values, so it stays usable after the task
        // cursor and database are closed.
        taskCursor.close();
        DBHolder.closeDB();
        return result;
    }

    // Data structure for column information
    // name: column name within the task cursor
    // type: the data type
    private class DBColumnInfo {
        /**
         * Type codes tell the row loop how to read a mapped column: integer via getInt, text via
         * getString, date via getInt turned into milliseconds.
         */
        private static final int TYPE_DATE = 3;
        private static final int TYPE_INTEGER = 1;

        private static final int TYPE_TEXT = 2;
        String name;

        int type;

        private DBColumnInfo(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Snapshot of widget and user preferences taken once per query. Only page changes afterwards,
     * and calculatePage writes that change back through widgetPrefs.
     */
    private class PrefsCopy {
        /**
         * Kept so calculatePage can save a corrected page to the widget's stored preferences.
         */
        private WidgetPrefs widgetPrefs;
        private int widgetTheme;
        private boolean showUndated;
        private boolean showPast;
        private boolean showDate;
        private char[] dateFormatOrder;
        private boolean showTime;
        private boolean is24H;
        private boolean showNotes;
        private boolean showColor;
        private boolean highlightOverdue;
        private boolean showDayOfWeek;
        private boolean boldName;
        private boolean rowPadding;
        private boolean formatText;
        private int clickAction;
        private int page;
        private int scrollSize;
        private int sortOrderA;
        private int sortOrderB;
        private boolean scrollable;

        private int subtaskDisplay;
        private boolean indentSubtasks;

        private PrefsCopy(WidgetPrefs prefs) {
            widgetPrefs = prefs;
            widgetTheme = prefs.getWidgetTheme();
            showUndated = prefs.getShowUndated();
            showPast = prefs.getShowPast();
            showDate = prefs.getShowDate();
            dateFormatOrder = UserPrefs.getDateFormatOrder();
            showTime = prefs.getShowTime();
            is24H = UserPrefs.is24HourFormat();
            showNotes = prefs.getShowNotes();
            highlightOverdue = prefs.getHighlightOverdue();
            showDayOfWeek = prefs.getShowDayOfWeek();
            boldName = prefs.getBoldName();
            rowPadding = prefs.getRowPadding();
            formatText = prefs.getFormatText();
            clickAction = prefs.getClickAction();
            subtaskDisplay = prefs.getSubtaskDisplay();
            indentSubtasks = prefs.getIndentSubtasks();
            page = prefs.getPage();
            scrollSize = prefs.getScrollSize();
            // Sort order codes are decoded with the widget's list id before use; the row loop
            // compares the result with UserPrefs.SORT_CUSTOM_ORDER to decide whether indent_text
            // is filled.
            sortOrderA = WidgetPrefs.decodeSortOrderA(prefs.getSortOrderA(), prefs.getListId());
            sortOrderB = WidgetPrefs.decodeSortOrderB(prefs.getSortOrderB(), prefs.getListId());
            scrollable = prefs.getScrollable();
            showColor = prefs.getShowTaskColors();
        }
    }

}
