package ch.cydarel.iee.cmpg.pgdspider.log;

/**
 * interface for observer
 */
public interface LogListener {
	/**
	 * function will be executed, if LogWrapper writes something in the Log
	 * @param output to be stored in log
	 */
	public void logChanged(String output);
}
