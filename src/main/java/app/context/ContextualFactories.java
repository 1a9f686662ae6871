/*
 * Static shortcut that returns the shared factory held by DefaultContextualFactory.
 */
package app.context;

public abstract class ContextualFactories {
    public static final ContextualFactory getInstance() {
        return DefaultContextualFactory.getInstance();
    }
}
