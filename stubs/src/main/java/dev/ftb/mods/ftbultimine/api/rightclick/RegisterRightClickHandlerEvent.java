// Stand-in for FTB Ultimine's RegisterRightClickHandlerEvent: where other mods add their right-click handlers.
package dev.ftb.mods.ftbultimine.api.rightclick;

import dev.architectury.event.Event;

@FunctionalInterface
public interface RegisterRightClickHandlerEvent {
    Event<RegisterRightClickHandlerEvent> REGISTER = new Event<>(listeners -> dispatcher -> listeners.forEach(l -> l.register(dispatcher)));

    void register(Dispatcher dispatcher);

    interface Dispatcher {
        void registerHandler(RightClickHandler handler);
    }
}
