/*
 * Lets the phone feature place calls on the device. When the connection is an Android Context, the
 * constructor installs an inner renderer that turns each call request into an ACTION_CALL intent
 * for a tel: URI. With any other connection no renderer is set, and call requests reach nothing
 * here. The class has no widget and no parcelled state, and it ignores updates; stop only detaches
 * the renderer.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.features.PhoneFeature;

@AssociatedDalmeFenFeature(PhoneFeature.class)
public class PhoneAndroidFeature implements AndroidFeature{

	private PhoneFeature feature;

    public PhoneAndroidFeature(DalmeFenConnection con, DalmeFenFeature fe)
    {
        if (!(fe instanceof PhoneFeature))
        {
            throw new IllegalArgumentException();
        }
        this.feature = (PhoneFeature)fe;
        if (con instanceof Context)
        {
            Context context = (Context)con;
            feature.setRenderer(new PhoneRend(context));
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

    private PhoneAndroidFeature(Parcel source)
    {
    }


    @Override
    public void stop()
    {
    	if (this.feature != null)
    		this.feature.setRenderer(null);
    }

    public static final Parcelable.Creator<PhoneAndroidFeature> CREATOR = new Parcelable.Creator<PhoneAndroidFeature>()
    {
        @Override
        public PhoneAndroidFeature createFromParcel(Parcel source)
        {
            return new PhoneAndroidFeature(source);
        }

        @Override
        public PhoneAndroidFeature[] newArray(int size)
        {
            return new PhoneAndroidFeature[size];
        }
    };

    /**
     * Holds the Context captured at construction, so it can start activities long after the
     * constructor returns.
     */
    private class PhoneRend implements PhoneFeature.PhoneRenderer
    {
        Context context;

        public PhoneRend(Context context)
        {
            this.context = context;
        }

        @Override
        public void call(String number)
        {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The context need not be an Activity, and starting an activity from a non-Activity
            // context needs a new task.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Example: the number 5551234 becomes the URI tel:5551234. The number is used exactly
            // as given.
            callIntent.setData(Uri.parse("tel:" + number));
            context.startActivity(callIntent);
        }

    }
}
