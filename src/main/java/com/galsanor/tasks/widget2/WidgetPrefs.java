/*
 * Stores and reads the display settings of one home-screen widget in its own SharedPreferences
 * file, named from the widget id, so each widget instance keeps separate settings. Getters supply
 * a default when a key is absent, and in lite mode many of them ignore the stored value and return
 * a fixed one. Several numeric settings are written as strings and read back through optInt or
 * optLong, which accept either a stored number or a numeric string. getListId can open the
 * database to pick a fallback list, and the static decode methods turn the "same as app" sort code
 * into the app's own sort order for a list.
 */
package com.galsanor.tasks.widget2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.galsanor.tasks.R;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBQueries;

public class WidgetPrefs {
    // Constants used by prefs
    public static final int THEME_DARK = 1;
    public static final int THEME_LIGHT = 2;
    public static final int SUBTASK_SHOW_ALWAYS = 0;
    public static final int SUBTASK_MATCH_APP = 1;
    public static final int SUBTASK_SHOW_NEVER = 2;
    public static final int SUBTASK_ONLY_FIRST_UNDONE = 3;
    public static final int SIZE_2x2 = 101;
    public static final int SIZE_4x2 = 102;
    public static final int SIZE_4x4 = 103;
    public static final int SIZE_3x3 = 104;
    public static final int SIZE_4x3 = 105;
    /**
     * Sort code stored by the widget meaning "use the app's sort order for this list";
     * decodeSortOrderA and decodeSortOrderB replace it with the real order.
     */
    public static final int SORT_FROM_GTO = 99;
    public static final int BTN_HEIGHT_THIN = 1;
    public static final int BTN_HEIGHT_NORMAL = 2;
    public static final int BTN_HEIGHT_THICK = 3;
    public static final int LISTS_SHOW_ALWAYS = 0;
    public static final int LISTS_MATCH_APP = 1;

    /**
     * Stays -1 only if no constructor sets it; it forms part of the prefs file name, so it decides
     * which widget's settings are read and written.
     */
    public int widgetId = -1;
    /**
     * Copied from UserPrefs at construction and not refreshed afterward; when true, many getters
     * return fixed values instead of stored ones.
     */
    public boolean isLite = false;
    private Context context;

    public WidgetPrefs(Context _context, int _widgetId) {
        this.context = _context;
        this.widgetId = _widgetId;
        // UserPrefs must be initialized before isLite is read from it on the next line.
        if (!UserPrefs.isInitialized()) {
            UserPrefs.init(context);
        }
        this.isLite = UserPrefs.isLite();
    }

    /**
     * Copies the id, lite flag and context, so the copy reads and writes the same prefs file as
     * the original.
     */
    public WidgetPrefs(WidgetPrefs other) {
        this.context = other.context;
        this.widgetId = other.widgetId;
        this.isLite = other.isLite;
    }

    // Get the filename for saving widget config
    private static final String PREFERENCES_NAME = "WIDGET_CONFIG_";

    /**
     * For widget id 7 this gives WIDGET_CONFIG_7.
     */
    public String getSharedPrefsName() {
    	return PREFERENCES_NAME + this.widgetId;
    }
    
    /**
     * Fetched again on every call rather than kept in a field; MODE_PRIVATE limits the file to
     * this app.
     */
    public SharedPreferences getPrefs() {
    	return context.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
    }

    /**
     * Reads an int pref that may also be stored as a string
     */
    private int optInt(String key, int defValue) {
    	int defaultNumber;
    	try {
    		// getInt throws when the value was saved as a string, as setTextSize, setScrollSize
    		// and setSubtaskDisplay do, which sends control to the string fallback.
    		defaultNumber = getPrefs().getInt(key, defValue);
    	} catch (Exception e) {
    		defaultNumber = defValue;
    		// The default is passed as text, so a missing key parses back to defValue, and a
    		// non-numeric string leaves defValue in place; for example a stored "14" returns 14
    		// and a stored "abc" returns defValue.
    		String numberString = getPrefs().getString(key, defaultNumber + "");
            try {
            	defaultNumber = Integer.valueOf(numberString).intValue();
            } catch (Exception e1) {
            	// Ignore
            }
    	}
    	return defaultNumber;
    }

