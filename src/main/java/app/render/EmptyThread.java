/*
 * A Thread whose run does nothing, so starting it returns at once.
 */
package app.render;

// fake thread
public final class EmptyThread extends Thread {
	public final void run() {
		
	}
}
