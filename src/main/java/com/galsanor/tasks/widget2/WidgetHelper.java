/*
 * Builds the RemoteViews tree for one home-screen widget from its WidgetPrefs. buildUpdate
 * inflates the root layout, then fills it in a fixed order: the background, the header buttons,
 * the footer buttons and, only for non-scrollable widgets, one row per record read from
 * ScrollProvider for that widget id. Every clickable piece gets a PendingIntent through
 * setOnClick, setOnClickActivity, setOnClickService or removeOnClick, each drawing a fresh request
 * code from the shared static distinctRequestCode counter. getListClickIntent turns the widget's
 * click-action preference into an activity intent, used for the list area and for rows that carry
 * no click URI of their own.
 */
package com.galsanor.tasks.widget2;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.galsanor.tasks.DashboardActivity;
import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.NewTaskActivity;
import com.galsanor.tasks.R;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.sync2.ServerSync;

/**
 * Builds the RemoteViews of the widget: background, header and footer buttons and, for non-scrollable widgets,
 * the task rows read from the ScrollProvider.
 */
public class WidgetHelper
{
	/**
	 * Thresholds that buildHeader and buildFooter compare the transparency against: at or above
	 * MIN_TRANSPARENCY_50 (70) the "50" background view shows, at or above MIN_TRANSPARENCY_25 the
	 * "25" view, and below that the plain one. For example, 60 is under 70 but at least 25, so the
	 * "25" view is chosen.
	 */
	public static final int MIN_TRANSPARENCY_25 = 25;
	public static final int MIN_TRANSPARENCY_50 = 70;

	public static final String EXTRA_SCROLL_REFRESH = "scrollRefresh";
	/**
	 * Key under which the header and footer buttons pass the R.id of the pressed button (prev/next
	 * list, page up/down, sync all) to WidgetService.
	 */
	public static final String EXTRA_BUTTON_CODE = "buttonCode";
	public static final String EXTRA_SIZE_CODE = "sizeCode";

	public static final String EXTRA_KEY_TARGET = "KEY_TARGET";
	public static final String EXTRA_TARGET_LIST = "list";
	public static final String EXTRA_TARGET_ALL = "all";
	public static final String EXTRA_TARGET_TASK = "task";
	public static final String EXTRA_KEY_ACTION = "KEY_ACTION";
	public static final String EXTRA_KEY_IS_URI_ACTION = "KEY_IS_URI_ACTION";
	public static final String EXTRA_KEY_TARGET_ID = "KEY_TARGET_ID";
 
	public static final String EXTRA_ACTION_EDIT = "edit";
	public static final String EXTRA_ACTION_COMPLETE = "complete";
	public static final String EXTRA_ACTION_OPEN = "open";
	public static final String EXTRA_ACTION_SYNC = "sync";

	/**
	 * Used for the package name of every RemoteViews, the content resolver query and the creation
	 * of all intents and PendingIntents.
	 */
	private Context context;
	/**
	 * Shared by all instances and pre-incremented before every PendingIntent is made, so each one
	 * gets a request code not used before. PendingIntents with equal intents and equal request
	 * codes are the same object, and FLAG_UPDATE_CURRENT would then replace the extras of earlier
	 * buttons with those of the latest one.
	 */
	public static int distinctRequestCode = 1;
	
	public WidgetHelper(Context c)
	{
		this.context = c;
	}	
	
	/**
	 * Constructs the views for the widget.
	 *
	 * @return The views to display.
	 */
	public RemoteViews buildUpdate(WidgetPrefs widgetPrefs)
	{
		// Background comes first because it also assigns the list click action to the list wrapper
		// and list; the header and footer each clear their own containers before adding buttons.
		RemoteViews rootView = new RemoteViews(this.context.getPackageName(), R.layout.widget2_layout);
		this.assignBackground(rootView, widgetPrefs);
		this.buildHeader(rootView, widgetPrefs);
		this.buildFooter(rootView, widgetPrefs);
		
		if (widgetPrefs.getScrollable() == true)
		{
			// A scrollable widget gets no rows from this class; the static row container is only
			// emptied.
			rootView.removeAllViews(R.id.WidgetTaskList);
		}
		else
		{
			// build the list view
			this.buildTaskList(rootView, widgetPrefs);
		} // if
		
		return rootView;
	} // buildUpdate ()

	/**
	 * Projection sent to ScrollProvider; buildTaskList looks each column up by name, so the order
	 * here does not matter to it.
	 */
	private static final String[] QUERY_COLUMNS = {
		"_id"
		, "task_description"
		, "heading"
		, "click_uri"
		, "indent_text"
		, "task_description_short"
		, "task_description_unformatted"
		, "task_color_image"
	};
	
