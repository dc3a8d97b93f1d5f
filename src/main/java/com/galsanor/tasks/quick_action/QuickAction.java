/*
 * Builds a popup of text buttons from queued ActionItems and shows it above or below an anchor
 * view. Items are queued with addActionItem before show is called. show then inflates one button
 * per item into two rows and measures the popup. It centers the popup horizontally on the screen,
 * picks the side of the anchor from the space above it, points an arrow at the anchor's center,
 * and chooses an enter animation from where that center lies. The anchor, window and window
 * manager it uses come from CustomPopupWindow.
 */
package com.galsanor.tasks.quick_action;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.galsanor.tasks.R;

import java.util.ArrayList;

public class QuickAction extends CustomPopupWindow {
	private final View root;
	private final ImageView mArrowDown;
	private final ImageView mArrowUp;
	/**
	 * One Animation object is shared by both rows and started on every show unless animateTrack is
	 * false.
	 */
	private final Animation mTrackAnim;
	private final LayoutInflater inflater;
	private final Context context;
	private ViewGroup mTrack;
	private ViewGroup mTrack2;
	private ArrayList<ActionItem> actionList;
	/**
	 * The constructor defaults these to track animation on and style ANIM_AUTO.
	 */
	private boolean animateTrack;
	private int animStyle;

	/**
	 * These are the values for setAnimStyle; setAnimationStyle's switch has no default, so any
	 * other value leaves the window's animation unchanged.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	public QuickAction(View anchor) {
		super(anchor);
		
		actionList = new ArrayList<ActionItem>();
		context = anchor.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must contain arrow_down, arrow_up, tracks and tracks2; tracks holds the first
		// row of buttons and tracks2 the second.
		root = (ViewGroup) inflater.inflate(R.layout.quickaction, null);
		mArrowDown = (ImageView) root.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) root.findViewById(R.id.arrow_up);

		setContentView(root);

		mTrackAnim = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.rail);
		mTrackAnim.setInterpolator(new Interpolator() {
			public float getInterpolation(float t) {

				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2-((x*1.55)-1.1)^2
				final float inner = (t * 1.55f) - 1.1f;
				// At t=0 this gives about -0.01, it peaks at 1.2 near t=0.71, and it ends at about
				// 0.9975 at t=1.
				return 1.2f - inner * inner;
			}
		});

		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
		mTrack2 = (ViewGroup) root.findViewById(R.id.tracks2);
		animStyle = ANIM_AUTO;
		animateTrack = true;
	}

	public void animateTrack(boolean animateTrack) {
		this.animateTrack = animateTrack;
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/**
	 * This only queues the item; buttons are built only inside show, by createActionList.
	 */
	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	/**
	 * Show popup window. Popup is automatically positioned, on top or bottom of anchor view.
	 */
	public void show() {
		preShow();

		int xPos, yPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// The buttons must exist before measuring, or the measured size would not include them.
		createActionList();

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		// For example, a 480 px screen and a 300 px popup give xPos 90, so the popup is centered
		// on the screen, not on the anchor.
		xPos = (screenWidth - rootWidth) / 2;
		yPos = anchorRect.top - rootHeight;

		boolean onTop = true;

		// display on bottom
		if (rootHeight > anchorRect.top) {
			yPos = anchorRect.bottom;
			onTop = false;
		}

		// The arrow offset is measured from the popup's left edge: with xPos 90 and the anchor
		// centered at x 200, the arrow is centered at 110. Above the anchor uses the down arrow;
		// below uses the up arrow.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX() - xPos);

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);

		if (animateTrack) {
			mTrack.startAnimation(mTrackAnim);
			mTrack2.startAnimation(mTrackAnim);
		}
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *           screen width
	 * @param requestedX
	 *           distance from left edge
	 * @param onTop
	 *           flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// requestedX is the anchor's screen x here, not the popup-relative offset given to
		// showArrow, and the up arrow's width is used for either arrow.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (animStyle) {
			case ANIM_GROW_FROM_LEFT:
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				break;
	
			case ANIM_GROW_FROM_RIGHT:
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
				break;
	
			case ANIM_GROW_FROM_CENTER:
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
				break;
	
			case ANIM_AUTO:
				// On a 480 px screen the quarters fall at 120 and 360: an arrowPos up to 120 grows
				// from the left, 121 to 359 from the center, and 360 or more from the right.
				if (arrowPos <= screenWidth / 4) {
					window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				}
				else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
					window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
				}
				else {
					window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
				}
	
				break;
		}
	}

	/**
	 * Create action list
	 */
	private void createActionList() {
		String title;
		int maxFirstRowIdx;
		View.OnClickListener listener;

		// More than three items are split into two rows: with seven, maxFirstRowIdx is 3, so
		// indices 0 to 3 fill the first row and 4 to 6 the second. Three or fewer items all stay
		// in the first row.
		maxFirstRowIdx = (actionList.size() > 3) ? (actionList.size() - 1) / 2 : actionList.size();

		ViewGroup track = mTrack;

		for (int i = 0; i < actionList.size(); i++) {
			if (i > maxFirstRowIdx)
				track = mTrack2;

			title = actionList.get(i).getLabel();
			listener = actionList.get(i).getListener();

			appendActionItem(title, listener, track);
		}
	}

	/**
	 * Append action item to the popup container.
	 * 
	 * @param title
	 *           text title.
	 * 
	 * @param listener
	 *           {@link View.OnClickListener} to handle item click event.
	 * 
	 * @param viewGroup
	 *           view group where item will be appended.
	 * 
	 */
	private void appendActionItem(String title, View.OnClickListener listener, ViewGroup viewGroup) {
		// Inflating with a parent attaches the new view, so the added button is the parent's last
		// child; the action_item layout's root must be a Button for the cast below.
		inflater.inflate(R.layout.action_item, viewGroup);

		Button btn = (Button) viewGroup.getChildAt(viewGroup.getChildCount() - 1);

		// The title doubles as the tag, so one shared listener can tell buttons apart. A null
		// title leaves the layout's text and sets no tag.
		if (title != null) {
			btn.setText(title);
			btn.setTag(title);
		}

		if (listener != null) {
			btn.setOnClickListener(listener);
		}
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *           arrow type resource id
	 * @param requestedX
	 *           distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = ((whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown);
		final View hideArrow = ((whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp);
		// The up arrow's measured width is used for either arrow; the left margin puts the arrow's
		// middle at requestedX.
		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		param.leftMargin = requestedX - arrowWidth / 2;

		// INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}
}