    /**
     * Reads a long pref that may also be stored as a string
     */
    private long optLong(String key, long defValue) {
    	long defaultNumber;
    	try {
    		// Same fallback as optInt but for longs; list_id goes through here because setListId
    		// stores it as a string.
    		defaultNumber = getPrefs().getLong(key, defValue);
    	} catch (Exception e) {
    		defaultNumber = defValue;
    		String numberString = getPrefs().getString(key, defaultNumber + "");
            try {
            	defaultNumber = Long.valueOf(numberString).longValue();
            } catch (Exception e1) {
            	// Ignore
            }
    	}
    	return defaultNumber;
    }

    /**
     * Text size; resets to 16 when not positive
     */
    public int getTextSize() {
    	int result = optInt("text_size", 16);
        // A stored 0 or negative size is replaced by 16 and written back, so later reads find a
        // valid value.
        if (result <= 0) {
        	result = 16;
        	this.setTextSize(result);
        }
        return result;
    }

    public void setTextSize(int value)  {
        getPrefs().edit().putString("text_size", String.valueOf(value)).commit();
    }

    /**
     * Scroll size in rows
     */
    public int getScrollSize() {
    	// Lite mode always gets 4 rows and ignores any stored value.
    	if (!this.isLite) {
	    	int result = optInt("scroll_size", 4);
	        if (result <= 0) {
	        	result = 4;
	        	this.setScrollSize(result);
	        }
	        return result;
    	} else {
    		return 4;
    	}
    }

    public void setScrollSize(int value)  {
        getPrefs().edit().putString("scroll_size", String.valueOf(value)).commit();
    }

    /**
     * Which theme to use
     */
	public int getWidgetTheme() {
		if (!this.isLite) {
			return (optInt("theme", THEME_DARK));
		} else {
			return THEME_DARK;
		}
	}
	
    /**
     * Height of header buttons: Thin / Normal / Thick
     */
    public int getButtonHeight() {
    	return optInt("button_height", BTN_HEIGHT_NORMAL);
    }

    /**
     * Transparency
     */
	public int getTransparency() {
		return optInt("transparency", 30);
	}
	
    /**
     * Widget size
     */
    public int getWidgetSize() {
    	// Read with getInt directly, matching setWidgetSize, which stores an int rather than a
    	// string.
    	return getPrefs().getInt("size", SIZE_2x2);
    }

    public void setWidgetSize(int value)  {
        getPrefs().edit().putInt("size", value).commit();
    }

    /**
     * Max lines
     */
	public int getMaxLines() {
		if (!this.isLite) {
			// 0 is the default and lite value; getWidgetRowTextView maps it to the default text
			// view.
			return optInt("max_lines", 0);
		} else {
			return 0;
		}
	}
	
    /**
     * List Id; falls back to the first widget list when unset
     */
    public long getListId() {
        // -50 marks a list id that was never saved.
        long result = optLong("list_id", -50L);
        // Looks up a fallback list when none is saved, or when -1 is saved while show_all_lists is
        // off; for example a stored -1 with show_all_lists false runs the widget list query and
        // takes its first row.
        if ((result == -50L) || ((result == -1L) && (!getShowAllLists()))) {
        	result = -1L;
            // Opens the database just for this query; it is closed again below, after the cursor.
            DBHolder.initialize(context);
            if (!UserPrefs.isInitialized()) {
                UserPrefs.init(context);
            }
            Cursor c = DBQueries.getAllListsForWidgetQuery(this);
            c.moveToFirst();
            // With no rows the result stays -1; the fallback is not saved, so the lookup runs
            // again on each call.
            if (!c.isAfterLast()) {
                result = c.getLong(0);
            }
            c.close();
            DBHolder.closeDB();
        }
        return result;
    }

    public void setListId(long value)  {
        getPrefs().edit().putString("list_id", String.valueOf(value)).commit();
        // Picking a new list also sends the widget back to page 0.
        setPage(0);
    }

    /**
     * Marks the widget for immediate refresh
     */
    public boolean getForceWidgetRefresh() {
        return getPrefs().getBoolean("force_refresh", false);
    }
    
    public void setForceWidgetRefresh(boolean value)  {
        getPrefs().edit().putBoolean("force_refresh", value).commit();
    }

    /**
     * Prefer 'Complex Sort' dialog
     */
    public boolean getComplexSortDialog() {
        if (!this.isLite) {
            return getPrefs().getBoolean("complex_sort_dialog", false);
        } else {
            return false;
        }
    }

    public void setComplexSortDialog(boolean value)  {
        getPrefs().edit().putBoolean("complex_sort_dialog", value).commit();
    }

    /**
     * Subtasks stay with parents
     */
    public boolean getSubtasksStayWithParents() {
        if (!this.isLite) {
            return getPrefs().getBoolean("subs_stay", false);
        } else {
            return false;
        }
    }

