/*
 * Shows each message the notification feature delivers as a separate system notification, and can
 * cancel all of them at once. It acts only when the connection object is itself an Android
 * Context, which it uses to reach the NotificationManager and app resources. Each notification is
 * posted with this class name as its tag and an id counted up from zero in current.
 * clearNotifications then cancels ids 0 to current-1 and restarts the count. On Honeycomb and
 * later a Notification.Builder builds each notification, while older platforms fill a Notification
 * by hand. Nothing is parcelled and no widget is offered.
 */
package dalmefen.android.widgets;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.R;
import dalmefen.android.features.NotificationFeature;

@AssociatedDalmeFenFeature(NotificationFeature.class)
public class NotificationAndroidFeature implements AndroidFeature, NotificationFeature.NotificationRenderer
{

	private NotificationFeature feature;
	private DalmeFenConnection connection;
	/**
	 * Counts the notifications posted since the last clear, and is also the id the next one will
	 * use.
	 */
	private int current = 0;

	public NotificationAndroidFeature(DalmeFenConnection con, DalmeFenFeature fe)
	{
		if (!(fe instanceof NotificationFeature))
		{
			throw new IllegalArgumentException();
		}
		this.feature = (NotificationFeature) fe;
		this.connection = con;
		this.feature.setRenderer(this);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	}

	@Override
	public View getWidget(Context c, DalmeFenConnection con)
	{
		return null;
	}

	@Override
	public void setParentNode(DalmeFenNodeInformation nodeInformation)
	{
	}

	@Override
	public void importUpdate(AndroidFeature af)
	{
		return;
	}

	@Override
	public int getWidgetFlags()
	{
		return 0;
	}

	private NotificationAndroidFeature(Parcel source)
	{}

	@Override
	public void stop()
	{
		if (this.feature != null)
			this.feature.setRenderer(null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void clearNotifications()
	{
		if (this.connection instanceof Context)
		{
			Context c = (Context) this.connection;
			NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mgr != null)
			{
				// Example: after three posts current is 3, so ids 0, 1 and 2 are cancelled.
				for (int i = 0; i < current; i++)
				{
					mgr.cancel(this.getClass().getName(), i);
				}
			}
			// Reset even when no manager was found, so numbering restarts at zero.
			current = 0;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void newNotification(String msg)
	{
		if (this.connection instanceof Context)
		{
			Context c = (Context) this.connection;
			Notification notification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				notification = createNotificationNew(c, msg);
			}
			else
			{
				notification = createNotificationOld(c, msg);
			}
			NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mgr != null)
			{
				// The id advances only after notify is actually called, so ids stay contiguous
				// from zero.
				mgr.notify(this.getClass().getName(), current, notification);
				current++;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification createNotificationNew(Context c, String msg)
	{
		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(c);
		builder.setSmallIcon(R.drawable.notification);
		builder.setTicker(msg);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(c.getText(R.string.app_name));
		builder.setContentText(msg);
		builder.setAutoCancel(true);
		// DEFAULT_ALL asks for the default sound, vibration and lights.
		builder.setDefaults(Notification.DEFAULT_ALL);
		@SuppressWarnings("deprecation")
		Notification notification = builder.getNotification();
		return notification;
	}

	@SuppressWarnings("deprecation")
	private Notification createNotificationOld(Context c, String msg)
	{
		Notification notification = new Notification(R.drawable.notification, msg, System.currentTimeMillis());
		notification.setLatestEventInfo(c, c.getText(R.string.app_name), msg, null);
		// The flags are assigned rather than OR-ed in, so they replace any already set.
		// Auto-cancel removes the notification when the user taps it.
		notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	public static final Parcelable.Creator<NotificationAndroidFeature> CREATOR = new Parcelable.Creator<NotificationAndroidFeature>()
	{
		@Override
		public NotificationAndroidFeature createFromParcel(Parcel source)
		{
			return new NotificationAndroidFeature(source);
		}

		@Override
		public NotificationAndroidFeature[] newArray(int size)
		{
			return new NotificationAndroidFeature[size];
		}
	};
}
