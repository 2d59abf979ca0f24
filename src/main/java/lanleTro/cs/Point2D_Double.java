package lanleTro.cs;

/**
 * Class to mimic a Point2D.
 * The <code>Point2D</code> class defines a point representing a location
 * in {@code (x,y)} coordinate space.
 */
public class Point2D_Double {

    /**
     * The X coordinate of this {@code Point2D}.
     */
    public double x;

    /**
     * The Y coordinate of this {@code Point2D}.
     */
    public double y;

    /**
     * Constructs and initializes a {@code Point2D} with
     * coordinates {@code (0, 0)}.
     */
    public Point2D_Double() {
    }

    /**
     * Constructs and initializes a {@code Point2D} with
     * the specified coordinates.
     * @param x the X coordinate of the newly
     *          constructed {@code Point2D}
     * @param y the Y coordinate of the newly
     *          constructed {@code Point2D}
     */
    public Point2D_Double(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns a new point with the same coordinates.
     * @return     a copy of this point.
     */
    @Override
    public Point2D_Double clone() {
        return new Point2D_Double(x, y);
    }

    /**
     * Returns the X coordinate of this {@code Point2D} in
     * {@code double} precision.
     * @return the X coordinate of this {@code Point2D}.
     */
    public double getX() {
        return x;
    }

    /**
     * Returns the Y coordinate of this {@code Point2D} in
     * {@code double} precision.
     * @return the Y coordinate of this {@code Point2D}.
     */
    public double getY() {
        return y;
    }

    /**
     * Sets the location of this {@code Point2D} to
     * the specified {@code double} coordinates.
     * @param x the new X coordinate of this {@code Point2D}
     * @param y the new Y coordinate of this {@code Point2D}
     */
    public void setLocation(double x, double y) {
        // The fields are public, so x and y can also change without this method, and no value is
        // checked.
        this.x = x;
        this.y = y;
    }

}
