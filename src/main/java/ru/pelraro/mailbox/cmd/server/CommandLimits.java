/*
 * Runtime-visible, inherited annotation for types that declares a name plus minVersion and
 * maxVersion bounds; none of the elements has a default, so each use must give all three.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
@interface CommandLimits {
    String name();

    int minVersion();

    int maxVersion();
}
