/*
 * Stand-in for the platform's audit annotation: marks a controller class or RPC method for the
 * audit log; the RPC engine turns it into an AuditConf.
 */
package com.torvaren.itone.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Audit {
    String module() default "";

    String name() default "";

    AuditType type() default AuditType.OTHER;

    /** DEFAULT means unset: a method then takes its class's value. */
    BoolType noLogin() default BoolType.DEFAULT;

    /** Request message, literal or a ${...} template. */
    String request() default "";

    /** Response message, literal or a ${...} template. */
    String response() default "";
}
