package utils;

public class SleepingBeauty {

	/**
	 * Sleeps for the given milliseconds. An interrupt ends the sleep early and is kept on the thread.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
