package cattura.utils.string;

/**
 * Stand-in for the host's string helpers.
 */
public final class StringUtilities {

	/**
	 * A folder-safe ID: each run of characters other than letters, digits, "." and "_" becomes
	 * "-".
	 */
	public static String createSafeID(String title) {
		return title.trim().replaceAll("[^A-Za-z0-9._]+", "-");
	}

}
