/*
 * Lets the SMS feature send text messages from the device and show a short confirmation. When the
 * connection is an Android Context, the constructor installs an inner renderer; otherwise no
 * renderer is set. sendSMS splits the text with the default SmsManager and sends it as one message
 * or as a multipart message. It then records the message in the sent box through the content
 * resolver. confirmSMSsent shows a toast on the main thread. Nothing is parcelled and no widget is
 * offered.
 */
package dalmefen.android.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.features.SmsFeature;

import java.util.ArrayList;

@AssociatedDalmeFenFeature(SmsFeature.class)
public class SmsAndroidFeature implements AndroidFeature
{

	private DalmeFenNodeInformation parent;
	/**
	 * Holds the last number sendSMS was asked to send to.
	 */
	private String phone;
	private SmsFeature feature;

	public SmsAndroidFeature(DalmeFenConnection con, DalmeFenFeature fe)
	{
		if (!(fe instanceof SmsFeature))
		{
			throw new IllegalArgumentException();
		}

		this.feature = (SmsFeature) fe;
		if (con instanceof Context)
		{
			Context context = (Context) con;
			feature.setRenderer(new SmsRend(context));
		}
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
		parent = nodeInformation;
	}

	@Override
	public void importUpdate(AndroidFeature af)
	{
		if (!(af instanceof SmsAndroidFeature))
		{
			throw new IllegalArgumentException();
		}
		SmsAndroidFeature sms = (SmsAndroidFeature) af;
		// Clears phone on the incoming object, not on this one.
		sms.phone = null;
	}

	@Override
	public int getWidgetFlags()
	{
		return 0;
	}

	private SmsAndroidFeature(Parcel source)
	{
	}

	@Override
	public void stop()
	{
		if (this.feature != null)
			this.feature.setRenderer(null);
	}

	public static final Parcelable.Creator<SmsAndroidFeature> CREATOR = new Parcelable.Creator<SmsAndroidFeature>()
	{
		@Override
		public SmsAndroidFeature createFromParcel(Parcel source)
		{
			return new SmsAndroidFeature(source);
		}

		@Override
		public SmsAndroidFeature[] newArray(int size)
		{
			return new SmsAndroidFeature[size];
		}
	};

	private class SmsRend implements SmsFeature.SmsRenderer
	{
		private static final int toast_length = 5;
		private Context context;

		public SmsRend(Context context)
		{
			this.context = context;
		}

		// provide visual feedback that an SMS message has been sent
		@Override
		public void confirmSMSsent(String txt)
		{
			// The recipient text is placed between fixed words and a trailing space.
			final String text = "Message sent to " + txt + " ";
			// the rule may fire on the timer's or Smack's thread, where no toast can be made
			new Handler(context.getMainLooper()).post(() -> Toast.makeText(context, text, toast_length).show());
		}

		@Override
		public void sendSMS(String phoneNumber, String message)
		{
			SmsAndroidFeature.this.phone = phoneNumber;

			SmsManager sms = SmsManager.getDefault();
			ArrayList<String> parts = sms.divideMessage(message);

			// An empty list means nothing is sent and nothing is stored.
			if (parts.size() != 0)
			{

				// Example: a text that fits in one SMS yields one part and goes through
				// sendTextMessage. A longer text yields several parts that are sent together.
				if (parts.size() == 1)
				{
					sms.sendTextMessage(phoneNumber, null, parts.get(0), null, null);
				}
				else
				// if the message is too long to send in one SMS
				{
					// With null intents, no sent or delivery callbacks come back.
					sms.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
				}

				// store the new message
				ContentValues values = new ContentValues();
				values.put("address", phoneNumber); // recipient
				values.put("body", message); // the text of the message

				// insert the message into SMS database
				context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
			}
		}
	}
}
