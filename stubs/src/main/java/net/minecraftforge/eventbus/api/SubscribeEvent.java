// Stand-in for Forge's @SubscribeEvent (marks an event listener method); not the real annotation.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    // When false the listener is skipped once an earlier listener has canceled the event.
    boolean receiveCanceled() default false;
}
