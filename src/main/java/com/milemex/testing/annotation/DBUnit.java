/*
 * Declares a runtime-visible annotation naming a dataset plus setup and teardown operations.
 */
package com.milemex.testing.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface DBUnit {

    String dataset() default "";

    String setup() default "CLEAN_INSERT";

    String teardown() default "NONE";
}
