// Stand-in for Jade's @WailaPlugin (marks a mod's Jade plugin class); not the real annotation.
package snownee.jade.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WailaPlugin {
    /** Mod id the plugin belongs to. */
    String value() default "";
}
