package dalmefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProgressDialog;

/**
 * Runs the app under Robolectric as a phone does: Main as the application, the launcher activity,
 * DalmeFenService created and its binder handed to the activities that bind it, each activity the
 * app starts built from its intent, finished activities destroyed, and the main looper turning.
 * The start command and the tests run the app through it.
 */
public class Phone
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final ServiceController<DalmeFenService> service = Robolectric.buildService(DalmeFenService.class).create();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents started by the app that are no activity of its own (a call, say) */
	public final List<Intent> otherIntents = new ArrayList<Intent>();

	public Phone()
	{
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalmeFenService.class),
				service.get().onBind(null));
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** A phone whose app is logged in to the project's server as dalmefen@localhost/resource */
	public static Phone loggedIn(String resource)
	{
		Phone phone = new Phone();
		phone.login("dalmefen@localhost/" + resource, "dalmefen");
		phone.runUntil(() -> phone.activity(LoginActivity.class) == null && phone.service.get().dispatcher != null
				&& !ShadowProgressDialog.getLatestDialog().isShowing());
		return phone;
	}

	/** The app's full JID */
	public String jid()
	{
		return service.get().connection.getUser();
	}

	/** Starts that intent's activity of the app, as the phone does; other intents are only recorded */
	@SuppressWarnings("unchecked")
	void start(Intent intent)
	{
		try
		{
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			activities.add(Robolectric.buildActivity(cls, intent).setup());
		}
		catch (ClassNotFoundException e)
		{
			otherIntents.add(intent);
		}
	}

	/** Turns the main looper for about millis, starting and closing activities as asked */
	public void run(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;)
			{
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
					start(intent);
				else
					otherIntents.add(intent);
			}
			for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(activities))
			{
				if (controller.get().isFinishing())
				{
					controller.pause().stop().destroy();
					activities.remove(controller);
				}
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds, for 20 seconds at most; returns the condition */
	public boolean runUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			run(50);
		return condition.getAsBoolean();
	}

	/** The live activity of that class, or null */
	public <T extends Activity> T activity(Class<T> cls)
	{
		for (ActivityController<? extends Activity> controller : activities)
			if (cls.isInstance(controller.get()))
				return cls.cast(controller.get());
		return null;
	}

	/** Types the account into the login form and validates it */
	public void login(String account, String password)
	{
		runUntil(() -> activity(LoginActivity.class) != null
				&& activity(LoginActivity.class).findViewById(R.id.login_validate).isEnabled());
		LoginActivity login = activity(LoginActivity.class);
		((TextView) login.findViewById(R.id.login_username)).setText(account);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_validate).performClick();
	}

	/** The main screen's rows, a line each: the node's name then each widget and its state */
	public String rows()
	{
		DalmeFenActivity main = activity(DalmeFenActivity.class);
		if (main == null)
			return "";
		ListView list = (ListView) main.findViewById(R.id.widgetsList);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			builder.append(((TextView) row.findViewById(R.id.node_name)).getText());
			describe(row.findViewById(R.id.node_widgets), builder);
			builder.append('\n');
		}
		return builder.toString();
	}

	private static void describe(View view, StringBuilder builder)
	{
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), builder);
			return;
		}
		builder.append(" | ").append(view.getClass().getSimpleName());
		if (view instanceof CompoundButton)
			builder.append(((CompoundButton) view).isChecked() ? " on" : " off");
		else if (view instanceof TextView)
			builder.append(' ').append(((TextView) view).getText());
		else if (view instanceof SeekBar)
			builder.append(' ').append(((SeekBar) view).getProgress());
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			builder.append(" level ").append(((ImageView) view).getDrawable().getLevel());
	}
}
