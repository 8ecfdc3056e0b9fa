/*
 * Callbacks for joystick movement that report pan and tilt position, release, and return to
 * center.
 */
package dalmefen.android.joystick;

/**
 * JoystickMoved listener
 *
 */
public interface JoystickMovedListener {
	public void OnMoved(int pan, int tilt);
	public void OnReleased();
	public void OnReturnedToCenter();
}