	/**
	 * Fills out the inner RemoteViews with the actual task list.
	 *
	 * @param views The RemoteViews object to update.
	 * @param widgetPrefs The preferences used to build the list.
	 */
	private void buildTaskList(RemoteViews views, WidgetPrefs widgetPrefs)
	{
		// Cleared first so rows from an earlier build of these views are not kept alongside the
		// new ones.
		views.removeAllViews (R.id.WidgetTaskList);
		
		// The rows are per widget: for widget id 12 the URI is the provider's content URI followed
		// by "/12".
		String sUri = ScrollProvider.CONTENT_URI.toString () + "/" + widgetPrefs.widgetId;
		
		Cursor connector =
			this.context
			.getContentResolver()
			.query(
					Uri.parse (sUri)
					, QUERY_COLUMNS, null, null, null
			);
		
		int descIdx = connector.getColumnIndex ("task_description");
		int descShortIdx = connector.getColumnIndex ("task_description_short");
		int descUnformattedIdx = connector.getColumnIndex ("task_description_unformatted");
		int headingIdx = connector.getColumnIndex ("heading");
		int uriIdx = connector.getColumnIndex ("click_uri");
		int indentIdx = connector.getColumnIndex ("indent_text");
		int colorImgIdx = connector.getColumnIndex ("task_color_image");
		
		// Each cursor row becomes one freshly inflated widget_row_dynamic view, appended to
		// WidgetTaskList in cursor order.
		while (connector.moveToNext () == true)
		{
			RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.widget_row_dynamic);

			// The description falls back in three steps: HTML of the full text, then HTML of the
			// short text if that throws, then the unformatted text as plain characters. Line and
			// size formatting is applied only when the description column is non-null; otherwise
			// the row text is set empty.
			if (connector.isNull(descIdx) == false)
			{
				try
				{
					rv.setTextViewText(R.id.WidgetText, Html.fromHtml (connector.getString (descIdx)));
				}
				catch (RuntimeException e)
				{
					try
					{
						rv.setTextViewText(R.id.WidgetText, Html.fromHtml (connector.getString (descShortIdx)));
					}
					catch (Exception e2)
					{
						rv.setTextViewText(R.id.WidgetText, connector.getString (descUnformattedIdx));
					}
				} // try
				
				this.applyRowFormatting(rv, R.id.WidgetText, widgetPrefs);
			}
			else
			{
				rv.setTextViewText(R.id.WidgetText, "");
			} // if

			// The heading is rendered as HTML with no fallback, and gets the same row formatting
			// as the description when present.
			if (connector.isNull(headingIdx) == false)
			{
				rv.setTextViewText(R.id.WidgetHeading, Html.fromHtml (connector.getString (headingIdx)));
				this.applyRowFormatting(rv, R.id.WidgetHeading, widgetPrefs);
			}
			else
			{
				rv.setTextViewText(R.id.WidgetHeading, "");
			} // if
			
			// A row with its own click_uri opens that URI with ACTION_VIEW and carries the widget
			// id; a row without one uses the widget's general list click action instead.
			if (connector.isNull(uriIdx) == false)
			{
				Uri u = Uri.parse(connector.getString (uriIdx));
				Intent i = new Intent(Intent.ACTION_VIEW, u);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
				PendingIntent p = PendingIntent.getActivity(this.context, ++WidgetHelper.distinctRequestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.WidgetRow, p);
			}
			else
			{
				this.assignListClickAction(rv, R.id.WidgetRow, widgetPrefs);
			} // if

			// The indent text is set as plain text, not parsed as HTML.
			if (connector.isNull(indentIdx) == false)
			{
				rv.setTextViewText(R.id.WidgetIndent, connector.getString (indentIdx));
				this.applyRowFormatting(rv, R.id.WidgetIndent, widgetPrefs);
			}
			else
			{
				rv.setTextViewText(R.id.WidgetIndent, "");
			} // if
			
			// The color image is stored as a blob and decoded into a bitmap; a null column, or any
			// failure while decoding or setting it, leaves R.drawable.clear in the color slot.
			if (connector.isNull(colorImgIdx) == false)
			{
				try
				{
					byte[] imgBytes = connector.getBlob(colorImgIdx);
					Bitmap b = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
					rv.setImageViewBitmap(R.id.WidgetTaskColor, b);
				}
				catch (UnsupportedOperationException uoe)
				{
					// Color images are not supported here, so turn task colors off for this widget.
					if (UserPrefs.isBeta () == true)
						Dbg.log ("WidgetHelper.buildTaskList", uoe);
					
					// This changes the WidgetPrefs object passed in, so later rows and later steps
					// reading these prefs see task colors turned off.
					widgetPrefs.setShowTaskColors(false);
					rv.setImageViewResource(R.id.WidgetTaskColor, R.drawable.clear);
				}
				catch (Exception e)
				{
					if (UserPrefs.isBeta () == true)
						Dbg.log ("WidgetHelper.buildTaskList", e);
					
					rv.setImageViewResource(R.id.WidgetTaskColor, R.drawable.clear);
				} // try
			}
			else
			{
				rv.setImageViewResource (R.id.WidgetTaskColor, R.drawable.clear);
			} // if

			// Rows are added in the order the provider returned them.
			views.addView (R.id.WidgetTaskList, rv);
		} // while
		
