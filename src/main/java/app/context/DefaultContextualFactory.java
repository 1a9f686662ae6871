/*
 * Holds a single ContextualFactoryImpl, built at class load from five Defaults.empty() values, and
 * returns it from getInstance.
 */
package app.context;

import collections.Defaults;

public abstract class DefaultContextualFactory {
    private static final ContextualFactory instance = new ContextualFactoryImpl(Defaults.empty(), Defaults.empty(), Defaults.empty(), Defaults.empty(), Defaults.empty());

    public static final ContextualFactory getInstance() {
        return instance;
    }
}
