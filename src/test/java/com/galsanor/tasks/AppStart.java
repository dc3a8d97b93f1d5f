/*
 * Starts the local server, finds the launcher activity through the package manager rather than by
 * name, and drives it through its start with Robolectric. Once the main looper is idle, it draws
 * the window and each still-showing dialog into PNG files and prints every visible non-empty text
 * in view-tree order.
 */
package com.galsanor.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start on this machine (README): launches the activity that the manifest declares as
 * the launcher's, with Google's servers replaced on 127.0.0.1 and a device account, lets it settle, saves a screenshot to target/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Google's servers are replaced by the one on 127.0.0.1, with a device account signed in.
		TestApp.startServerWithDeviceAccount();
		// Matches the same MAIN and LAUNCHER pair that a launcher uses, limited to this app's
		// package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The first match is used; with no launcher activity, get(0) throws and the test fails.
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		main.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
		// setup runs create, start and resume, and visible attaches the window so its views get
		// measured and laid out.
		Activity activity = Robolectric.buildActivity(launcher, main).setup().visible().get();
		// Runs whatever start-up posted to the main looper before anything is drawn.
		ShadowLooper.idleMainLooper();
		View window = activity.getWindow().getDecorView();
		save(window, new File("target/start-screen.png"));
		System.out.println("== " + activity.getTitle());
		printTexts(window);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Each showing dialog overwrites the same file, so only the last one listed is kept.
			if (dialog.isShowing()) {
				System.out.println("== dialog");
				printTexts(dialog.getWindow().getDecorView());
				save(dialog.getWindow().getDecorView(), new File("target/start-dialog.png"));
			}
		}
	}

	private static void save(View view, File file) throws Exception {
		// A view that was never laid out has size 0, and createBitmap rejects a zero width or
		// height, hence the minimum of 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	private static void printTexts(View view) {
		// A hidden view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
