/*
 * Checks a node's device features on the Robolectric phone. Output rules vibrate, post and clear a
 * notification, open the camera for a photo, send an SMS and place a call, and an SMS rule can
 * also fire from the timer. Light, linear acceleration, gyroscope and GPS readings fire input
 * rules until a DELETE query removes the node and its listeners. A last test runs DalmeFenLogic
 * with no Android at all: a single Recorder renderer records every output that the five device
 * features accept, to check which malformed outputs are skipped.
 */
package dalmefen.android;

import static dalmefen.android.WidgetsTest.message;
import static dalmefen.android.WidgetsTest.node;
import static dalmefen.android.WidgetsTest.rule;
import static dalmefen.android.WidgetsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import dalmefen.DalmeFenLogic;
import dalmefen.android.features.NotificationFeature;
import dalmefen.android.features.PhoneFeature;
import dalmefen.android.features.PhotoFeature;
import dalmefen.android.features.SmsFeature;
import dalmefen.android.features.VibratorFeature;
import dalmefen.android.widgets.ButtonAndroidFeature.PushButton;
import dalmefen.android.widgets.MessageAndroidFeature.MessageWidget;
import dalmefen.android.widgets.NotificationAndroidFeature;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import salt.SALTMessage;
import salt.SALTMessage.MessageWay;
import salt.SALTRule;
import salt.SALTState;

