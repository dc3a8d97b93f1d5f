package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.sync2.ServerSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import googlestub.GoogleServer;

/** The Welcome and Accounts dialogs, and an account added by signing in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private static final String OTHER = "other@example.com";
	private GoogleServer server;
	private DashboardActivity dashboard;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startServerWithDeviceAccount();
		dashboard = TestApp.startDashboard();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void welcomeListsDeviceAccountsAndEditAccountsRemovesOne() {
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(welcome).getMessage().toString().contains("- " + TestApp.EMAIL));
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Accounts", shadowOf(accounts).getTitle().toString());
		assertTrue(accounts.getListView().isItemChecked(0));
		shadowOf(accounts).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, DBLocalUtils.getAccountId(TestApp.EMAIL));
	}

	/** The Accounts dialog's Add Account, signed in as this user, and the sync that follows. */
	private void signIn(String email) throws InterruptedException {
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		Dialog signIn = ShadowDialog.getLatestDialog();
		WebView page = signIn.findViewById(R.id.AccountWebView);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.url() + "o/oauth2/auth?"));
		// The sign-in page ends with the code in its title. The exchange runs on a thread of its
		// own, which removes the page and then starts the account's sync.
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Success code=" + server.signIn(email));
		for (int i = 0; i < 200 && signIn.isShowing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		for (int i = 0; i < 50 && !ServerSync.isBusy(); i++)
			Thread.sleep(10);
		TestApp.waitForSync();
	}

	@Test
	public void signingInAddsTheAccountAndSyncsItWithItsOwnTokens() throws Exception {
		String list = server.tasks(OTHER).addList("Work");
		server.tasks(OTHER).addTask(list, "Report", null, null);
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		signIn(OTHER);

		long account = DBLocalUtils.getAccountId(OTHER);
		assertFalse(DBLocalUtils.isAccountAutomatic(account));
		assertEquals(ServerSync.SyncStatus.COMPLETE, ServerSync.getStatus());
		assertEquals("Report", DBLocalUtils.getTaskName(DBLocalUtils.getOrderedTasks(DBLocalUtils.getListDbId(list)).get(0)));

		// When the access token is refused, its refresh token gets a new one.
		server.revokeToken(UserPrefs.getSharedPrefs(dashboard).getString("accessToken_" + OTHER, null));
		server.tasks(OTHER).addTask(list, "Review", null, null);
		TestApp.syncNow(dashboard);
		assertEquals(ServerSync.SyncStatus.COMPLETE, ServerSync.getStatus());
		assertEquals(2, DBLocalUtils.getOrderedTasks(DBLocalUtils.getListDbId(list)).size());
	}

	@Test
	public void signingInAgainKeepsTheAccountsOwnRefreshToken() throws Exception {
		String third = "third@example.com";
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		signIn(third);
		String thirdRefresh = UserPrefs.getSharedPrefs(dashboard).getString("refreshToken_" + third, null);
		dashboard.showDialog(DialogHelper.CHOOSE_ACCOUNT);
		signIn(OTHER);
		// Signed in before, the account gets no refresh token this time.
		dashboard.showDialog(DialogHelper.CHOOSE_ACCOUNT);
		signIn(third);
		assertEquals(thirdRefresh, UserPrefs.getSharedPrefs(dashboard).getString("refreshToken_" + third, null));
	}
}
