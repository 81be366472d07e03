package com.evlarix.kdsmart.db;

import java.util.concurrent.Callable;

/**
 * Work run by {@link KDSmartDatabase#doBatch(BatchHandler)} as one transaction, which is kept
 * only when checkSuccess accepts the result of call().
 */
public interface BatchHandler<T> extends Callable<T> {

	boolean checkSuccess(T result);
}
