package ist.generic.error;

/**
 * One reported problem: a title, a message and the source range it applies to.
 */
public interface ErrorEntry {

	/** A minor entry is a warning that does not make the run fail. */
	boolean isMinor();

	String getTitle();

	String getMessage();

	/**
	 * The range includes both ends. formatSource puts a caret under end as well as start.
	 */
	int getSourceStart();

	int getSourceEnd();
}
