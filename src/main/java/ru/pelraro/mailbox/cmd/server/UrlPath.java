/*
 * A runtime annotation, inherited by subclasses, that lists the URL path segments of a server
 * command; for example, {"cgi-bin", "sentmsg"}.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface UrlPath {
    String[] value() default {};

    /**
     * Same as value; callers write either name.
     */
    String[] path() default {};

    String[] segments() default {};
}
