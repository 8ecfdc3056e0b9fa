/*
 * Keeps a slider position in step between the slide feature, every on-screen SeekBar and the
 * remote side. User drags reach onProgressChanged, which stores the value and sends this object
 * over the connection. Changes from the feature come in through notifyChange, which sends only
 * when the value actually differs. Remote updates arrive through importUpdate, which copies the
 * state, tells the feature and redraws each attached widget. Only the integer state is parcelled,
 * so a parcelled copy carries nothing else.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.SeekBar;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.features.SlideFeature;

import java.util.ArrayList;

@AssociatedDalmeFenFeature(SlideFeature.class)
public class SlideAndroidFeature implements AndroidFeature, SlideFeature.SlideRenderer
{

	private SlideFeature feature;
	private DalmeFenConnection connection;
	private DalmeFenNodeInformation parent;

	/**
	 * Slider position, which the widgets show on a scale of 0 to 100 set by setMax.
	 */
	private int state = 0;

	public SlideAndroidFeature(DalmeFenConnection con, DalmeFenFeature fe)
	{
		if (!(fe instanceof SlideFeature))
			throw new IllegalArgumentException();
		connection = con;
		feature = (SlideFeature) fe;
		feature.setRenderer(this);
	}

	@Override
	public void setParentNode(DalmeFenNodeInformation nodeInformation)
	{
		parent = nodeInformation;
	}

	private SlideAndroidFeature(Parcel source)
	{
		state = source.readInt();
	}

	private ArrayList<SlideWidget> widgets = new ArrayList<SlideWidget>();

	@Override
	public View getWidget(Context c, final DalmeFenConnection con)
	{
		SlideWidget bar = new SlideWidget(c);
		SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar s)
			{}

			@Override
			public void onStartTrackingTouch(SeekBar s)
			{}

			@Override
			public void onProgressChanged(SeekBar s, int p, boolean b)
			{
				state = p;
				// Sends on every progress change, including ones caused by setProgress in
				// applyState, because the from-user flag is not checked.
				con.sendFeature(parent, SlideAndroidFeature.this);
			}

		};
		bar.setOnSeekBarChangeListener(l);
		return bar;
	}

	@Override
	public int getWidgetFlags()
	{
		return ONE_LINE_WIDGET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(state);
	}

	public static final Parcelable.Creator<SlideAndroidFeature>	CREATOR	= new Parcelable.Creator<SlideAndroidFeature>()
																		{

																			@Override
																			public SlideAndroidFeature createFromParcel(Parcel source)
																			{
																				return new SlideAndroidFeature(source);
																			}

																			@Override
																			public SlideAndroidFeature[] newArray(int size)
																			{
																				return new SlideAndroidFeature[size];
																			}
																		};

	@Override
	public void importUpdate(AndroidFeature af)
	{
		if (!(af instanceof SlideAndroidFeature))
			throw new IllegalArgumentException();
		state = ((SlideAndroidFeature) af).state;
		// The feature hears the new position before the widgets redraw. feature is null only in an
		// instance built from a Parcel.
		if (feature != null)
			feature.onPositionChanged(state);
		for (SlideWidget w : widgets)
			w.applyState();
	}

	public class SlideWidget extends SeekBar
	{

		public SlideWidget(Context c)
		{
			super(c);
			setMax(100);
		}

		private void applyState()
		{
			setProgress(state);
		}

		@Override
		protected void onAttachedToWindow()
		{
			super.onAttachedToWindow();
			// Registered only while attached, so importUpdate never touches views that are off
			// screen.
			widgets.add(this);
			applyState();
		}

		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
			widgets.remove(this);
		}

	}

	@Override
	public void notifyChange(int pos)
	{
		// Comparing first keeps an unchanged position from being sent again.
		if (state != pos)
		{
			state = pos;
			connection.sendFeature(parent, this);
		}
	}

	@Override
	public void stop()
	{
		if (this.feature != null)
			this.feature.setRenderer(null);
	}
}
