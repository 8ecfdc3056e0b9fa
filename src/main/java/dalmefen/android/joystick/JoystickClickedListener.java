/*
 * Callbacks a joystick widget fires when its handle is clicked or released.
 */
package dalmefen.android.joystick;

public interface JoystickClickedListener {
	public void OnReleased();
	public void OnClicked();
}
