/*
 * Lets the photo feature open the app's CameraActivity. The renderer is installed only when the
 * connection is an Android Context. Each takePhoto request starts CameraActivity in a new task,
 * except that a request within one second of the last accepted one is dropped. The time of the
 * last accepted shot is a static field, so the limit applies across all instances of this class.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import dalmefen.DalmeFenFeature;
import dalmefen.android.CameraActivity;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.features.PhotoFeature;

@AssociatedDalmeFenFeature(PhotoFeature.class)
public class PhotoAndroidFeature implements AndroidFeature{

	private PhotoFeature feature;

	public PhotoAndroidFeature(DalmeFenConnection con, DalmeFenFeature fe)
	{
		if (!(fe instanceof PhotoFeature))
		{
			throw new IllegalArgumentException();
		}
		this.feature = (PhotoFeature)fe;
		if (con instanceof Context)
		{
		    Context context = (Context)con;
		    feature.setRenderer(new PhotoRend(context));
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

	private PhotoAndroidFeature(Parcel source)
	{
	}

	@Override
    public void stop()
    {
		if (this.feature != null)
			this.feature.setRenderer(null);
    }

	public static final Parcelable.Creator<PhotoAndroidFeature> CREATOR = new Parcelable.Creator<PhotoAndroidFeature>()
	{
		@Override
		public PhotoAndroidFeature createFromParcel(Parcel source)
		{
			return new PhotoAndroidFeature(source);
		}

		@Override
		public PhotoAndroidFeature[] newArray(int size)
		{
			return new PhotoAndroidFeature[size];
		}
	};

	private class PhotoRend implements PhotoFeature.PhotoRenderer
	{
		private Context context;

		public PhotoRend(Context context)
		{
			this.context = context;
		}

		@Override
		public void takePhoto()
		{
		    // elapsedRealtime counts from boot and does not move with wall-clock changes, so the
		    // gap between shots is measured consistently.
		    long newTime = SystemClock.elapsedRealtime();
		    // ignore requests arriving less than a second after the last shot
		    synchronized(PhotoAndroidFeature.class)
		    {
		        // Example: a shot accepted at 5000 ms blocks a request at 5999 ms but lets one at
		        // 6000 ms through.
		        if (newTime - lastShot < 1000)
		        {
		            return;
		        }
		        lastShot = newTime;
		    }
			Intent takePictureIntent = new Intent(context, CameraActivity.class);
			takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(takePictureIntent);
		}
	}
	
	/**
	 * Starts at zero, so the first request is accepted once at least one second has passed since
	 * boot.
	 */
	private static Long lastShot = Long.valueOf(0);
}
