/*
 * Turns mostly horizontal flings on the task list into flingRight or flingLeft calls on the
 * container. The swipe sensitivity preference and the platform level decide how horizontal a fling
 * must be.
 */
package com.galsanor.tasks;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;

// Listener on gesture start/end for list actions.
public class ListFlingDetector extends GestureDetector.SimpleOnGestureListener
{
	/**
	 * May be null; a fling is then still reported as handled but calls nothing.
	 */
	private TaskListContainer listContainer = null;
	
	public ListFlingDetector(TaskListContainer listContainer)
	{
		this.listContainer = listContainer;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float xDiff,
			float yDiff)
	{
		// Is horizontal swerve?
		boolean result = false;
		
		// Allow more leeway on Android 4.
		float osCoefficient = 3.0f;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			osCoefficient = 5.0f;
		}
		
		// With sensitivity 5 on Ice Cream Sandwich the factor is 1.0, so a fling counts as
		// horizontal when its x speed exceeds its y speed; on older versions 5/3 ≈ 1.67 lets
		// steeper flings count.
		float xCoefficient = UserPrefs.getSwipeSensitivity() / osCoefficient;
		
		// xDiff and yDiff are the fling velocities that GestureDetector passes; returning true
		// marks the fling as handled.
		if (Math.abs(xDiff) * xCoefficient > Math.abs(yDiff))
		{
			result = true;
			
			// Horizontal swipe
			if (xDiff > 0)
			{
				// Right
				if (listContainer != null) { listContainer.flingRight(); }
			}
			else
			{
				// Left
				if (listContainer != null) { listContainer.flingLeft(); }
			}
		}
		
		return result;
	}
};
