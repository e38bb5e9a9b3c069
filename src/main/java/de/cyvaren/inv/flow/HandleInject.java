/*
 * Installs, once at class load, the shared handler in the inherited init field: handleExit routes
 * a Throwable to Err.handleAny with EXIT_CLOSURE, handleContinue with CONTINUE_CLOSURE.
 */
package de.cyvaren.inv.flow;

import de.cyvaren.inv.tool.exception.NoopException;
import de.cyvaren.inv.tool.flow.AbstractHandle;
import de.cyvaren.inv.tool.flow.Handle;

public final class HandleInject extends Handle.SingleInit {

	static {
		init = new AbstractHandle() {
			@Override
			public int handleExit(Throwable t) {
				return Err.handleAny(Err.EXIT_CLOSURE, t);
			}

			@Override
			public int handleContinue(Throwable t) {
				return Err.handleAny(Err.CONTINUE_CLOSURE, t);
			}
		};
	}

	private HandleInject() {
		throw new NoopException();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
