/*
 * Checks the first start from the launcher intent and how startup picks a quick-add list once the
 * stored one is gone.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.galsanor.tasks.db.DBLocalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsDashboardWithWelcomeAndOfflineList() {
		// Launching shows a welcome dialog whose positive button reads Sync Now, and the list
		// button reads All Lists.
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		assertEquals("Sync Now", welcome.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("All Lists", ((Button) dashboard.findViewById(R.id.ListSelectButton)).getText().toString());
		// The first run makes the offline account, with its list.
		assertEquals("[offline tasks]", DBLocalUtils.getAllAccountEmails().toString());
		assertEquals(1, DBLocalUtils.getAllListIds().size() - 1);
	}

	@Test
	public void startWithoutAQuickAddListTakesOneOfTheOfflineAccount() {
		DashboardActivity dashboard = TestApp.startDashboard();
		long offline = DBLocalUtils.getAccountId(dashboard.getString(R.string.offline_task_account_email));
		// A second list in the offline account; once the quick-add list is deleted and its ID is
		// reset to -1, running init again must pick this one.
		long errands = DBLocalUtils.addList("Errands", offline);
		DBLocalUtils.deleteList(UserPrefs.getQuickAddListId());
		UserPrefs.setQuickAddListId(-1);
		// Runs init again as startup does, now with no quick-add list.
		UserPrefs.init(dashboard);
		assertEquals(errands, UserPrefs.getQuickAddListId());
	}
}
