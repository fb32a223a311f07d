package ist.code.labels;

/**
 * A position in a section of the image; a named label is a symbol of the image.
 */
public class Label {

	public final String name;
	/** The section and the offset in it, section -1 until the label is set. */
	public int section = -1;
	/**
	 * This offset has meaning only once section is no longer -1.
	 */
	public int offset;

	public Label(String name) {
		this.name = name;
	}
}
