package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.View;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.features.VibratorFeature;

/**
 * Android side of a VibratorFeature. It has no widget and no state, so nothing is written to or
 * read from a parcel. An instance rebuilt from a parcel has no feature.
 */
@AssociatedDalmeFenFeature(VibratorFeature.class)
public class VibratorAndroidFeature implements AndroidFeature
{
    // Parcel creator.
    public static final Parcelable.Creator<VibratorAndroidFeature> CREATOR =
            new Parcelable.Creator<VibratorAndroidFeature>()
            {
                @Override
                public VibratorAndroidFeature createFromParcel(Parcel parcel)
                {
                    return new VibratorAndroidFeature(parcel);
                }

                @Override
                public VibratorAndroidFeature[] newArray(final int size)
                {
                    return new VibratorAndroidFeature[size];
                }
            };

    /**
     * @class VibratorRend
     * Vibrator renderer.
     */
    private class VibratorRend implements VibratorFeature.VibratorRenderer
    {
        // Private fields
        private Vibrator vibrator;

        /**
         * Creates a new {@see VibratorRend} instance.
         * @param vibrator The vibrator.
         */
        public VibratorRend( final Vibrator vibrator )
        {
            this.vibrator = vibrator;
        }

        /* (non-Javadoc)
         * @see dalmefen.android.features.VibratorFeature.VibratorRenderer#vibrate(long)
         */
        @Override
        public void vibrate( final long miliseconds )
        {
            // The duration goes straight to the device vibrator, in milliseconds.
            this.vibrator.vibrate(miliseconds);
        }
    }

    // Private fields
    private VibratorFeature feature;

    /**
     * Creates a new {@see VibratorAndroidFeature} instance.
     * @param parcel The parcel.
     */
    private VibratorAndroidFeature( final Parcel parcel )
    {
    }

    /**
     * Creates a new {@see VibratorAndroidFeature} instance.
     * @param connection  The connection.
     * @param feature     The original feature.
     */
    public VibratorAndroidFeature( final DalmeFenConnection connection, final DalmeFenFeature feature )
    {
        if( feature instanceof VibratorFeature )
        {
            this.feature = (VibratorFeature) feature;
            // The renderer is set only when the connection is also an Android Context; otherwise
            // this class gives the feature no renderer.
            if( connection instanceof Context )
            {
                final Context context = (Context) connection;
                // getSystemService returns a plain Object, so the cast to Vibrator is needed.
                this.feature.setRenderer(
                        new VibratorRend((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)));
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel( final Parcel parcel, final int flags )
    {
    }

    /* (non-Javadoc)
     * @see dalmefen.android.widgets.AndroidFeature#setParentNode(dalmefen.android.DalmeFenNodeInformation)
     */
    @Override
    public void setParentNode( final DalmeFenNodeInformation parentNode )
    {
    }

    /* (non-Javadoc)
     * @see dalmefen.android.widgets.AndroidFeature#importUpdate(dalmefen.android.widgets.AndroidFeature)
     */
    @Override
    public void importUpdate( final AndroidFeature feature )
    {
    }

    /* (non-Javadoc)
     * @see dalmefen.android.widgets.AndroidFeature#getWidget(android.content.Context, dalmefen.android.DalmeFenConnection)
     */
    @Override
    public View getWidget( final Context context, final DalmeFenConnection connection )
    {
        // No view: this feature shows nothing on screen.
        return null;
    }

    /* (non-Javadoc)
     * @see dalmefen.android.widgets.AndroidFeature#getWidgetFlags()
     */
    @Override
    public int getWidgetFlags()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see dalmefen.android.widgets.AndroidFeature#stop()
     */
    @Override
    public void stop()
    {
        // After this the feature no longer reaches the device vibrator through this object. A copy
        // rebuilt from a parcel has no feature.
        if( this.feature != null )
        {
            this.feature.setRenderer(null);
        }
    }
}
