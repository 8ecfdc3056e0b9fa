/*
 * Keeps a toggle state in step between a ToggleFeature, the connection and the Android toggle
 * buttons that show it. The public constructor registers this object as the feature's renderer, so
 * feature changes arrive through notifyChange and are sent over the connection. A button press
 * arrives through the widget listener and is sent the same way. In both cases the state is sent
 * only when it actually differs. importUpdate takes the state from another instance and pushes it
 * into the feature and into every button currently attached to a window. Attached buttons register
 * themselves in the widgets list and leave it again on detach.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.R;
import dalmefen.android.features.ToggleFeature;

import java.util.ArrayList;

@AssociatedDalmeFenFeature(ToggleFeature.class)
public class ToggleAndroidFeature implements AndroidFeature, ToggleFeature.ToggleRenderer
{
    // Parcel creator
    public static final Parcelable.Creator<ToggleAndroidFeature> CREATOR =
            new Parcelable.Creator<ToggleAndroidFeature>()
            {
                @Override
                public ToggleAndroidFeature createFromParcel(Parcel parcel)
                {
                    return new ToggleAndroidFeature(parcel);
                }
    
                @Override
                public ToggleAndroidFeature[] newArray(final int size)
                {
                    return new ToggleAndroidFeature[size];
                }
            };

    // Private fields
    private ToggleFeature        feature;
    private DalmeFenConnection      connection;
    private DalmeFenNodeInformation parent;
    /**
     * Last known toggle state; each path compares against it before sending, so a value that is
     * already current is never sent again.
     */
    private boolean              state = false;
    /**
     * Only buttons currently attached to a window, kept up to date by ToggleButtonWidget's attach
     * and detach callbacks.
     */
    private ArrayList<ToggleButtonWidget> widgets;

    /**
     * Creates a new {@see ToggleAndroidFeature} instance.
     * @param parcel The parcel.
     */
    private ToggleAndroidFeature( final Parcel parcel )
    {
        this.widgets = new ArrayList<ToggleButtonWidget>();
        // A copy rebuilt here carries only the toggle state; its feature, connection and parent
        // stay null, which is enough for importUpdate, since that reads only state.
        this.state = parcel.readByte() != 0;
    }

    /**
     * Creates a new {@see ToggleAndroidFeature} instance.
     * @param connection  The connection.
     * @param feature     The original feature.
     */
    public ToggleAndroidFeature( final DalmeFenConnection connection, final DalmeFenFeature feature )
    {
        this.widgets = new ArrayList<ToggleButtonWidget>();
        if( feature instanceof ToggleFeature )
        {
            this.connection = connection;
            this.feature    = (ToggleFeature) feature;
            // From now on the feature reports its changes through notifyChange on this object.
            this.feature.setRenderer(this);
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
        // One byte, 1 for on and 0 for off, read back by the parcel constructor.
        parcel.writeByte((byte) (this.state ? 1: 0));
    }

    /* (non-Javadoc)
     * @see dalmefen.android.widgets.AndroidFeature#importUpdate(dalmefen.android.widgets.AndroidFeature)
     */
    @Override
    public void importUpdate( final AndroidFeature feature )
    {
        if( feature instanceof ToggleAndroidFeature )
        {
            final ToggleAndroidFeature importFeature = (ToggleAndroidFeature) feature;
            this.state = importFeature.state;
            // A copy rebuilt from a parcel has no feature to update.
            if( this.feature != null )
            {
                // If the feature reports back through notifyChange with this same value, nothing
                // is sent, because state already matches.
                this.feature.toggled(this.state);
            }
            for( final ToggleButtonWidget widget: this.widgets )
            {
                widget.applyState();
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /* (non-Javadoc)
     * @see dalmefen.android.widgets.AndroidFeature#setParentNode(dalmefen.android.DalmeFenNodeInformation)
     */
    @Override
    public void setParentNode( final DalmeFenNodeInformation parentNode )
    {
        this.parent = parentNode;
    }

    /* (non-Javadoc)
     * @see dalmefen.android.features.ToggleFeature.ToggleRenderer#notifyChange(boolean)
     */
    @Override
    public void notifyChange( final boolean state )
    {
        // With state false, notifyChange(false) does nothing, while notifyChange(true) stores true
        // and sends this object to the parent node.
        if( this.state != state )
        {
            this.state = state;
            this.connection.sendFeature(this.parent, this);
        }
    }

    /* (non-Javadoc)
     * @see dalmefen.android.widgets.AndroidFeature#getWidget(android.content.Context, dalmefen.android.DalmeFenConnection)
     */
    @Override
    public View getWidget( final Context context, final DalmeFenConnection connection )
    {
        final ToggleButtonWidget widget = new ToggleButtonWidget(context);
        // The resource array needs at least two entries: index 0 is the off text and index 1 the
        // on text.
        final String[] texts = context.getResources().getStringArray(R.array.toggle_states);
        widget.setTextOff(texts[0]);
        widget.setTextOn(texts[1]);
        widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked )
                {
                    // setChecked from applyState also fires this listener, with the state just
                    // imported: that is no change, and is not sent back.
                    if( ToggleAndroidFeature.this.state != isChecked )
                    {
                        ToggleAndroidFeature.this.state = isChecked;
                        // Uses the connection given to getWidget, not the one given to the
                        // constructor.
                        connection.sendFeature(ToggleAndroidFeature.this.parent, ToggleAndroidFeature.this);
                    }
                }
            });
        return widget;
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
        if( this.feature != null )
        {
            // Detaches this object so the feature stops calling notifyChange on it.
            this.feature.setRenderer(null);
        }
    }

    /**
     * @class ToggleButtonWidget
     * Custom widget for a toggle button.
     */
    public class ToggleButtonWidget extends ToggleButton
    {
        /**
         * Creates a new {@see ToggleButtonWidget} instance.
         * @param context The android context.
         */
        public ToggleButtonWidget( final Context context )
        {
            super(context);
        }

        /**
         * Copies the shared outer state onto this button.
         */
        private void applyState()
        {
            this.setChecked(ToggleAndroidFeature.this.state);
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            // Registering on attach lets importUpdate reach this button. applyState then shows any
            // state that changed before the button was attached.
            ToggleAndroidFeature.this.widgets.add(this);
            this.applyState();
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();
            // Once detached, the button no longer receives state from importUpdate.
            ToggleAndroidFeature.this.widgets.remove(this);
        }
    }
}
