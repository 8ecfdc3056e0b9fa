package dalmefen.android.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A joystick: a round base with a handle the finger drags. While dragged, the moved listener
 * receives the handle's position from -10 to 10 on each axis (tilt positive upwards). On release
 * the handle goes back to the centre. A tap whose handle never left the central zone is a click.
 */
public class JoystickView extends View {

	/**
	 * The movement constraint that keeps the handle inside the circle.
	 */
	private static final int CONSTRAIN_CIRCLE = 1;

	/**
	 * The user units the listener receives at the edge of the movement zone.
	 */
	private static final int MOVEMENT_RANGE = 10;

	/**
	 * The side the view asks for, in dp.
	 */
	private static final int PREFERRED_SIZE = 150;

	private Paint basePaint;
	private Paint handlePaint;

	private JoystickMovedListener movedListener;
	private JoystickClickedListener clickedListener;

	private int movementConstraint;
	private float clickThreshold;

	private float centerX;
	private float centerY;
	private float baseRadius;
	private float handleRadius;
	private float movementRadius;

	// The handle's offset from the centre, in pixels
	private float handleX;
	private float handleY;

	// True as long as the handle of the current touch stayed in the central zone
	private boolean clickable;

	public JoystickView(Context context) {
		super(context);

		basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		basePaint.setColor(Color.GRAY);
		handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		handlePaint.setColor(Color.DKGRAY);
	}

	/**
	 * @param constraint
	 *            1 keeps the handle inside the circle, 0 inside the square
	 */
	public void setMovementConstraint(int constraint) {
		movementConstraint = constraint;
	}

	/**
	 * @param threshold
	 *            the central zone, where a tap is a click, has a radius of movement radius × (1 −
	 *            threshold)
	 */
	public void setClickThreshold(float threshold) {
		clickThreshold = threshold;
	}

	public void setOnJostickMovedListener(JoystickMovedListener listener) {
		movedListener = listener;
	}

	public void setOnJostickClickedListener(JoystickClickedListener listener) {
		clickedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (PREFERRED_SIZE * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2f;
		centerY = h / 2f;
		baseRadius = Math.min(w, h) / 2f;
		handleRadius = baseRadius / 4;
		movementRadius = baseRadius - handleRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(centerX, centerY, baseRadius, basePaint);
		canvas.drawCircle(centerX + handleX, centerY + handleY, handleRadius, handlePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clickable = true;
			moveHandle(event.getX() - centerX, event.getY() - centerY);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveHandle(event.getX() - centerX, event.getY() - centerY);
			return true;
		case MotionEvent.ACTION_UP:
			if (clickable && clickedListener != null) {
				clickedListener.OnClicked();
				clickedListener.OnReleased();
			}
			returnHandle();
			return true;
		case MotionEvent.ACTION_CANCEL:
			returnHandle();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Puts the handle under the finger, within the movement constraint, and reports its position.
	 */
	private void moveHandle(float x, float y) {
		if (movementConstraint == CONSTRAIN_CIRCLE) {
			float distance = (float) Math.hypot(x, y);
			if (distance > movementRadius) {
				x = x * movementRadius / distance;
				y = y * movementRadius / distance;
			}
		} else {
			x = Math.max(-movementRadius, Math.min(movementRadius, x));
			y = Math.max(-movementRadius, Math.min(movementRadius, y));
		}
		handleX = x;
		handleY = y;

		if (Math.hypot(x, y) > movementRadius * (1 - clickThreshold)) {
			clickable = false;
		}
		invalidate();

		if (movedListener != null) {
			// Screen y grows downwards, tilt grows upwards
			int pan = Math.round(x / movementRadius * MOVEMENT_RANGE);
			int tilt = Math.round(-y / movementRadius * MOVEMENT_RANGE);
			movedListener.OnMoved(pan, tilt);
		}
	}

	/**
	 * Brings the handle back to the centre once the finger is lifted.
	 */
	private void returnHandle() {
		handleX = 0;
		handleY = 0;
		invalidate();

		if (movedListener != null) {
			movedListener.OnReleased();
			movedListener.OnMoved(0, 0);
			movedListener.OnReturnedToCenter();
		}
	}
}