    public void setSubtasksStayWithParents(boolean value)  {
        getPrefs().edit().putBoolean("subs_stay", value).commit();
    }

    /**
     * Sort Order
     */
    public int getSortOrderA() {
        // On first read, copies the single sort_order value, whether stored as int or string, into
        // sort_order_a so A and B can then be set apart; later calls read only sort_order_a.
        if (!getPrefs().contains("sort_order_a")) {
            setSortOrderA(this.optInt("sort_order", UserPrefs.SORT_CUSTOM_ORDER));
        }
        return getPrefs().getInt("sort_order_a", UserPrefs.SORT_CUSTOM_ORDER);
    }

    public int getSortOrderB() {
        // Same copy for the second sort key; if sort_order is absent too, both keys start as
        // SORT_CUSTOM_ORDER.
        if (!getPrefs().contains("sort_order_b")) {
            setSortOrderB(this.optInt("sort_order", UserPrefs.SORT_CUSTOM_ORDER));
        }
        return getPrefs().getInt("sort_order_b", UserPrefs.SORT_CUSTOM_ORDER);
    }

    public void setSortOrderA(int sortOrder) {
        getPrefs().edit().putInt("sort_order_a", sortOrder).commit();
    }

    public void setSortOrderB(int sortOrder) {
        getPrefs().edit().putInt("sort_order_b", sortOrder).commit();
    }

    /**
     * Each key is written with its own commit, so these are two separate writes.
     */
    public void setSortOrderBoth(int sortOrder) {
    	setSortOrderA(sortOrder);
    	setSortOrderB(sortOrder);
    }

    /**
     * Show ALL lists vs. just those shown in app
     */
	public boolean getShowAllLists() {
		return getPrefs().getBoolean("show_all_lists", false);
	}
	
    /**
     * Show standard config, list and sync buttons
     */
	public boolean getShowConfigButton() {
		return getPrefs().getBoolean("show_config", true);
	}
	public boolean getShowListButtons() {
		return getPrefs().getBoolean("show_list", true);
	}
	public boolean getShowSyncButton() {
		return (getPrefs().getBoolean("show_sync_button", true));
	}

    /**
     * Show New Task button
     */
	public boolean getShowNewTask() {
		return getPrefs().getBoolean("show_new_task", true);
	}
	
    /**
     * Show past / undated / completed tasks
     */
	public boolean getShowPast() {
		return getPrefs().getBoolean("show_past", true);
	}
	public void setShowPast(boolean value) {
        getPrefs().edit().putBoolean("show_past", value).commit();
	}

	public boolean getHighlightOverdue() {
		if (!this.isLite) {
			return getPrefs().getBoolean("highlight_overdue", false);
		} else {
			return false;
		}
	}

	public boolean getIndentSubtasks() {
		if (!this.isLite) {
			return getPrefs().getBoolean("indent_subtasks", true);
		} else {
			return false;
		}
	}

	public boolean getShowUndated() {
		return getPrefs().getBoolean("show_undated", true);
	}

	public boolean getShowCompleted() {
		return getPrefs().getBoolean("show_completed", false);
	}

    /**
     * Show notes / date / time / bold / padding
     */
	public boolean getShowNotes() {
		if (!this.isLite) {
			return getPrefs().getBoolean("show_notes", true);
		} else {
			return true;
		}
	}

	public boolean getBoldName() {
		if (!this.isLite) {
			return getPrefs().getBoolean("bold_name", true);
		} else {
			return true;
		}
	}

	public boolean getRowPadding() {
		return getPrefs().getBoolean("row_padding", false);
	}

	public boolean getShowDate() {
		if (!this.isLite) {
			return getPrefs().getBoolean("show_date", true);
		} else {
			return true;
		}
	}

	public boolean getShowDayOfWeek() {
		if (!this.isLite) {
			return getPrefs().getBoolean("day_of_week", false);
		} else {
			return false;
		}
	}

	public boolean getShowTime() {
		if (!this.isLite) {
			return getPrefs().getBoolean("show_time", false);
		} else {
			return false;
		}
	}
	
    /**
     * Show scroll buttons
     */
	public boolean getScrollButtons() {
		return getPrefs().getBoolean("scroll_buttons", true);
	}

	public void setScrollButtons(boolean value) {
        getPrefs().edit().putBoolean("scroll_buttons", value).commit();
	}
	
