/*
 * Builds two squares and sums their areas through the Shape interface.
 */
package app;

/** Example program for the README: the entry class. */
public class Square implements Shape {
	static int count;
	int side;

	public Square(int side) {
		this.side = side;
		count++;
	}

	public int area() {
		return side * side;
	}

	static native int nativeArea(int side);

	public static void main(String[] args) {
		Shape[] shapes = new Shape[] {new Square(2), new Square(3)};
		int total = 0;
		for (int i = 0; i < shapes.length; i++) {
			total += shapes[i].area();
		}
		// Overwrites the constructor's tally of 2 with the total area, 4 + 9 = 13.
		count = total;
	}
}
