/*
 * Runtime-visible class annotation naming the pool a command belongs to; it is inherited, so a
 * subclass reports its parent's pool unless annotated itself.
 */
package ru.pelraro.mailbox.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExecutionPool {
    enum Pool {
        NETWORK,
        DATABASE,
        SYNC
    }

    Pool pool();
}