	/**
	 * Scrollable widget
	 */
	public boolean getScrollable() {
		return getPrefs().getBoolean("scrollable", false);
	}

	public void setScrollable(boolean value) {
        getPrefs().edit().putBoolean("scrollable", value).commit();
	}
	
	public boolean getHppScroll() {
		return getPrefs().getBoolean("hpp_scroll", false);
	}
	
	public void setHppScroll(boolean value) {
        getPrefs().edit().putBoolean("hpp_scroll", value).commit();
	}

	public boolean getFormatText() {
		// Reads the format_scroll key that setFormatScroll writes.
		return getPrefs().getBoolean("format_scroll", true);
	}

	public void setFormatScroll(boolean value) {
        getPrefs().edit().putBoolean("format_scroll", value).commit();
	}
	
	public boolean getOverlayButtons() {
		return getPrefs().getBoolean("overlay_buttons", false);
	}
	
	/**
	 * Show task colors
	 */
	public boolean getShowTaskColors() {
		return getPrefs().getBoolean("show_colors", true);
	}

	public void setShowTaskColors(boolean value) {
        getPrefs().edit().putBoolean("show_colors", value).commit();
	}
	
    /**
     * Widget click behavior
     */
    public int getClickAction() {
    	// The default is a resource id, so this setting is kept as an R.id value rather than a
    	// small code.
    	return optInt("click_action", R.id.widget_action_open_list);
    }
    
    public int getPage() {
    	// Read with getInt, matching setPage, which stores an int.
    	return getPrefs().getInt("current_page", 0);
    }
    
    public void setPage(int value) {
    	getPrefs().edit().putInt("current_page", value).commit();
    }

    public void setSubtaskDisplay(int value) {
    	// Stored as a string; getSubtaskDisplay reads it back through optInt.
    	getPrefs().edit().putString("subtask_display", value + "").commit();
    }
    
    public int getSubtaskDisplay() {
    	return optInt("subtask_display", SUBTASK_SHOW_ALWAYS);
    }
    
    public int getShowHideLists() {
    	return optInt("showhide_lists", LISTS_SHOW_ALWAYS);
    }
    
    /**
     * Layout / View methods
     */
    public int getWidgetRowLayout() {
    	// Starts at the size 12 layout, so a text size with no matching case, such as 13, falls
    	// back to widget_row_12.
    	int result = R.layout.widget_row_12;
        // getTextSize may write 16 back first if the stored size is not positive.
        switch (getTextSize()) {
	        case 8:
	        	result = R.layout.widget_row_8;
	        	break;
	        case 10:
	        	result = R.layout.widget_row_10;
	        	break;
	        case 12:
	        	result = R.layout.widget_row_12;
	        	break;
	        case 14:
	        	result = R.layout.widget_row_14;
	        	break;
	        case 16:
	        	result = R.layout.widget_row_16;
	            break;
	        case 18:
	        	result = R.layout.widget_row_18;
	            break;
	        case 20:
	        	result = R.layout.widget_row_20;
	            break;
	        case 22:
	        	result = R.layout.widget_row_22;
	            break;
	        case 24:
	        	result = R.layout.widget_row_24;
	            break;
        }
        return result;
    }

    public int getWidgetRowTextView() {
    	// Max lines of 0 (also the lite value) or anything above 5 keeps the default WidgetText
    	// view.
    	int result = R.id.WidgetText;
        switch (getMaxLines()) {
        case 1:
        	result = R.id.WidgetText1;
            break;
        case 2:
        	result = R.id.WidgetText2;
            break;
        case 3:
        	result = R.id.WidgetText3;
            break;
        case 4:
        	result = R.id.WidgetText4;
            break;
        case 5:
        	result = R.id.WidgetText5;
            break;
        }
        return result;
    }

	/**
	 * Handle translation of 99 into the "same as app" value
	 */
    public static int decodeSortOrderA(int sortOrder, long listId) {
		// For example sortOrder 99 with listId 3 returns UserPrefs' sort order A for list 3; any
		// other code is returned unchanged.
		if (sortOrder == WidgetPrefs.SORT_FROM_GTO) {
			return UserPrefs.getSortOrderA(listId);
		} else {
			return sortOrder;
		}
    }
	
    public static int decodeSortOrderB(int sortOrder, long listId) {
		// Same translation as decodeSortOrderA, but reading the app's second sort order for the
		// list.
		if (sortOrder == WidgetPrefs.SORT_FROM_GTO) {
			return UserPrefs.getSortOrderB(listId);
		} else {
			return sortOrder;
		}
    }
    
}
