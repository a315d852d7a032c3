import Logging.LogLevel;
import Logging.Logger;

/** Writes a few entries of each level into the folder given as the first argument. */
public class LogExample {
	public static void main(String[] args) throws Exception {
		Logger.initialize(args[0], LogExample.class);
		Logger.addLog("started");
		Logger.addLog("disk almost full", LogLevel.Warning);
		try {
			Integer.parseInt("x");
		} catch (NumberFormatException e) {
			Logger.addLog("could not read a number", e);
		}
		Logger.log_calling_method();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("nobody caught this");
		});
		worker.start();
		worker.join();
	}
}
