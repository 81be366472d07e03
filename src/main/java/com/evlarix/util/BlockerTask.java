/*
 * Adapts a SwingWorker so that completion always stops the given blocker first and then passes the
 * outcome to a subclass hook: the result, the underlying cause of a failure, or the cancellation
 * exception itself.
 */
package com.evlarix.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public abstract class BlockerTask<T,V> extends SwingWorker<T,V> {
	
	final protected Blocker blocker;
	
	public BlockerTask(Blocker b) {
		this.blocker=b;
	}
	
	abstract protected void handleResult(T result);
	abstract protected void handleExecutionException(Throwable exception) ;
	
	protected void handleInterrupted(InterruptedException e) {
		System.err.println(e.getMessage());
	}
	
	/**
	 * Runs on the event thread after the background work ends, so get() returns without waiting.
	 * stopBlocking is called before the handlers, so the blocker is stopped even if a handler
	 * throws.
	 */
	protected final void done() {
		blocker.stopBlocking();
		try {
			handleResult(get());
		}
		catch(InterruptedException ie) {
			handleInterrupted(ie);
		}
		catch (ExecutionException ee) {
			handleExecutionException(ee.getCause());
		}
		catch (CancellationException ce) {
			handleExecutionException(ce);
		}
	}

}
