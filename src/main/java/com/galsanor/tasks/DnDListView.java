/*
 * Extends the expandable task list with drag-and-drop reordering and optional swipe detection. A
 * drag starts when a row's handle passes an ACTION_DOWN to onTouchDragHandle; after that the
 * list's own touch events drive drag and finishDrag. While dragging, a translucent snapshot of the
 * row floats in its own window, indicators mark the gap under the finger, and a background thread
 * posts a message every 80 ms to tickHandler, which auto-scrolls near the edges and cancels a drag
 * left unmoved. On release the task is moved in the database, its accounts synced, and the list
 * requeried.
 */
package com.galsanor.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.galsanor.tasks.adapter2.TaskListAdapter;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.TaskProvider;
import com.galsanor.tasks.sync2.ServerSync;

import java.util.ArrayList;

public class DnDListView extends ExpandableListView {

	/**
	 * Receives swipe callbacks and is asked to requery after a move; it is set by
	 * setListContainer.
	 */
	private TaskListContainer listContainer = null;
	
	/**
	 * List position of the row just below the gap where the task would drop; STOPPED_POSITION when
	 * idle and SCROLLING_POSITION while auto-scrolling, both negative so no indicator is drawn.
	 */
	private int currentDropPosition = STOPPED_POSITION;
	/**
	 * Task whose indicator is showing and whether the drop goes above it (true) or below it; -1
	 * means no target, so finishDrag moves nothing.
	 */
	private long currentDropTaskId = -1;
	private boolean isAboveCurrentDropTask = true;
	/**
	 * Last raw screen y passed to drag, reused by the tick handler to keep scrolling while the
	 * finger rests.
	 */
	private int prevDragRawY = -1;

	private long taskToMoveId = -1;
	private ImageView dragView = null;
	/**
	 * Offset from the row top to the press point, subtracted so the floating image keeps the same
	 * grip point under the finger.
	 */
	private int itemDragOffset = 0;
	/**
	 * Screen offset of the list, summed from the top of this view and each ancestor.
	 */
	private int topOfListOffset = 0;

	private boolean redrawRequested = false;

	// the fling detector
	private GestureDetector gestureDetector = null;

	/**
	 * Screen y bounds of the auto-scroll zones; downZoneTop starts very large so no downward
	 * scroll can trigger before calculateScrollZones runs.
	 */
	private int upZoneBottom = 0;
	private int downZoneTop = 999999;
	private int downZoneHeight = 0;
	
	private static final int STATE_STOPPED = 0;
	private static final int STATE_PLACING = 1;
	private static final int STATE_SCROLL_UP = 2;
	private static final int STATE_SCROLL_DOWN = 3;
	private static final int STATE_STARTED = 4;
	/**
	 * STATE_STARTED lasts from the handle press until the first move, when drag switches to
	 * PLACING or one of the SCROLL states.
	 */
	private int dragState = STATE_STOPPED;
	private static final int STOPPED_POSITION = -4;
	private static final int SCROLLING_POSITION = -3;
	private static final long TICK_MILLIS =  80;
	/**
	 * Ticks between single-row scroll steps: every tick, every second or every fourth, that is one
	 * row per 80, 160 or 320 ms.
	 */
	private static final int SCROLL_FAST_TICK_WAIT = 1;
	private static final int SCROLL_MED_TICK_WAIT = 2;
	private static final int SCROLL_SLOW_TICK_WAIT = 4;
	/**
	 * Counts ticks only while still in STATE_STARTED; 25 ticks of 80 ms reach the 2 second limit
	 * in tickHandler.
	 */
	private int ticksWithoutDrag = 0;
	private int scrollTick = 0;
	
	private Thread tickThread = null;
	
