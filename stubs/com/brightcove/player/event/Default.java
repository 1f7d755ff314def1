// Stand-in for the Brightcove player SDK (not served by any registry): marks a listener's
// processEvent as a default action, run after the other listeners unless one prevents it.
package com.brightcove.player.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Default {
}
