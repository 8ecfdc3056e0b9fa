/*
 * Turns a joystick view into eight-way direction and click events for a JoystickFeature. On the
 * widget side, handle positions are quantized into a JoystickDirection. This object is sent
 * through the connection only when the direction changes or the handle is clicked. writeToParcel
 * and the parcel constructor carry the direction id and a click flag across. On the receiving
 * side, importUpdate reads those two fields from the incoming copy and calls either
 * joystickClicked or joystickMoved on the wrapped feature.
 */
package dalmefen.android.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import dalmefen.DalmeFenFeature;
import dalmefen.android.DalmeFenConnection;
import dalmefen.android.DalmeFenNodeInformation;
import dalmefen.android.features.JoystickFeature;
import dalmefen.android.features.JoystickFeature.JoystickDirection;
import dalmefen.android.joystick.JoystickClickedListener;
import dalmefen.android.joystick.JoystickMovedListener;
import dalmefen.android.joystick.JoystickView;

/**
 * Android implementation of the JoystickFeature
 * 
 *
 */
@AssociatedDalmeFenFeature(JoystickFeature.class)
public class JoystickAndroidFeature implements AndroidFeature {

	private JoystickFeature feature;
	private DalmeFenNodeInformation parent;
	/**
	 * Last direction sent or imported; it starts at center so the first move off center triggers a
	 * send.
	 */
	private JoystickDirection direction = JoystickDirection.CENTER_CENTER;
	/**
	 * True only between a click and the next direction change; it tells the receiver whether the
	 * parcel is a click or a move.
	 */
	private boolean clickEvent = false;
	
	/**
	 * Reads the fields in the order writeToParcel writes them; the rebuilt copy has no feature, so
	 * it serves only as input to importUpdate.
	 */
	private JoystickAndroidFeature(Parcel parcel) {
		direction = JoystickDirection.fromId(parcel.readInt());
		
		clickEvent = parcel.readInt() != 0;
	}
	
	public JoystickAndroidFeature(DalmeFenConnection connection, DalmeFenFeature feature) {
		if (feature instanceof JoystickFeature) {
			this.feature = (JoystickFeature)feature;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void setParentNode(DalmeFenNodeInformation parent) {
		this.parent = parent;
	}
	
	@Override
	public View getWidget(Context context, DalmeFenConnection connection) {
		JoystickView joystick = new JoystickView(context);
		// The square (0) lets the handle reach the diagonals, past 8 on both axes; a circle would not.
		joystick.setMovementConstraint(0);
		joystick.setClickThreshold(0.9F);
		joystick.setOnJostickMovedListener(new JoystickMovedListener() {
			@Override
			public void OnReturnedToCenter() {
			}
			
			@Override
			public void OnReleased() {
			}
			
			@Override
			public void OnMoved(int userX, int userY) {
				// horizontal bits: 16 = right, 32 = left; vertical bits: 1 = up, 2 = down
				int norm = 0;
				if (userX > 8) {
					norm |= 16;
				} else if (userX < -8) {
					norm |= 32;
				}
				if (userY > 8) {
					norm |= 1;
				} else if (userY < -8) {
					norm |= 2;
				}
				
				// Every nonzero bit combination has a case below, so this default remains only for
				// norm 0.
				JoystickDirection newDirection = JoystickDirection.CENTER_CENTER;
				
				switch(norm) {
				case 1:
					newDirection = JoystickDirection.CENTER_UP;
					break;
				case 2:
					newDirection = JoystickDirection.CENTER_DOWN;
					break;
				case 16:
					newDirection = JoystickDirection.RIGHT_CENTER;
					break;
				case 17:
					newDirection = JoystickDirection.RIGHT_UP;
					break;
				case 18:
					newDirection = JoystickDirection.RIGHT_DOWN;
					break;
				case 32:
					newDirection = JoystickDirection.LEFT_CENTER;
					break;
				case 33:
					newDirection = JoystickDirection.LEFT_UP;
					break;
				case 34:
					newDirection = JoystickDirection.LEFT_DOWN;
					break;
				}
				
				// A send happens only on a direction change, not on every movement event. A move
				// is no click, even after one was sent.
				if (direction != newDirection) {
					direction = newDirection;
					clickEvent = false;
					connection.sendFeature(parent, JoystickAndroidFeature.this);
				}
			}
		});
		
		joystick.setOnJostickClickedListener(new JoystickClickedListener() {
			@Override
			public void OnReleased() {
			}

			@Override
			public void OnClicked() {
				// The flag is set before sending so the serialized copy reports a click; the
				// direction stays as it was.
				clickEvent = true;
				connection.sendFeature(parent, JoystickAndroidFeature.this);
			}
		});
		return joystick;
	}

	@Override
	public int getWidgetFlags() {
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	/**
	 * Serialize current direction
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(direction.getId());
		parcel.writeInt(clickEvent ? 1 : 0);
	}
	
	public static final Parcelable.Creator<JoystickAndroidFeature> CREATOR = new Parcelable.Creator<JoystickAndroidFeature>() {
        public JoystickAndroidFeature createFromParcel(Parcel in) {
            return new JoystickAndroidFeature(in);
        }

        public JoystickAndroidFeature[] newArray(int size) {
            return new JoystickAndroidFeature[size];
        }
    };

	@Override
	public void importUpdate(AndroidFeature andFeature) {
		if (!(andFeature instanceof JoystickAndroidFeature)) {
			throw new IllegalArgumentException();
		}
		
		JoystickAndroidFeature importFeature = (JoystickAndroidFeature)andFeature;
		// The flag is cleared on the incoming copy, and a click leaves the stored direction
		// untouched.
		if (importFeature.clickEvent) {
			importFeature.clickEvent = false;
			feature.joystickClicked();
		} else {
			direction = importFeature.direction;
			feature.joystickMoved(direction);
		}
	}

	@Override
	public void stop() {
	}
}
