package ist.microjvm;

/**
 * Limits of the target virtual machine; zero or less means no limit.
 */
public class PlatformLimits {

	/**
	 * Fields start at 0, so there is no limit until one is set.
	 */
	public int maxParamWords;
	public int maxLocalsCount;

	public int getMaxParamWords() {
		return maxParamWords;
	}

	public int getMaxLocalsCount() {
		return maxLocalsCount;
	}
}
