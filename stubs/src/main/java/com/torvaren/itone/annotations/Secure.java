/*
 * Stand-in for the platform's annotation asking the RPC layer to check the CSRF token of a call.
 */
package com.torvaren.itone.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Secure {
    boolean checkCSRFToken() default false;
}
