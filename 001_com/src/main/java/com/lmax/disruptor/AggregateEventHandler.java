/*
 * Combines several EventHandlers into one, calling each in array order for every event. It
 * forwards start and shutdown notices only to handlers that implement LifecycleAware.
 */
package com.lmax.disruptor;

public final class AggregateEventHandler<T>
    implements EventHandler<T>, LifecycleAware
{
    private final EventHandler<T>[] eventHandlers;

    @SafeVarargs
    public AggregateEventHandler(final EventHandler<T>... eventHandlers)
    {
        // The varargs array is kept as passed, so call order follows argument order.
        this.eventHandlers = eventHandlers;
    }

    @Override
    public void onEvent(final T event, final long sequence, final boolean endOfBatch) throws Exception
    {
        // If one handler throws, the later ones skip this event and the exception goes to the
        // caller. With no handlers, nothing happens.
        for (EventHandler<T> eventHandler : eventHandlers)
        {
            eventHandler.onEvent(event, sequence, endOfBatch);
        }
    }

    @Override
    public void onStart()
    {
        for (EventHandler<T> eventHandler : eventHandlers)
        {
            if (eventHandler instanceof LifecycleAware)
            {
                ((LifecycleAware) eventHandler).onStart();
            }
        }
    }

    @Override
    public void onShutdown()
    {
        for (EventHandler<T> eventHandler : eventHandlers)
        {
            if (eventHandler instanceof LifecycleAware)
            {
                ((LifecycleAware) eventHandler).onShutdown();
            }
        }
    }
}
