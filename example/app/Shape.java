package app;

/** Example program for the README: an interface the entry class implements. */
public interface Shape {
	/**
	 * Square implements this by returning side times side.
	 */
	int area();
}
