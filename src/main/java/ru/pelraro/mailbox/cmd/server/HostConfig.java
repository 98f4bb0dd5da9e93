/*
 * Marks a command class whose requests go to a host of its own. Runtime retention lets reflection
 * read the annotation, and @Inherited passes it on to subclasses of an annotated command.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Host of a command that does not use its API's endpoint: key is the host-preference prefix, the
 * defaults are string resources for the scheme and the host.
 */
@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface HostConfig {
    String key();

    int defaultHost();

    int defaultScheme();
}
