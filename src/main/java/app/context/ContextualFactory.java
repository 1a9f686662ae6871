/*
 * Abstract factory that resolves a ContextValue from a Contextual and a list, looks up attributes
 * and providers, and registers ContextListeners. The constructor is private, so subclasses must go
 * through the public constructor that takes a ConstructorMarker.
 */
package app.context;

import types.Contextual;

import values.ContextAttribute;
import values.ContextProvider;
import values.ContextValue;

import collections.Lists;

import markers.ConstructorMarker;

import java.util.List;

public abstract class ContextualFactory {

    private ContextualFactory() {
    }

    public abstract void addListener(ContextListener listener);

    public abstract ContextAttribute getAttribute(Contextual contextual, String str);

    /**
     * Fills in an omitted argument: when mask i has the 2 bit set, the list is replaced with an
     * empty list before delegating to resolveContextual. For example, i = 2 uses an empty list,
     * while i = 0 passes the given list unchanged. A non-null obj throws.
     */
    public static /* synthetic */ ContextValue getContextual$default(
            ContextualFactory contextualFactory,
            Contextual contextual,
            List list,
            int i,
            Object obj
    ) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getContextual");
        }
        if ((i & 2) != 0) {
            list = Lists.empty();
        }
        return contextualFactory.resolveContextual(contextual, list);
    }

    public abstract ContextProvider getProvider(Contextual contextual, Object obj);

    public abstract ContextValue resolveContextual(Contextual contextual, List list);

    public /* synthetic */ ContextualFactory(ConstructorMarker constructorMarker) {
        this();
    }
}
