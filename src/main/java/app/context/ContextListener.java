/*
 * Callbacks for a Contextual being attached to or detached from a ContextState, and for an event
 * that passes two Contextual objects and a ContextValue.
 */
package app.context;

import types.Contextual;

import values.ContextValue;

import state.ContextState;

public interface ContextListener {
    void onAttach(Contextual contextual, ContextState contextState);

    void onDetach(Contextual contextual, ContextState contextState);

    void onEvent(Contextual contextual, Contextual contextual2, ContextValue contextValue);
}
