/*
 * Base for utility classes with only static members: its constructor throws NoopException and
 * clone is refused.
 */
package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.exception.NoopException;

public class Static {
    protected Static () { throw new NoopException(); }
    protected final Object clone () throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
