/*
 * Robolectric tests that drive the app's main screen. A phone is logged in, and a controller
 * creates nodes on it by sending XMPP-REST PUTs to the phone's JID. The tests then click widgets,
 * touch the joystick and answer dialogs, and check the rows and widget states that result. Helpers
 * turn compact "name(p1,p2)" texts into SALT messages and rule XML, collect views of a class by
 * walking the widgets list, and simulate touches and parcel round trips. Order matters: phone()
 * waits for the progress dialog to close before node() is used, and node() waits for the row
 * before widgets are looked up.
 */
package dalmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import dalmefen.DalmeFenLogic;
import dalmefen.android.features.SlideFeature;
import dalmefen.android.features.ToggleFeature;
import dalmefen.android.joystick.JoystickClickedListener;
import dalmefen.android.joystick.JoystickMovedListener;
import dalmefen.android.joystick.JoystickView;
import dalmefen.android.widgets.ButtonAndroidFeature.PushButton;
import dalmefen.android.widgets.JoystickAndroidFeature;
import dalmefen.android.widgets.LEDAndroidFeature.LedWidget;
import dalmefen.android.widgets.MessageAndroidFeature.MessageWidget;
import dalmefen.android.widgets.SlideAndroidFeature;
import dalmefen.android.widgets.SlideAndroidFeature.SlideWidget;
import dalmefen.android.widgets.SwitchAndroidFeature;
import dalmefen.android.widgets.SwitchAndroidFeature.SwitchWidget;
import dalmefen.android.widgets.ToggleAndroidFeature.ToggleButtonWidget;
import dalmefen.xmpp.XmppRest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.serialization.XmlUtils;