	/**
	 * Static, so any code can see that a drag is under way; set in startDrag and cleared in
	 * cancelDrag.
	 */
	public static boolean dragInProgress = false;

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListContainer(TaskListContainer tlc) {
		listContainer = tlc;
		if(UserPrefs.getSwipeEnable()) {
			// The fling detector exists only if swipe was enabled when the container was attached;
			// onTouchEvent still checks the preference on each event.
			gestureDetector = new GestureDetector(getContext(), new ListFlingDetector(listContainer));
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;

		// A recognised fling outside a drag wins and aborts any half-started drag; with
		// drag-and-drop set to never the list behaves normally; otherwise events go to
		// consumeTouch with no task id, so they can only continue an existing drag.
		if(!isDragging() && gestureDetector != null && UserPrefs.getSwipeEnable() && gestureDetector.onTouchEvent(ev)) {
			cancelDrag();
			result = true;
		}
		else if(UserPrefs.getDragNDrop() == UserPrefs.DRAG_NEVER) {
			result = super.onTouchEvent(ev);
		}
		else {
			result = consumeTouch(ev, -1L, 0);
		}
		return result;
	}

	private boolean consumeTouch(MotionEvent ev, long taskId, int handleTop) {
		boolean result = false;
		// Outside a drag only an ACTION_DOWN carrying a task id starts one; everything else gets
		// normal list handling, where a NullPointerException is swallowed. During a drag every
		// event is consumed.
		if(! isDragging() && (ev.getAction() != MotionEvent.ACTION_DOWN || taskId < 0)) {
			try{ result = super.onTouchEvent(ev); } catch(NullPointerException e){ /* no op */ }
		}
		else {
			int action = ev.getAction();
			int rawY = (int) ev.getRawY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if(taskId >= 0) {
					taskToMoveId = taskId;
					itemDragOffset = handleTop;
					startDrag(rawY);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				drag(rawY); 
				break;
			case MotionEvent.ACTION_UP:
				finishDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelDrag();
			}
			result = true;
		}
		return result;
	}

	private void startDrag(int rawY) {
		// cancelDrag first clears any leftover drag, floating window and tick thread. The row
		// under the finger is snapshotted and added to the window manager at finger y minus the
		// grip offset; the window is not touchable so touches keep reaching the list, and alpha
		// 128 makes it half transparent. The tick thread starts only when a row view was found.
		cancelDrag();		
		dragState = STATE_STARTED;
		dragInProgress = true;
		ticksWithoutDrag = 0;
		topOfListOffset = calculateTop();
		calculateScrollZones(topOfListOffset, topOfListOffset + getHeight());
		int yLocInList = rawY - topOfListOffset;
		int childIndex = pointToPosition(0, yLocInList) - getFirstVisiblePosition();
		View item = getChildAt(childIndex);
		if(item != null) {
			item.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.gravity = Gravity.TOP;
			params.x = 0;
			params.y = rawY - itemDragOffset;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			params.format = PixelFormat.TRANSLUCENT;
			params.windowAnimations = 0;
			Context context = getContext();
			ImageView v = new ImageView(context);
			v.setImageBitmap(bitmap);
			v.setAlpha(128);
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(v, params);
			dragView = v;
			invalidateViews();
			runTickThread();
		}
	}
	
	/**
	 * Inside the top zone while the list can still scroll up, or the bottom zone while it can
	 * scroll down, it switches to scrolling and hides indicators. Otherwise it places: above the
	 * list while at the top gives position 0, below the last row while at the bottom gives
	 * getCount(), else the row under the finger. The position is set only when it changes, so
	 * indicators are not redrawn on every move.
	 */
	private synchronized void drag(int rawY) {

		if(dragView != null) {
			prevDragRawY = rawY;
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) dragView.getLayoutParams();
			params.x = 0;
			params.y = rawY - itemDragOffset;
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.updateViewLayout(dragView, params);

			int yLocInList = rawY - topOfListOffset;
			int position = pointToPosition(0, yLocInList);
			
			if(rawY <= upZoneBottom && !isAtTop()) {
				if(currentDropPosition != SCROLLING_POSITION) {
					dragState = STATE_SCROLL_UP;
					setCurrentDropPosition(SCROLLING_POSITION);
				}
			}
			else if(rawY >= downZoneTop && !isAtBottom()) {
				if(currentDropPosition != SCROLLING_POSITION) {
					dragState = STATE_SCROLL_DOWN;
					setCurrentDropPosition(SCROLLING_POSITION);
				}
			}
			else {
				dragState = STATE_PLACING;
				// place at top
				if(currentDropPosition != 0 && yLocInList < 0 && isAtTop()) {
					setCurrentDropPosition(0);
				}
				// place at bottom
				else if(currentDropPosition != getCount() && yLocInList > getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() && isAtBottom()) {
					setCurrentDropPosition(getCount());
				}
				else if(currentDropPosition != position && position >= 0 && position <= getCount()) {
					setCurrentDropPosition(position);			
				}				
			}
		}
	}

