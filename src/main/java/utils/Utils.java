package utils;

public class Utils {

	/**
	 * The adb executable, found on the PATH.
	 */
	public static String getAdbPath() {
		return "adb";
	}
}