/** A node's row on the main screen, its buttons and its widgets */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
	/** "name(p1,p2)" as a SALT message: logic when the name starts with no letter, hardware otherwise */
	static SALTMessage message(MessageWay way, String text)
	{
		// Example: "+=(r0,1)" gives open 2, name "+=" and params "r0,1" split into r0 and 1; '+'
		// is no letter, so the category is LOGIC. "push" has no '(' so the whole text is the name,
		// params are null and the category is HARDWARE.
		int open = text.indexOf('(');
		String name = open < 0 ? text : text.substring(0, open);
		// The last character is assumed to be ')' and is dropped. A text ending in "()" such as
		// "message()" has open + 2 equal to its length, so it gets null params rather than one
		// empty string.
		String[] params = open < 0 || open + 2 == text.length() ? null : text.substring(open + 1, text.length() - 1).split(",");
		// The name needs at least one character before '(' because its first character picks the
		// category.
		return new SALTMessage(way, Character.isLetter(name.charAt(0)) ? MessageCategory.MESSAGE_CATEGORY_HARDWARE
				: MessageCategory.MESSAGE_CATEGORY_LOGIC, name, params);
	}

	/**
	 * A message element with escaped name and parameters, read as an input; rule() uses it for
	 * inputs and outputs alike.
	 */
	private static String xml(String text)
	{
		SALTMessage msg = message(MessageWay.MESSAGE_WAY_INPUT, text);
		// Only "logic" or "hardware" can be written here, so rules built with these helpers carry
		// no external messages.
		StringBuilder xml = new StringBuilder("<message name=\"").append(XmlUtils.escapeXML(msg.getMessage())).append("\" category=\"")
				.append(msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_LOGIC ? "logic" : "hardware").append("\">");
		// Commas can never appear inside a parameter, because message() splits on them before they
		// get here.
		for (String param : msg.getParameters())
			xml.append("<param>").append(XmlUtils.escapeXML(param)).append("</param>");
		return xml.append("</message>").toString();
	}

	/** A rule, as XML, from state from on input (null: automatic) to state to, with its outputs */
	static String rule(String from, String input, String to, String... outputs)
	{
		// A null input leaves the input element empty. Example: rule("a", "push", "a", "led(on)")
		// builds an input in state a holding a hardware "push" message, and an output to state a
		// holding a hardware "led" message with the parameter "on".
		StringBuilder xml = new StringBuilder("<rule><input state=\"").append(from).append("\">")
				.append(input == null ? "" : xml(input)).append("</input><output state=\"").append(to).append("\">");
		for (String output : outputs)
			xml.append(xml(output));
		return xml.append("</output></rule>").toString();
	}

	/** The app logged in as dalmefen@localhost/resource, its main screen showing the service's nodes */
	static Phone phone(String resource)
	{
		// The resource becomes part of the phone's JID, so each test picks its own to keep its
		// nodes apart.
		Phone phone = Phone.loggedIn(resource);
		// Waiting for the login progress dialog to close means the service's node list is on
		// screen before any node is created.
		assertTrue(phone.runUntil(() -> !ShadowProgressDialog.getLatestDialog().isShowing()));
		return phone;
	}

	/** A controller creates the node with those features on the phone and configures it (initial state a) */
	static Controller node(Phone phone, String name, String features, String... rules) throws Exception
	{
		Controller controller = new Controller("dalmefen", "dalmefen", "ctl-" + phone.jid().replaceAll(".*/", "") + "-" + name);
		StringBuilder xml = new StringBuilder("<dalmefen name=\"").append(name).append("\">");
		for (String feature : features.split(" "))
			xml.append("<feature name=\"").append(feature).append("\"/>");
		// A PUT on the empty path goes to the factory and creates a node with one feature element
		// per space-separated name; 204 is success with no body.
		assertEquals(204, ((XmppRest) controller.query(phone.jid(), "PUT", "", xml.append("</dalmefen>").toString())).getStatus());
		// The second PUT goes to the node's own path. Its initial state is fixed at "a", which is
		// why every rule passed in starts from "a".
		IQ answer = controller.query(phone.jid(), "PUT", name, "<configuration initial=\"a\">" + String.join("", rules) + "</configuration>");
		assertEquals(answer.toXML(), 204, ((XmppRest) answer).getStatus());
		// Until the row appears, the widgets that callers look up next would not be found.
		assertTrue(phone.runUntil(() -> phone.rows().contains(name)));
		return controller;
	}

	/** The views of that class on the main screen, in order */
	static <T extends View> List<T> views(Phone phone, Class<T> cls)
	{
		List<T> found = new ArrayList<T>();
		// Every search starts from the widgets list of the main activity, so rows of every node
		// are searched together.
		collect(phone.activity(DalmeFenActivity.class).findViewById(R.id.widgetsList), cls, found);
		return found;
	}

	/**
	 * Depth-first pre-order: a matching group is added before its children, so the order of the
	 * result follows the view tree.
	 */
	private static <T extends View> void collect(View view, Class<T> cls, List<T> found)
	{
		if (cls.isInstance(view))
			found.add(cls.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), cls, found);
	}

	static <T extends View> T view(Phone phone, Class<T> cls)
	{
		// Takes the first match; with none, get(0) throws, which fails the test.
		return views(phone, cls).get(0);
	}

	/** The object as another process receives it: written to a parcel and read back */
	static <T> T parcelled(Parcelable object, Parcelable.Creator<T> creator)
	{
		Parcel parcel = Parcel.obtain();
		object.writeToParcel(parcel, 0);
		// Without rewinding to 0, the creator would read from the end of what was just written.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	static View row(Phone phone, String name)
	{
		// A row is taken to be the parent of its node_name text view, so the delete and info
		// buttons are found inside that parent.
		for (TextView text : views(phone, TextView.class))
			if (text.getId() == R.id.node_name && text.getText().toString().equals(name))
				return (View) text.getParent();
		throw new AssertionError("no row " + name);
	}

	/** A finger on the view at each point (from its centre) in turn: down, moves, up; the phone runs between */
	static void touch(Phone phone, View view, float... points)
	{
		// Points come in (x, y) pairs relative to the view's centre. The first pair is a down, the
		// last an up, and those between are moves; the event time is the pair's index. A single
		// pair gives only a down.
		for (int i = 0; i < points.length; i += 2)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Example: touch(phone, v, 0, 0, 3, -4, 3, -4) on a 160 by 160 view sends down at (80,
			// 80), a move to (83, 76) and an up at (83, 76).
			view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, view.getWidth() / 2f + points[i], view.getHeight() / 2f + points[i + 1], 0));
			// A null phone skips running the app between events, for views tested without a
			// service.
			if (phone != null)
				phone.run(50);
		}
	}

	@Test
	public void theDeleteButtonAsksThenRemovesTheNodeAndItsRow() throws Exception
	{
		Phone phone = phone("w-delete");
		Controller controller = node(phone, "gone", "button led");
		node(phone, "kept", "led");
		// Taken before deletion, so a click can still be sent from a widget whose node is gone.
		PushButton button = view(phone, PushButton.class);
		row(phone, "gone").findViewById(R.id.delete_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the node \"gone\"?", shadowOf(dialog).getMessage().toString());
		// After Cancel both nodes must remain, which shows up as the LED of each of the two rows.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(200);
		assertEquals(2, views(phone, LedWidget.class).size());

		row(phone, "gone").findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Rows are compared as the text of Phone.rows(): only the kept node's line may remain.
		assertTrue(phone.runUntil(() -> phone.rows().equals("kept | LedWidget level 0\n")));
		// Once deleted, the node's own path no longer answers a GET.
		assertEquals(IQ.Type.ERROR, controller.query(phone.jid(), "GET", "gone", "").getType());
		// A click that the service gets after the node went is dropped
		button.performClick();
		// The run gives the dropped click time to have shown up, had it been handled.
		phone.run(200);
		assertEquals("kept | LedWidget level 0\n", phone.rows());
	}

	@Test
	public void theInfoButtonListsTheFeaturesByDisplayName() throws Exception
	{
		Phone phone = phone("w-info");
		node(phone, "n", "button led cpu light sms joystick");
		row(phone, "n").findViewById(R.id.info_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		List<String> names = new ArrayList<String>();
		// Items are sorted because only the set of names is checked, not their order.
		for (CharSequence item : shadowOf(dialog).getItems())
			names.add(item.toString());
		Collections.sort(names);
		// Six features are requested but five names are expected, so cpu is not listed in the
		// dialog.
		assertEquals(Arrays.asList("Button", "Joystick", "LED", "Light sensor", "SMS"), names);
	}

	@Test
	public void widgetInputsFireRulesWhoseOutputsChangeTheWidgets() throws Exception
	{
		Phone phone = phone("w-widgets");
		// Trace: the first push sets r0 to 1, shows "1" and lights the LED. The second push makes
		// r0 2, so the >= rule moves to state b, turning the toggle on, setting the slide to 42
		// and showing "two". The remaining rules fire only in state b.
		node(phone, "w", "button switch toggle slide joystick led message cpu timer",
				rule("a", "push", "a", "led(on)", "+=(r0,1)", "message(r0)"),
				rule("a", ">=(r0,2)", "b", "toggle(on)", "slide(42)", "message(two)"),
				rule("b", "on", "b", "message(switched)"),
				rule("b", "toggle_off", "b", "message(untoggled)"),
				rule("b", "slide", "b", "message(slid)"),
				rule("b", "right_up", "b", "message(right up)"),
				rule("b", "click", "b", "timer(1)", "message(clicked)"),
				rule("b", "timer", "b", "led(off)", "message(timer)"));
		ViewGroup widgets = (ViewGroup) row(phone, "w").findViewById(R.id.node_widgets);
		FlowLayout flow = (FlowLayout) widgets.getChildAt(0);
		// Nine features are requested, but only six children are in the flow layout; the slide is
		// placed outside it.
		assertEquals(6, flow.getChildCount());
		View last = flow.getChildAt(5);
		// The last child is wrapped below the first line, stays within the flow's width, and its
		// bottom sets the flow's height.
		assertTrue(last.getTop() > 0 && last.getRight() <= flow.getWidth() && flow.getHeight() == last.getBottom());
		assertEquals(widgets.getWidth(), view(phone, SlideWidget.class).getWidth());
		// The slide sits in the second child of node_widgets, with the full width of the widgets
		// area.
		assertEquals(widgets.getChildAt(1), view(phone, SlideWidget.class).getParent());

		TextView message = view(phone, MessageWidget.class);
		view(phone, PushButton.class).performClick();
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("1")));
		assertEquals(1, view(phone, LedWidget.class).getDrawable().getLevel());
		view(phone, PushButton.class).performClick();
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("two")));
		// Running 300 ms more checks that no later rule overwrote "two".
		phone.run(300);
		assertEquals("two", message.getText().toString());
		assertTrue(view(phone, ToggleButtonWidget.class).isChecked());
		assertEquals(42, view(phone, SlideWidget.class).getProgress());

		view(phone, SwitchWidget.class).performClick();
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("switched")));
		// The switch widget shows its on state as drawable level 1.
		assertEquals(1, view(phone, SwitchWidget.class).getDrawable().getLevel());
		view(phone, ToggleButtonWidget.class).performClick();
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("untoggled")));
		view(phone, SlideWidget.class).setProgress(10);
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("slid")));
		// A drag far past the edge, up and to the right, is reported to the logic as the input
		// right_up.
		touch(phone, view(phone, JoystickView.class), 0, 0, 30, -30, 200, -200, 200, -200);
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("right up")));
		// A tap that stays at the centre is a click. Its rule starts a one-second timer, and the
		// timer's rule later turns the LED off and shows "timer".
		touch(phone, view(phone, JoystickView.class), 0, 0, 0, 0);
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("clicked")));
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("timer")));
		assertEquals(0, view(phone, LedWidget.class).getDrawable().getLevel());
	}

	@Test
	public void aScreenOfAnotherProcessShowsTheParcelledNodeAndItsWidgetsDriveTheLogic() throws Exception
	{
		Phone phone = phone("w-remote");
		node(phone, "r", "switch slide joystick vibrator message", rule("a", "slide", "a", "message(slid)"),
				rule("a", "click", "a", "message(clicked)"), rule("a", "right_up", "a", "message(right up)"));
		TextView message = view(phone, MessageWidget.class);
		view(phone, SwitchWidget.class).performClick();
		assertTrue(phone.runUntil(() -> view(phone, SwitchWidget.class).getDrawable().getLevel() == 1));

		// The node as that process gets it, and its screen there, whose updates reach the service as parcels
		DalmeFenNodeInformation copy = parcelled(phone.service.get().nodes.getParcelable("r"), DalmeFenNodeInformation.CREATOR);
		// onBind(null) gives the service's binder, wrapped so that messages can be sent to it.
		Messenger service = new Messenger(phone.service.get().onBind(null));
		// The remote screen reports each widget change as a MESSAGE_CODE_UPDATE_WIDGET message
		// carrying the node name and feature, itself parcelled, as the service would receive it
		// from another process.
		DalmeFenConnection screen = (node, feature) -> {
			try
			{
				service.send(Message.obtain(null, DalmeFenService.MESSAGE_CODE_UPDATE_WIDGET,
						parcelled(new DalmeFenWidgetInformation(node.getName(), feature), DalmeFenWidgetInformation.CREATOR)));
			}
			catch (RemoteException e)
			{
				throw new AssertionError(e);
			}
		};
		DalmeFenActivity main = phone.activity(DalmeFenActivity.class);
		// The copy was parcelled after the switch was turned on, so its widget must start at level
		// 1.
		ImageView switchWidget = (ImageView) copy.getFeature(SwitchAndroidFeature.class.getName()).getWidget(main, screen);
		main.addContentView(switchWidget, new ViewGroup.LayoutParams(80, 80));
		assertEquals(1, switchWidget.getDrawable().getLevel());

		((SeekBar) copy.getFeature(SlideAndroidFeature.class.getName()).getWidget(main, screen)).setProgress(42);
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("slid")));
		assertEquals(42, view(phone, SlideWidget.class).getProgress());
		JoystickView joystick = (JoystickView) copy.getFeature(JoystickAndroidFeature.class.getName()).getWidget(main, screen);
		// The widget is never laid out on screen, so it is given a 160 by 160 size to make touch()
		// find its centre.
		joystick.layout(0, 0, 160, 160);
		// A tap that moves only 5 pixels (3 by -4) still counts as a click.
		touch(phone, joystick, 0, 0, 3, -4, 3, -4);
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("clicked")));
		touch(phone, joystick, 0, 0, 30, -30, 200, -200, 200, -200);
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("right up")));
		// Each feature of the copy is stopped when the test ends.
		for (String feature : copy.getFeatures())
			copy.getFeature(feature).stop();
	}

	@Test
	public void theJoystickReportsItsHandleAndClicksOnlyOnTapsThatStayedInTheCentre()
	{
		// Tested alone, with no phone or service; the listeners record events as text in the order
		// they arrive.
		JoystickView joystick = new JoystickView(RuntimeEnvironment.getApplication());
		joystick.layout(0, 0, 160, 160);
		joystick.setMovementConstraint(1);
		joystick.setClickThreshold(0.9f);
		List<String> events = new ArrayList<String>();
		joystick.setOnJostickMovedListener(new JoystickMovedListener()
		{
			public void OnMoved(int pan, int tilt)
			{
				events.add(pan + "," + tilt);
			}

			public void OnReleased()
			{
				events.add("released");
			}

			public void OnReturnedToCenter()
			{
				events.add("centre");
			}
		});
		joystick.setOnJostickClickedListener(new JoystickClickedListener()
		{
			public void OnClicked()
			{
				events.add("click");
			}

			public void OnReleased()
			{
				events.add("click released");
			}
		});
		// The handle moves in a radius of 60: inside the circle, then inside the square
		touch(null, joystick, 0, 0, 3, -4, 30, -60, 100, 100, 0, 0, 0, 0);
		// With constraint 0, the same (100, 100) offset reports 10,-10, where constraint 1
		// reported 7,-7.
		joystick.setMovementConstraint(0);
		touch(null, joystick, 0, 0, 100, 100, 2, -4);
		assertEquals(Arrays.asList("0,0", "1,1", "4,9", "7,-7", "0,0", "released", "0,0", "centre",
				"0,0", "10,-10", "released", "0,0", "centre"), events);
		events.clear();
		// A tap moving only (3, -4) stays under the click threshold: click and click released come
		// before the movement's released.
		touch(null, joystick, 0, 0, 3, -4, 3, -4);
		assertEquals(Arrays.asList("0,0", "1,1", "click", "click released", "released", "0,0", "centre"), events);
	}

	@Test
	public void slideAndToggleSkipOutputsWithMissingOrUnreadableParametersAndResetToZeroAndOff()
	{
		DalmeFenLogic logic = new DalmeFenLogic();
		// Features are created through the logic so that reset() later reaches them.
		SlideFeature slide = (SlideFeature) logic.addBehaviour(SlideFeature.class);
		ToggleFeature toggle = (ToggleFeature) logic.addBehaviour(ToggleFeature.class);
		List<Object> shown = new ArrayList<Object>();
		slide.setRenderer(shown::add);
		toggle.setRenderer(shown::add);
		// Every output goes to both features, and each renders only its own. Missing, unreadable
		// or extra parameters render nothing, while names and values in other cases ("SLIDE(7)",
		// "Toggle(ON)") render 7 and true.
		for (String output : new String[] {"slide", "slide(x)", "slide(1,2)", "toggle", "toggle(maybe)", "toggle(on,off)", "SLIDE(7)", "Toggle(ON)"})
		{
			slide.outputMessage(message(MessageWay.MESSAGE_WAY_OUTPUT, output));
			toggle.outputMessage(message(MessageWay.MESSAGE_WAY_OUTPUT, output));
		}
		// An input-way slide message is not rendered.
		slide.outputMessage(message(MessageWay.MESSAGE_WAY_INPUT, "slide(9)"));
		logic.reset();
		// reset() renders the slide's 0 and the toggle's false after the 7 and true.
		assertEquals(Arrays.asList(7, true, 0, false), shown);
	}
}