	private void finishDrag() {
		// A move needs a target and a real change: dropping above the task that already follows
		// the moved one leaves the order as it is. Dropping onto the moved task or any of its
		// descendants is refused, e.g. task 7 with child 8 cannot be dropped next to 8.
		if(currentDropTaskId >= 0 &&
				(! isAboveCurrentDropTask || currentDropTaskId != DBLocalUtils.getTaskJustAfter(taskToMoveId))) {
			ArrayList<Long> children = new ArrayList<Long>();
			children = DBLocalUtils.getOrderedDescendants(taskToMoveId);
			children.add(taskToMoveId);				
			if(!children.contains(currentDropTaskId)) {
				moveTask(getContext());
			}
		}
		cancelDrag();
	}

	public void cancelDrag() {
		// State is stopped before killTickThread so the tick loop's condition fails and it can
		// exit; the image is hidden, removed from the window manager and its drawable released.
		dragInProgress = false;
		dragState = STATE_STOPPED;
		currentDropPosition = STOPPED_POSITION;
		ticksWithoutDrag = 0;
		if(dragView != null) {
			dragView.setVisibility(View.GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		hideAllDropIndicators();
		invalidateViews();
		killTickThread();
	}

	private void moveTask(Context context) {

		// moveTaskNear may return a different id, so accounts are looked up for both ids; the old
		// account is synced send-only, and the new one too when it differs. A changed id becomes
		// the adapter's selection so the highlight follows the moved task before the requery.
		long newTaskId = DBLocalUtils.moveTaskNear(taskToMoveId, currentDropTaskId, isAboveCurrentDropTask, true, context);
		long oldAccount = DBLocalUtils.getTaskAccountId(taskToMoveId);
		long newAccount = DBLocalUtils.getTaskAccountId(newTaskId);
		ServerSync.syncAccount(oldAccount, ServerSync.SyncType.SEND_ONLY, context);
		if(oldAccount != newAccount) {
			ServerSync.syncAccount(newAccount, ServerSync.SyncType.SEND_ONLY, context);
		}		

		if(newTaskId != taskToMoveId) {
			ListAdapter adapter = getAdapter();
			if(adapter != null && adapter instanceof TaskListAdapter) {
				TaskListAdapter taskAdapter = (TaskListAdapter)adapter;
				taskAdapter.setSelectedTask(newTaskId);
			}
		}

		TaskProvider.notifyChange(context);
		listContainer.requeryTaskList();
	}

	/**
	 * Entry point for a row's drag handle; handleTop becomes the grip offset.
	 */
	public void onTouchDragHandle(MotionEvent event, long taskId, int handleTop) {
		consumeTouch(event, taskId, handleTop);
	}

	private void hideAllDropIndicators() {
		// Clearing the target here means whichever indicator showDropIndicator reveals last
		// defines the drop.
		currentDropTaskId = -1;
		isAboveCurrentDropTask = true;
		int lastIndex = getLastVisiblePosition() - getFirstVisiblePosition();
		for(int index=0; index <= lastIndex; index++) {
			View child = getChildAt(index);
			if(child != null) {
				View top = child.findViewById(R.id.TaskDropIndicatorTop);
				if(top != null) {
					top.setVisibility(View.GONE);
				}
				View bottom = child.findViewById(R.id.TaskDropIndicatorBottom);
				if (bottom != null) {
					bottom.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows the gap above lowerPosition: the bottom indicator of the row before it and the top
	 * indicator of the row itself, skipping visible headings. When both exist the second wins, so
	 * the target is the lower task with the drop above it. E.g. lowerPosition 5 with first visible
	 * 3 uses child indices 1 and 2.
	 */
	private void showDropIndicator(int lowerPosition) {
		hideAllDropIndicators();

		int childIndex = lowerPosition - getFirstVisiblePosition();

		// check bottom indicator of child above target
		View topChild = getChildAt(childIndex - 1);
		if(topChild != null && !isHeadingRow(topChild)) {
			View bottom = topChild.findViewById(R.id.TaskDropIndicatorBottom);
			if (bottom != null)	{
				bottom.setVisibility(View.VISIBLE);
				currentDropTaskId = (Long)bottom.getTag(R.id.tag_task_id);
				isAboveCurrentDropTask = false;
			}
		}

		// check top indicator of target row
		View bottomChild = getChildAt(childIndex);
		if(bottomChild != null && !isHeadingRow(bottomChild)) {
			View top = bottomChild.findViewById(R.id.TaskDropIndicatorTop);
			if(top != null)
			{
				top.setVisibility(View.VISIBLE);
				currentDropTaskId = (Long)top.getTag(R.id.tag_task_id);
				isAboveCurrentDropTask = true;
			}
		}
	}

	private boolean isHeadingRow(View rowView) {
		boolean result = false;
		View heading = rowView.findViewById(R.id.TaskHeading);
		// A row counts as a heading only when its TaskHeading view is visible.
		if(heading != null && heading.getVisibility() == View.VISIBLE) {
			result = true;
		}
		return result;
	}

	private int calculateTop() {
        int top = 0;
        // Parents that are not Views add nothing.
        for (ViewParent parent = this; parent != null; parent = parent.getParent()) {
            if (parent instanceof View) {
                top += ((View) parent).getTop();
            }
        }
        return top;
    }

	private boolean isDragging() {
		return (dragState != STATE_STOPPED);
	}

	private boolean isScrolling() {
		return(isDragging() && (dragState == STATE_SCROLL_UP || dragState == STATE_SCROLL_DOWN));
	}

	/**
	 * The thread only posts empty messages every TICK_MILLIS; all list work happens in
	 * tickHandler. It loops until the drag state becomes stopped.
	 */
	private void runTickThread() {
		killTickThread();
		tickThread = new Thread() {
			public void run() {
				while(isDragging()) {
					tickHandler.sendEmptyMessage(0);
					try { sleep(TICK_MILLIS); } catch(InterruptedException e) {}
				}
			}
		};
		tickThread.start();
	}

	/**
	 * Interrupts the sleep and waits for the thread to end; the field is cleared even if the wait
	 * is interrupted.
	 */
	private void killTickThread() {
		try {
			if (tickThread != null) {
				tickThread.interrupt();
				tickThread.join();
			}
		}
		catch (InterruptedException e) {
		}
		finally {
			tickThread = null;
		}
	}

	/**
	 * Synchronized like drag, which the tick handler also calls.
	 */
	private synchronized void setCurrentDropPosition(int position) {
		currentDropPosition = position;
		redrawDropIndicator();
	}

	/**
	 * The top zone reaches the larger of an eighth of the screen height and one and a half times
	 * the list's top; the bottom zone starts at the higher of the list bottom and the mirror of
	 * the top zone. E.g. screen 800, list top 150, height 600: upZoneBottom = max(100, 225) = 225,
	 * downZoneTop = min(750, 575) = 575, downZoneHeight = 225.
	 */
	private void calculateScrollZones(int listTop, int listBottom) {
		WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		upZoneBottom = Math.max(screenHeight/8, (int)(1.5f*listTop));
		downZoneTop = Math.min(listBottom, screenHeight - upZoneBottom);
		downZoneHeight = screenHeight - downZoneTop;
	}

	/**
	 * True when the gap is smaller than the upper bound itself, e.g. bounds 100 and 150 leave 50,
	 * which is below 100.
	 */
	private boolean areZonesTooClose(int upperZoneBottom, int lowerZoneTop) {
		boolean result = false;
		int space = lowerZoneTop - upperZoneBottom;
		if(space < upperZoneBottom) {
			result = true;
		}
		return result;
	}

	private boolean isAtTop() {
		boolean result = false;
		// Allows 2 pixels of slack, so a first row scrolled up by up to 2 pixels still counts as
		// the top.
		if(getFirstVisiblePosition() <= 0
				&& getChildAt(0).getTop() >= -2
				) {
			result = true;
		}
		return result;
	}

	private boolean isAtBottom() {
		// Mirrors isAtTop: last row visible and its bottom within 2 pixels past the list height.
		return (getLastVisiblePosition() >= getCount()-1 && getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() <= getHeight()+2);
	}	

	private Handler tickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// cancel drag after 2 seconds of not moving the drag view
			if(ticksWithoutDrag * TICK_MILLIS >= 2000) {
				cancelDrag();
			}
			else {
				if(dragState == STATE_STARTED) {
					++ticksWithoutDrag;
				}
				
				if(redrawRequested) {
					redrawRequested = false;
					redrawDropIndicator();
				}
				
				if(isScrolling()) {
					scrollTick = (scrollTick+1) % 8;
					int upZoneFastBottom = (int)(0.33f * upZoneBottom);
					int upZoneMedBottom = (int)(0.66f * upZoneBottom);
					int downZoneFastTop = downZoneTop + (int)(0.66f * downZoneHeight);
					int downZoneMedTop = downZoneTop + (int)(0.33f * downZoneHeight);

					int tickMod = SCROLL_FAST_TICK_WAIT;
					if(prevDragRawY <= upZoneFastBottom || prevDragRawY >= downZoneFastTop) {
						tickMod = SCROLL_FAST_TICK_WAIT;
					}
					else if(!areZonesTooClose(upZoneMedBottom, downZoneMedTop) 
							&& (prevDragRawY <= upZoneMedBottom || prevDragRawY >= downZoneMedTop))
					{
						tickMod = SCROLL_MED_TICK_WAIT;
					}
					else if(!areZonesTooClose(upZoneBottom, downZoneTop)
							&& (prevDragRawY <= upZoneBottom || prevDragRawY >= downZoneTop))
					{
						tickMod = SCROLL_SLOW_TICK_WAIT;
					}
					else {
						return;
					}

					// On a due tick the first visible row moves one step toward the zone, then
					// drag re-runs with the last finger y so zone checks see the new scroll; once
					// the list reaches its end, drag switches back to placing.
					if((scrollTick % tickMod) == 0) {
						int scroll = 0;
						if(prevDragRawY <= upZoneBottom) {
							scroll = -1;
						}
						else if(prevDragRawY >= downZoneTop) {
							scroll = 1;
						}
						if (scroll != 0) {
							int newPosition = getFirstVisiblePosition()+scroll;
							if(newPosition < 0) {
								newPosition = 0;
							}
							// setSelection force scroll so we can drag to off-screen rows
							setSelection(newPosition);
							// increment current dropPosition
							if(scrollTick == 0) {
								if(dragState == STATE_SCROLL_DOWN || dragState == STATE_SCROLL_UP) {
									setCurrentDropPosition(currentDropPosition+scroll);
								}
							}
							drag(prevDragRawY);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Defers an indicator redraw to the next tick.
	 */
	public void requestDropIndicatorRedraw() {
		redrawRequested = true;
	}
	
	private void redrawDropIndicator() {
		// Negative positions, the stopped and scrolling markers, hide every indicator.
		if(this.currentDropPosition >= 0) {
			showDropIndicator(this.currentDropPosition);
		}
		else {
			hideAllDropIndicators();
		}
	}
	
}
