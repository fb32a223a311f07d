package ist.microjvm;

/**
 * Gives the position that the next data written to a section will have.
 */
public interface OffsetProvider {

	/**
	 * The offset in the current section, in the same terms as a Label's offset.
	 */
	int currentOffset();
}