/** A node's device outputs and inputs, on the phone's own devices */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest
{
	/** Robolectric's phone has no SMS service, which SmsManager.getDefault() asks for the subscription to use */
	private static void smsService()
	{
		// A null-proxy ISms binder is enough for SmsManager.getDefault to find a service, and the
		// shadow SmsManager records what is sent.
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createNullProxy(ISms.class));
		// Disables TelephonyManager's caching of service handles, so the binder added just above
		// is used.
		TelephonyManager.disableServiceHandleCaching();
	}

	@Test
	public void deviceOutputsVibrateNotifyTakeAPhotoSendAnSmsAndCall() throws Exception
	{
		Phone phone = WidgetsTest.phone("d-outputs");
		smsService();
		// The first push goes from a to b and runs all five outputs in order; the second push goes
		// back to a and clears the notification.
		node(phone, "d", "button vibrator notification photo sms phone",
				rule("a", "push", "b", "vibrate(300)", "notify(hello)", "photo", "sms(5551234,hi there)", "call(5551234)"),
				rule("b", "push", "a", "clear"));
		// The phone has been up for more than the second the photo feature waits between two shots
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		view(phone, PushButton.class).performClick();
		// The camera activity and the SMS toast both arrive after the click, so the test waits for
		// them before checking the other devices.
		assertTrue(phone.runUntil(() -> phone.activity(CameraActivity.class) != null && ShadowToast.getTextOfLatestToast() != null));
		assertEquals(300, shadowOf((Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted under this class name as tag, with id 0.
		String tag = NotificationAndroidFeature.class.getName();
		assertEquals("hello", shadowOf(notifications).getNotification(tag, 0).extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hi there", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The confirmation toast ends with a space, and the comparison is exact.
		assertEquals("Message sent to 5551234 ", ShadowToast.getTextOfLatestToast());
		// The call intent targets no activity of the app, so Phone records it in otherIntents
		// instead of starting it.
		assertEquals(Intent.ACTION_CALL, phone.otherIntents.get(0).getAction());
		assertEquals("tel:5551234", phone.otherIntents.get(0).getDataString());

		CameraActivity camera = phone.activity(CameraActivity.class);
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.cameraPreview);
		// Fires surfaceCreated on every callback of the preview's fake holder, which lets the
		// camera take its shot; the activity then finishes by itself.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		assertTrue(phone.runUntil(() -> phone.activity(CameraActivity.class) == null));
		// The shot is saved as a single .jpg in the app's external pictures folder.
		File[] pictures = camera.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().endsWith(".jpg"));

		view(phone, PushButton.class).performClick();
		// The second push runs clear, and the notification under that tag and id goes away.
		assertTrue(phone.runUntil(() -> shadowOf(notifications).getNotification(tag, 0) == null));
	}

	@Test
	public void anSmsRuleThatTheTimerFiresSendsAndShowsItsToast() throws Exception
	{
		Phone phone = WidgetsTest.phone("d-sms-timer");
		smsService();
		node(phone, "t", "button sms message timer",
				rule("a", "push", "a", "timer(1)"), rule("a", "timer", "b", "sms(5550000,later)", "message(sent)"));
		view(phone, PushButton.class).performClick();
		assertTrue(phone.runUntil(() -> "Message sent to 5550000 ".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("later", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(phone.runUntil(() -> view(phone, MessageWidget.class).getText().toString().equals("sent")));
	}

	@Test
	public void lightAccelerationGyroscopeAndGpsReadingsFireRulesUntilTheNodeGoes() throws Exception
	{
		Phone phone = WidgetsTest.phone("d-inputs");
		SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
		int[] types = {Sensor.TYPE_LIGHT, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE};
		// The sensors must exist before the node is created, so that its features find them and
		// register listeners.
		for (int type : types)
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		LocationManager locations = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		// Each rule stays in a and writes the name of its input to the message widget, which shows
		// which reading fired.
		Controller controller = node(phone, "s", "light acceleration gyroscope gps message",
				rule("a", "light", "a", "message(light)"), rule("a", "acceleration", "a", "message(acceleration)"),
				rule("a", "gyroscope", "a", "message(gyroscope)"), rule("a", "gps", "a", "message(gps)"));
		TextView message = view(phone, MessageWidget.class);
		String[] names = {"light", "acceleration", "gyroscope"};
		for (int i = 0; i < types.length; i++)
		{
			Sensor sensor = sensors.getDefaultSensor(types[i]);
			// Each reading carries three values, enough for every one of the three sensors.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1, 2, 2}).build(), sensor);
			String name = names[i];
			// Each sensor's name must appear in turn, so a reading routed to the wrong input fails
			// here.
			assertTrue(phone.runUntil(() -> message.getText().toString().equals(name)));
		}
		// An acceleration needs its three values: a reading with two is dropped
		Sensor acceleration = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acceleration, new float[] {1, 2}).build(), acceleration);
		// After 200 ms the widget still shows the last accepted reading.
		phone.run(200);
		assertEquals("gyroscope", message.getText().toString());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		shadowOf(locations).simulateLocation(location);
		assertTrue(phone.runUntil(() -> message.getText().toString().equals("gps")));

		// Deleting the node by name must empty the main screen and unregister every sensor and
		// location listener.
		controller.query(phone.jid(), "DELETE", "", "<dalmefen name=\"s\"/>");
		assertTrue(phone.runUntil(() -> phone.rows().isEmpty()));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	/** Every renderer: each call it gets, as name(arguments) */
	private static class Recorder implements VibratorFeature.VibratorRenderer, NotificationFeature.NotificationRenderer,
			PhotoFeature.PhotoRenderer, SmsFeature.SmsRenderer, PhoneFeature.PhoneRenderer
	{
		/**
		 * Calls in the order the features made them, each written as name(arguments).
		 */
		List<String> calls = new ArrayList<String>();

		public void vibrate(long miliseconds)
		{
			calls.add("vibrate(" + miliseconds + ")");
		}

		public void newNotification(String msg)
		{
			calls.add("notify(" + msg + ")");
		}

		public void clearNotifications()
		{
			calls.add("clear");
		}

		public void takePhoto()
		{
			calls.add("photo");
		}

		public void sendSMS(String phoneNumber, String message)
		{
			calls.add("sms(" + phoneNumber + "," + message + ")");
		}

		public void confirmSMSsent(String phoneNumber)
		{
			// Recorded as sent(number); in the expected list it comes right after the SMS itself.
			calls.add("sent(" + phoneNumber + ")");
		}

		public void call(String number)
		{
			calls.add("call(" + number + ")");
		}
	}

	@Test
	public void deviceOutputsWithMissingOrUnreadableParametersAreSkipped()
	{
		// No Android here: the features only reach the Recorder through their renderers.
		DalmeFenLogic logic = new DalmeFenLogic();
		Recorder recorder = new Recorder();
		((VibratorFeature) logic.addBehaviour(VibratorFeature.class)).setRenderer(recorder);
		((NotificationFeature) logic.addBehaviour(NotificationFeature.class)).setRenderer(recorder);
		((PhotoFeature) logic.addBehaviour(PhotoFeature.class)).setRenderer(recorder);
		((SmsFeature) logic.addBehaviour(SmsFeature.class)).setRenderer(recorder);
		((PhoneFeature) logic.addBehaviour(PhoneFeature.class)).setRenderer(recorder);
		List<SALTMessage> outputs = new ArrayList<SALTMessage>();
		// Only vibrate(20), Notify(hi), clear, Photo, sms(555,hi) and call(556) produce calls.
		// Missing, extra or unreadable arguments and the += output, which none of these features
		// takes, produce nothing, and the names match regardless of case.
		for (String output : new String[] {"vibrate", "vibrate(long)", "vibrate(1,2)", "notify", "notify(a,b)", "sms(555)", "sms(555,a,b)",
				"call", "call(555,556)", "+=(r0,1)", "VIBRATE(20)", "Notify(hi)", "clear", "Photo", "sms(555,hi)", "call(556)"})
			outputs.add(message(MessageWay.MESSAGE_WAY_OUTPUT, output));
		// The null input makes the rule fire as soon as the machine starts in a, running all
		// sixteen outputs once.
		logic.addRule(new SALTRule(new SALTState("a"), null, new SALTState("b"), outputs.toArray(new SALTMessage[0])));
		logic.start(new SALTState("a"));
		// sms(555,hi) yields two entries: the send, then its confirmation for the same number.
		assertEquals(Arrays.asList("vibrate(20)", "notify(hi)", "clear", "photo", "sms(555,hi)", "sent(555)", "call(556)"), recorder.calls);
	}
}
