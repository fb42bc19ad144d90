/*
 * Holds only the difference between two points, so two vectors can be compared by angle whatever
 * their start points.
 */
package jp.co.evrinor.ic.deos.eospho;

/**
 * A 2-D vector from (x1, y1) to (x2, y2) in screen coordinates (y pointing down). The capture
 * screen's two-finger rotation compares the finger vector with the one at the gesture's start.
 */
public class MyMathVector {
	float mX;
	float mY;

	public MyMathVector() {
		this(0, 0, 0, 0);
	}

	public MyMathVector(float x1, float y1, float x2, float y2) {
		set(x1, y1, x2, y2);
	}

	void set(float x1, float y1, float x2, float y2) {
		mX = x2 - x1;
		mY = y2 - y1;
	}

	/**
	 * Signed angle in degrees from base to this vector, -180..180; positive is clockwise on the
	 * screen. 0 when either vector has no length.
	 */
	float getAngle(MyMathVector base) {
		// Example: base (1, 0) and this (0, 1) give cross 1 and dot 0, so atan2 gives 90, which is
		// clockwise because y points down.
		double cross = base.mX * mY - base.mY * mX;
		double dot = base.mX * mX + base.mY * mY;
		if (cross == 0 && dot == 0) {
			return 0.0f;
		}
		return (float) Math.toDegrees(Math.atan2(cross, dot));
	}
}
