/*
 * A callback run after a file has been fully downloaded and saved.
 */
package ce.engine.library.installer;

public interface FileInstructions {
	
	void action();
	
}
