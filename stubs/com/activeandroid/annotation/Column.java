/*
 * Stand-in for ActiveAndroid's com.activeandroid.annotation.Column (library not served).
 * Marks a Model field as a table column; unique and onUniqueConflict become the column's
 * "UNIQUE ON CONFLICT <action>" constraint.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * SQLite conflict resolutions for the unique constraint. ABORT is SQLite's own default.
     */
    enum ConflictAction {
        ABORT, REPLACE
    }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;
}
