/*
 * Drives the Android app under Robolectric through Phone, against an XMPP server on localhost with
 * the dalmefen account. The tests cover a login that reaches the main screen, then logout and a
 * relaunch that asks for the account again. They also check a second main screen that gets the
 * service binder twice, the login form keeping account, server and resource in step, a wrong
 * password, and back on the login form. Waits go through runUntil, so a failing condition reports
 * false after 20 seconds instead of hanging.
 */
package dalmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProgressDialog;

/** Log in, the main screen, log out and cancel, against the project's XMPP server */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	private static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The XMPP connections open in this process: Smack reads each one on a thread of its own */
	private static long connections()
	{
		// Counted before and after a failed login, so a connection left open shows up as an extra
		// reader thread.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Smack Packet Reader")).count();
	}

	@Test
	public void logsInShowsTheMainScreenThenLogsOut()
	{
		Phone phone = new Phone();
		// The progress dialog is already up before anything is typed.
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		phone.login("dalmefen@localhost/app", "dalmefen");
		NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Success means the login form is gone and exactly one notification has been posted whose
		// icon level reached 3.
		assertTrue(phone.runUntil(() -> phone.activity(LoginActivity.class) == null
				&& shadowOf(notifications).getAllNotifications().size() == 1
				&& shadowOf(notifications).getAllNotifications().get(0).iconLevel == 3));
		assertTrue(phone.runUntil(() -> !ShadowProgressDialog.getLatestDialog().isShowing()));
		DalmeFenActivity main = phone.activity(DalmeFenActivity.class);
		assertEquals(0, ((ListView) main.findViewById(R.id.widgetsList)).getAdapter().getCount());
		// The connection's user is the full JID, resource included.
		assertEquals("dalmefen@localhost/app", phone.service.get().connection.getUser());

		// The logout menu item must close the main screen and leave the service with no
		// connection.
		assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_logout, 0));
		assertTrue(phone.runUntil(() -> phone.activity(DalmeFenActivity.class) == null));
		assertNull(phone.service.get().connection);

		// Opened again, the app asks for the account
		Intent launcher = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
		phone.start(launcher);
		assertTrue(phone.runUntil(() -> phone.activity(LoginActivity.class) != null));
	}

	@Test
	public void twoMainScreensShowEachNodeOnceEvenWhenTheServiceConnectsAgain() throws Exception
	{
		Phone phone = WidgetsTest.phone("a-two");
		// Built outside Phone, so Phone.run never destroys it, and it lives alongside the main
		// screen that Phone started.
		ActivityController<DalmeFenActivity> second = Robolectric.buildActivity(DalmeFenActivity.class).setup();
		ListView rows = (ListView) second.get().findViewById(R.id.widgetsList);
		WidgetsTest.node(phone, "n", "led");
		assertTrue(phone.runUntil(() -> rows.getAdapter().getCount() == 1));
		// Hands this screen the service binder a second time, as a reconnection does; after 300 ms
		// the node must still fill a single row.
		second.get().onServiceConnected(null, phone.service.get().onBind(null));
		phone.run(300);
		assertEquals(1, rows.getAdapter().getCount());
		// Phone.rows prints the node name, then the LED widget's class name and its drawable
		// level.
		assertEquals("n | LedWidget level 0\n", phone.rows());
	}

	@Test
	public void theAccountFillsServerAndResourceAndTheyRewriteIt()
	{
		Phone phone = new Phone();
		phone.runUntil(() -> phone.activity(LoginActivity.class) != null);
		LoginActivity login = phone.activity(LoginActivity.class);
		((TextView) login.findViewById(R.id.login_username)).setText("me@example.org/desk");
		// Typing the full account fills the server field from the domain and the resource field
		// from the part after the slash.
		assertEquals("example.org", text(login, R.id.login_server));
		assertEquals("desk", text(login, R.id.login_resource));
		((TextView) login.findViewById(R.id.login_server)).setText("localhost");
		// Editing the server rewrites the domain inside the account.
		assertEquals("me@localhost/desk", text(login, R.id.login_username));
		((TextView) login.findViewById(R.id.login_resource)).setText("");
		// Clearing the resource also removes the slash from the account.
		assertEquals("me@localhost", text(login, R.id.login_username));
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndEnablesTheForm()
	{
		Phone phone = new Phone();
		long open = connections();
		phone.login("dalmefen@localhost/wrong", "not the password");
		LoginActivity login = phone.activity(LoginActivity.class);
		// The validate button comes back enabled and the number of reader threads returns to its
		// earlier count.
		assertTrue(phone.runUntil(() -> login.findViewById(R.id.login_validate).isEnabled()));
		assertTrue(phone.runUntil(() -> connections() == open));
		// After failing, the status text no longer says connecting or authenticating.
		assertNotEquals(login.getString(R.string.login_connecting), text(login, R.id.login_status_text));
		assertNotEquals(login.getString(R.string.login_authenticating), text(login, R.id.login_status_text));
		assertNull(phone.service.get().connection);
		// The main screen under the login form stays alive after a failed login.
		assertNotNull(phone.activity(DalmeFenActivity.class));
	}

	@Test
	public void backOnTheLoginFormCancelsAndClosesTheMainScreen()
	{
		Phone phone = new Phone();
		assertTrue(phone.runUntil(() -> phone.activity(LoginActivity.class) != null));
		phone.activity(LoginActivity.class).onBackPressed();
		assertTrue(phone.runUntil(() -> phone.activities.isEmpty()));
		// Back on the login form finishes every activity and the service stops itself.
		assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
	}
}
