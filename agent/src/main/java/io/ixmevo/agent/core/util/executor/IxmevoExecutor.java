/*
 * Executor subtype that adds no methods of its own.
 */
package io.ixmevo.agent.core.util.executor;

import java.util.concurrent.Executor;

public interface IxmevoExecutor extends Executor {

}