		// Releases the cursor once every row has been added.
		connector.close ();
	} // buildTaskList ()

	/**
	 * Updates the specified RemoteViews with the background of the widget.
	 *
	 * @param rv
	 * @param rvPrefs
	 */
	private void assignBackground(RemoteViews rv, WidgetPrefs rvPrefs)
	{
		// The transparency is matched exactly against the steps below, so a value such as 35
		// matches no case and theme keeps its starting value.
		int transparency = rvPrefs.getTransparency();
		
		int theme = -1;
		
		// The light theme takes the light set and any other value the dark set. Only the eleven
		// steps 0, 10, ... 100 match a case.
		if (rvPrefs.getWidgetTheme() == WidgetPrefs.THEME_LIGHT)
		{
			switch (transparency)
			{
				case 0:
					theme = R.id.BackgroundLight0;
					break;
				case 10:
					theme = R.id.BackgroundLight10;
					break;
				case 20:
					theme = R.id.BackgroundLight20;
					break;
				case 30:
					theme = R.id.BackgroundLight30;
					break;
				case 40:
					theme = R.id.BackgroundLight40;
					break;
				case 50:
					theme = R.id.BackgroundLight50;
					break;
				case 60:
					theme = R.id.BackgroundLight60;
					break;
				case 70:
					theme = R.id.BackgroundLight70;
					break;
				case 80:
					theme = R.id.BackgroundLight80;
					break;
				case 90:
					theme = R.id.BackgroundLight90;
					break;
				case 100:
					theme = R.id.BackgroundLight100;
					break;
			}
		}
		else
		{
			switch (transparency)
			{
				case 0:
					theme = R.id.BackgroundDark0;
					break;
				case 10:
					theme = R.id.BackgroundDark10;
					break;
				case 20:
					theme = R.id.BackgroundDark20;
					break;
				case 30:
					theme = R.id.BackgroundDark30;
					break;
				case 40:
					theme = R.id.BackgroundDark40;
					break;
				case 50:
					theme = R.id.BackgroundDark50;
					break;
				case 60:
					theme = R.id.BackgroundDark60;
					break;
				case 70:
					theme = R.id.BackgroundDark70;
					break;
				case 80:
					theme = R.id.BackgroundDark80;
					break;
				case 90:
					theme = R.id.BackgroundDark90;
					break;
				case 100:
					theme = R.id.BackgroundDark100;
					break;
			}
		} // if
		
		// The background layout is inflated on its own and only the matched variant is made
		// visible here.
		RemoteViews bgViews = new RemoteViews(this.context.getPackageName(), R.layout.widget2_background);
		bgViews.setViewVisibility(theme, View.VISIBLE);
	
		// Emptying the wrapper first keeps a single background view inside it.
		rv.removeAllViews(R.id.WidgetBackgroundWrapper);
		rv.addView(R.id.WidgetBackgroundWrapper, bgViews);
		
		// Both the wrapper and the list itself get the list click action, so tapping empty list
		// space acts like tapping a row that has no click_uri.
		this.assignListClickAction(rv, R.id.WidgetTaskListWrapper, rvPrefs);
		this.assignListClickAction(rv, R.id.WidgetTaskList, rvPrefs);
	} // assignBackground ()
	
	

	/**
	 * Lays out the header: it chooses the button image view and background by theme, height and
	 * transparency, then shows either small overlay buttons or full buttons in three fixed
	 * positions.
	 */
	private void buildHeader(RemoteViews rv, WidgetPrefs rvPrefs)
	{
		rv.removeAllViews(R.id.WidgetHeaderPos1);
		rv.removeAllViews(R.id.WidgetHeaderPos2);
		rv.removeAllViews(R.id.WidgetHeaderPos3);

		// Disabled buttons are made INVISIBLE, keeping their space, while at least one header
		// button is enabled; when neither list buttons nor the config button are enabled they
		// become GONE so the header collapses. For example, list buttons off and config on gives
		// invisible prev/next and a visible config button.
		int visibility = View.INVISIBLE;
		if ((rvPrefs.getShowListButtons() == false) && (rvPrefs.getShowConfigButton() == false))
			visibility = View.GONE;
		
		int imageType;
		
		// All six header backgrounds and the three small overlay buttons are hidden first so that
		// only the ones chosen below end up visible.
		rv.setViewVisibility(R.id.WidgetHeaderBackground, View.GONE);
		rv.setViewVisibility(R.id.WidgetHeaderBackground25, View.GONE);
		rv.setViewVisibility(R.id.WidgetHeaderBackground50, View.GONE);
		rv.setViewVisibility(R.id.WidgetHeaderBackgroundLight, View.GONE);
		rv.setViewVisibility(R.id.WidgetHeaderBackgroundLight25, View.GONE);
		rv.setViewVisibility(R.id.WidgetHeaderBackgroundLight50, View.GONE);
		
		rv.setViewVisibility(R.id.WidgetSmallPrevList, View.GONE);
		rv.setViewVisibility(R.id.WidgetSmallNextList, View.GONE);
		rv.setViewVisibility(R.id.WidgetSmallSettingsButton, View.GONE);
		
		// imageType names the one ImageView inside widget2_views that obtainView will show; the
		// theme picks the light or dark set and the button height picks thin, thick or normal
		// within it.
		if (rvPrefs.getWidgetTheme () == WidgetPrefs.THEME_LIGHT)
		{
			// Any height other than thin or thick gives the normal size.
			switch (rvPrefs.getButtonHeight())
			{
				case WidgetPrefs.BTN_HEIGHT_THIN:
					imageType = R.id.WidgetImageButtonLightThin;
					break;
				case WidgetPrefs.BTN_HEIGHT_THICK:
					imageType = R.id.WidgetImageButtonLightThick;
					break;
				default:
					imageType = R.id.WidgetImageButtonLight;
					break;
			}
			
			// Transparency 80 shows the light "50" header background; 30 shows the "25" one; 10
			// shows the plain one.
			if (rvPrefs.getTransparency() >= MIN_TRANSPARENCY_50)
			{
				rv.setViewVisibility(R.id.WidgetHeaderBackgroundLight50, View.VISIBLE);
			}
			else
			{
				if (rvPrefs.getTransparency() >= MIN_TRANSPARENCY_25)
					rv.setViewVisibility(R.id.WidgetHeaderBackgroundLight25, View.VISIBLE);
				else
					rv.setViewVisibility(R.id.WidgetHeaderBackgroundLight, View.VISIBLE);
			} // if
		}
		else
		{
			switch (rvPrefs.getButtonHeight())
			{
				case WidgetPrefs.BTN_HEIGHT_THIN:
					imageType = R.id.WidgetImageButtonThin;
					break;

				case WidgetPrefs.BTN_HEIGHT_THICK:
					imageType = R.id.WidgetImageButtonThick;
					break;

				default:
					imageType = R.id.WidgetImageButton;
					break;
			}
			
			if (rvPrefs.getTransparency() >= MIN_TRANSPARENCY_50)
			{
				rv.setViewVisibility(R.id.WidgetHeaderBackground50, View.VISIBLE);
			}
			else
			{
				if (rvPrefs.getTransparency() >= MIN_TRANSPARENCY_25)
					rv.setViewVisibility(R.id.WidgetHeaderBackground25, View.VISIBLE);
				else
					rv.setViewVisibility(R.id.WidgetHeaderBackground, View.VISIBLE);
			} // if
		} // if
		
		// In overlay mode the three header positions stay empty and small buttons are shown
		// instead; the settings button always shows in this mode, while prev/next show only when
		// list buttons are enabled.
		if (rvPrefs.getOverlayButtons() == true)
		{
			// add the buttons here and show them as overlays.
			if (rvPrefs.getShowListButtons() == true)
			{
				rv.setViewVisibility(R.id.WidgetSmallPrevList, View.VISIBLE);
				Bundle b = new Bundle();
				b.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_prev_list);
				setOnClick(rv, R.id.WidgetSmallPrevList, WidgetService.class, b, rvPrefs);

				rv.setViewVisibility(R.id.WidgetSmallNextList, View.VISIBLE);
				b = new Bundle();
				b.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_next_list);
				setOnClick(rv, R.id.WidgetSmallNextList, WidgetService.class, b, rvPrefs);
			} // if
			
			rv.setViewVisibility(R.id.WidgetSmallSettingsButton, View.VISIBLE);
			// The configure screen depends on the size code: each sized layout has its own class,
			// and anything else uses WidgetConfigure.
			Class<?> configureClass = WidgetConfigure.class;
			if (rvPrefs.getWidgetSize () == WidgetPrefs.SIZE_3x3)
				configureClass = WidgetConfigure3x3.class;
			if (rvPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x2)
				configureClass = WidgetConfigure4x2.class;
			if (rvPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x3)
				configureClass = WidgetConfigure4x3.class;
			if (rvPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x4)
				configureClass = WidgetConfigure4x4.class;
			setOnClick(rv, R.id.WidgetSmallSettingsButton, configureClass, null, rvPrefs);
		}
		else
		{
			// Build the header buttons into their fixed positions.
			
			RemoteViews buttonLayout = this.obtainView(imageType, rvPrefs.getShowListButtons(), visibility);
			// Each header position gets its own inflated button layout; the previous-list button
			// goes to the service with its button code in the bundle.
			buttonLayout.setImageViewResource(imageType, R.drawable.widget_left);
			Bundle b = new Bundle();
			b.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_prev_list);
			this.setOnClick(buttonLayout, imageType, WidgetService.class, b, rvPrefs);
			rv.addView(R.id.WidgetHeaderPos1, buttonLayout);
			
			buttonLayout = this.obtainView(imageType, rvPrefs.getShowListButtons(), visibility);
			buttonLayout.setImageViewResource(imageType, R.drawable.widget_right);
			b = new Bundle();
			b.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_next_list);
			this.setOnClick(buttonLayout, imageType, WidgetService.class, b, rvPrefs);
			rv.addView(R.id.WidgetHeaderPos2, buttonLayout);
			
			// The config button's visibility follows getShowConfigButton rather than
			// getShowListButtons, and it opens the configure screen that matches the widget size.
			buttonLayout = this.obtainView(imageType, rvPrefs.getShowConfigButton(), visibility);
			buttonLayout.setImageViewResource(imageType, R.drawable.widget_settings);
			Class<?> c = WidgetConfigure.class;
			if (rvPrefs.getWidgetSize () == WidgetPrefs.SIZE_3x3)
				c = WidgetConfigure3x3.class;
			if (rvPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x2)
				c = WidgetConfigure4x2.class;
			if (rvPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x3)
				c = WidgetConfigure4x3.class;
			if (rvPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x4)
				c = WidgetConfigure4x4.class;
			this.setOnClick(buttonLayout, imageType, c, null, rvPrefs);
			rv.addView(R.id.WidgetHeaderPos3, buttonLayout);
			
			// If the config button is on the screen somewhere, then clear the small buttons.
			// If the config button is off the screen, then show the small config button to let the user know how to configure.
			if (rvPrefs.getShowConfigButton() == false)
			{
				rv.setViewVisibility(R.id.WidgetSmallSettingsButton, View.VISIBLE);
				this.setOnClick(rv, R.id.WidgetSmallSettingsButton, c, null, rvPrefs);
			}
			else
			{
				rv.setViewVisibility(R.id.WidgetSmallSettingsButton, View.GONE);
			}
		} // if
	} // buildHeader ()

	/**
	 * Lays out the footer the same way as the header, with four positions: page up, page down,
	 * sync and new task.
	 */
	private void buildFooter(RemoteViews rv, WidgetPrefs rvPrefs)
	{
		rv.removeAllViews(R.id.WidgetFooterPos1);
		rv.removeAllViews(R.id.WidgetFooterPos2);
		rv.removeAllViews(R.id.WidgetFooterPos3);
		rv.removeAllViews(R.id.WidgetFooterPos4);

		// Disabled footer buttons keep their space unless scroll, sync and new-task buttons are
		// all off, in which case they become GONE.
		int visibility = View.INVISIBLE;
		if ((rvPrefs.getScrollButtons() == false) && (rvPrefs.getShowSyncButton() == false) && (rvPrefs.getShowNewTask() == false))
			visibility = View.GONE;
		
		int imageType;
		
		// Every footer background and small overlay button is hidden first so only the chosen ones
		// show.
		rv.setViewVisibility(R.id.WidgetFooterBackground, View.GONE);
		rv.setViewVisibility(R.id.WidgetFooterBackground25, View.GONE);
		rv.setViewVisibility(R.id.WidgetFooterBackground50, View.GONE);
		rv.setViewVisibility(R.id.WidgetFooterBackgroundLight, View.GONE);
		rv.setViewVisibility(R.id.WidgetFooterBackgroundLight25, View.GONE);
		rv.setViewVisibility(R.id.WidgetFooterBackgroundLight50, View.GONE);
		
		rv.setViewVisibility(R.id.WidgetSmallPageUp, View.GONE);
		rv.setViewVisibility(R.id.WidgetSmallPageDown, View.GONE);
		rv.setViewVisibility(R.id.WidgetSmallAddTask, View.GONE);
		
		if (rvPrefs.getWidgetTheme () == WidgetPrefs.THEME_LIGHT)
		{
			switch (rvPrefs.getButtonHeight())
			{
				case WidgetPrefs.BTN_HEIGHT_THIN:
					imageType = R.id.WidgetImageButtonLightThin;
					break;
				case WidgetPrefs.BTN_HEIGHT_THICK:
					imageType = R.id.WidgetImageButtonLightThick;
					break;
				default:
					imageType = R.id.WidgetImageButtonLight;
					break;
			}
			
			// Same thresholds as the header: 70 or more picks the "50" background, 25 to 69 the
			// "25" one.
			if (rvPrefs.getTransparency() >= MIN_TRANSPARENCY_50)
			{
				rv.setViewVisibility(R.id.WidgetFooterBackgroundLight50, View.VISIBLE);
			}
			else
			{
				if (rvPrefs.getTransparency() >= MIN_TRANSPARENCY_25)
					rv.setViewVisibility(R.id.WidgetFooterBackgroundLight25, View.VISIBLE);
				else
					rv.setViewVisibility(R.id.WidgetFooterBackgroundLight, View.VISIBLE);
			} // if
		}
		else
		{
			switch (rvPrefs.getButtonHeight())
			{
				case WidgetPrefs.BTN_HEIGHT_THIN:
					imageType = R.id.WidgetImageButtonThin;
					break;
				case WidgetPrefs.BTN_HEIGHT_THICK:
					imageType = R.id.WidgetImageButtonThick;
					break;
				default:
					imageType = R.id.WidgetImageButton;
					break;
			}
			if (rvPrefs.getTransparency() >= MIN_TRANSPARENCY_50)
			{
				rv.setViewVisibility(R.id.WidgetFooterBackground50, View.VISIBLE);
			}
			else
			{
				if (rvPrefs.getTransparency() >= MIN_TRANSPARENCY_25)
					rv.setViewVisibility(R.id.WidgetFooterBackground25, View.VISIBLE);
				else
					rv.setViewVisibility(R.id.WidgetFooterBackground, View.VISIBLE);
			} // if
		} // if
		
		// Overlay mode shows small page up/down buttons when scroll buttons are on and a small
		// add-task button when new task is on; no sync button is shown in this mode.
		if (rvPrefs.getOverlayButtons() == true)
		{
			// add the buttons here and show them as overlays.
			if (rvPrefs.getScrollButtons() == true)
			{
				rv.setViewVisibility(R.id.WidgetSmallPageUp, View.VISIBLE);
				Bundle b = new Bundle();
				b.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_page_up);
				setOnClick(rv, R.id.WidgetSmallPageUp, WidgetService.class, b, rvPrefs);

				rv.setViewVisibility(R.id.WidgetSmallPageDown, View.VISIBLE);
				b = new Bundle();
				b.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_page_down);
				setOnClick(rv, R.id.WidgetSmallPageDown, WidgetService.class, b, rvPrefs);
			}
			

			if (rvPrefs.getShowNewTask() == true)
			{
				rv.setViewVisibility(R.id.WidgetSmallAddTask, View.VISIBLE);
				Bundle b = new Bundle();
				// The widget's list id goes to NewTaskActivity as a long under "widgetListId".
				b.putLong("widgetListId", rvPrefs.getListId());
				setOnClick(rv, R.id.WidgetSmallAddTask, NewTaskActivity.class, b, rvPrefs);
			} // if
		}
		else
		{
			RemoteViews buttonLayout = this.obtainView(imageType, rvPrefs.getScrollButtons(), visibility);
			buttonLayout.setImageViewResource(imageType, R.drawable.widget_up);
			Bundle b = new Bundle();
			b.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_page_up);
			this.setOnClick(buttonLayout, imageType, WidgetService.class, b, rvPrefs);
			rv.addView(R.id.WidgetFooterPos1, buttonLayout);
			
			buttonLayout = this.obtainView(imageType, rvPrefs.getScrollButtons(), visibility);
			buttonLayout.setImageViewResource(imageType, R.drawable.widget_down);
			b = new Bundle();
			b.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_page_down);
			this.setOnClick(buttonLayout, imageType, WidgetService.class, b, rvPrefs);
			rv.addView(R.id.WidgetFooterPos2, buttonLayout);
			
			buttonLayout = this.obtainView(imageType, rvPrefs.getShowSyncButton(), visibility);
			// While a full sync is requested the sync button shows the wait image and gets no
			// click action in this build, so tapping it does nothing until the widget is rebuilt.
			if (ServerSync.isFullSyncRequested() == true)
			{
				buttonLayout.setImageViewResource(imageType, R.drawable.widget_sync_wait);
			}
			else
			{
				buttonLayout.setImageViewResource(imageType, R.drawable.widget_sync);
				Bundle b2 = new Bundle();
				b2.putInt(EXTRA_BUTTON_CODE, R.id.widget_button_sync_all);
				this.setOnClick(buttonLayout, imageType, WidgetService.class, b2, rvPrefs);
			} // if
			rv.addView(R.id.WidgetFooterPos3, buttonLayout);
			
			// The new-task button opens NewTaskActivity with the widget's list id, the same as the
			// overlay add-task button.
			buttonLayout = this.obtainView(imageType, rvPrefs.getShowNewTask(), visibility);
			buttonLayout.setImageViewResource(imageType, R.drawable.widget_plus);
			Bundle b2 = new Bundle();
			b2.putLong("widgetListId", rvPrefs.getListId());
			this.setOnClick(buttonLayout, imageType, NewTaskActivity.class, b2, rvPrefs);
			rv.addView(R.id.WidgetFooterPos4, buttonLayout);
		} // if
	} // buildFooter ()


	/**
	 * Takes in a couple of prefs and sets font/line sizes appropriately.
	 *
	 * @param rv The remote view to update.
	 * @param viewId The id that needs its sizes updated as well
	 * @param rvPrefs The preferences to apply.
	 */
	public void applyRowFormatting(RemoteViews rv, int viewId, WidgetPrefs rvPrefs)
	{
		// Zero or a negative value means no limit, expressed as 9999 lines.
		int maxLines = rvPrefs.getMaxLines();
		if (maxLines <= 0)
			maxLines = 9999;

		// With row padding on, rows are at least two lines tall, and a maximum of 1 is raised to 2
		// so it never falls below the minimum: maxLines 1 gives min 2 and max 2.
		if (rvPrefs.getRowPadding() == true)
		{
			if (maxLines == 1)
				maxLines = 2;

			rv.setInt(viewId, "setMinLines", 2);
		} // if
		
		rv.setInt(viewId, "setMaxLines", maxLines);
		
		// Passed to TextView.setTextSize(float), which takes the value in scaled pixels.
		float textSize = rvPrefs.getTextSize();

		rv.setFloat(viewId, "setTextSize", textSize);
	} // applyRowFormatting ()

	/**
	 * Inflates the button views layout and sets the visibility of the given button.
	 *
	 * @param buttonViewId The id of the button to show
	 * @param imageEnabled true if this button should be visible
	 * @param disabledVisibility The visibility to use when the button is disabled (View.GONE or View.INVISIBLE).
	 *
	 * @return A remote view ready to add to the container.
	 */
	private RemoteViews obtainView(int buttonViewId, boolean imageEnabled, int disabledVisibility)
	{
		// Each call inflates a fresh widget2_views, so every header or footer position holds its
		// own copy; only the chosen button view's visibility is changed.
		RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget2_views);
		views.setViewVisibility(buttonViewId, imageEnabled ? View.VISIBLE : disabledVisibility);

		return views;
	} // obtainView ()

	/**
	 * Assigns the action that is based on the user's click preference for the specified widget.
	 */
	public void assignListClickAction(RemoteViews views, int viewId, WidgetPrefs widgetPrefs)
	{
		// A non-null intent is bound to the view as an activity launch; a null intent gives the
		// view an empty click action instead.
		Intent viewIntent = this.getListClickIntent(widgetPrefs);
		if (viewIntent != null)
		{
			this.setOnClickActivity(views, viewId, viewIntent, widgetPrefs);
		}
		else
		{
			this.removeOnClick(views, viewId);
		} // if
	} // assignListClickAction ()

	/**
	 * Gets the intent that would be fired when a user clicks the list with a given click action.
	 *
	 * @param widgetPrefs The prefs to use to figure out what this person wants to happen.
	 *
	 * @return An intent that can be fired.
	 */
	public Intent getListClickIntent(WidgetPrefs widgetPrefs)
	{
		Intent clickIntent = null;

		// open_list opens the dashboard with the list id; open_normal opens it without one;
		// new_task opens NewTaskActivity with the list id; config opens the size-specific
		// configure screen; any other value opens the dashboard with the list id.
		int clickAction = widgetPrefs.getClickAction();
		if ((clickAction == R.id.widget_action_open_list) || (clickAction == R.id.widget_action_open_normal) || (clickAction == R.id.widget_action_new_task))
		{
			Class<?> c = DashboardActivity.class; // default
			Bundle b = new Bundle();
			if ((clickAction == R.id.widget_action_open_list) || (clickAction == R.id.widget_action_new_task))
			{
				b.putLong("widgetListId", widgetPrefs.getListId());

				if (clickAction == R.id.widget_action_new_task)
					c = NewTaskActivity.class;
			} // if
			clickIntent = new Intent(this.context, c);
			clickIntent.putExtras(b);
		}
		else if (clickAction == R.id.widget_action_config)
		{
			Class<?> c = WidgetConfigure.class;
			if (widgetPrefs.getWidgetSize () == WidgetPrefs.SIZE_3x3)
				c = WidgetConfigure3x3.class;
			if (widgetPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x2)
				c = WidgetConfigure4x2.class;
			if (widgetPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x3)
				c = WidgetConfigure4x3.class;
			if (widgetPrefs.getWidgetSize () == WidgetPrefs.SIZE_4x4)
				c = WidgetConfigure4x4.class;
			
			clickIntent = new Intent(this.context, c);
			// Only the configure branch adds FLAG_ACTIVITY_NEW_TASK.
			clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else
		{
			Bundle b = new Bundle();
			b.putLong("widgetListId", widgetPrefs.getListId());
			clickIntent = new Intent(this.context, DashboardActivity.class);
			clickIntent.putExtras(b);
		} // if
		
		if (clickIntent != null)
		{
			// Every intent returned here carries the widget id, so the opened screen knows which
			// widget it came from.
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
		} // if

		return clickIntent;
	} // getListClickIntent ()

	/**
	 * Sets the view to fire off the specified activity or service when clicked.
	 */
	private void setOnClick(RemoteViews views, int viewId, Class<?> targetClass, Bundle targetBundle, WidgetPrefs widgetPrefs)
	{
		// The widget id is put first and the bundle is merged after it, so a bundle key with the
		// same name would replace it.
		Intent i = new Intent(this.context, targetClass);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
		if (targetBundle != null)
			i.putExtras(targetBundle);
		
		// Activity subclasses are launched through getActivity and Service subclasses through
		// getService; any other class leaves the view without a click action from this call.
		if (Activity.class.isAssignableFrom (targetClass) == true)
		{
			this.setOnClickActivity(views, viewId, i, widgetPrefs);
		}
		else if (Service.class.isAssignableFrom (targetClass) == true)
		{
			this.setOnClickService(views, viewId, i, widgetPrefs);
		} // if
	} // setOnClick ()
	
	private void setOnClickActivity(RemoteViews views, int viewId, Intent i, WidgetPrefs widgetPrefs)
	{
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
		
		// A fresh request code keeps this PendingIntent apart from those of other buttons that
		// target the same class.
		PendingIntent pi = PendingIntent.getActivity(this.context, ++WidgetHelper.distinctRequestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pi != null)
			views.setOnClickPendingIntent(viewId, pi);
	} // setOnClickActivity ()

	private void setOnClickService(RemoteViews views, int viewId, Intent i, WidgetPrefs widgetPrefs)
	{
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
		PendingIntent pi = PendingIntent.getService(this.context, ++WidgetHelper.distinctRequestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pi != null)
			views.setOnClickPendingIntent(viewId, pi);
	} // setOnClickService ()

	private void removeOnClick(RemoteViews views, int viewId)
	{
		// An empty intent so clicking the view does nothing.
		Intent i = new Intent();
		// An intent with no target bound to the view, so a click starts nothing.
		PendingIntent pi = PendingIntent.getActivity(this.context, ++WidgetHelper.distinctRequestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(viewId, pi);
	} // removeOnClick ()
} // WidgetHelper
