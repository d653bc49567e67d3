/*
 * Stand-in for the click-binding annotation of an injection library that no registry serves.
 * Marks a method taking one View as the click handler of the view with the given id (see Inject).
 */
package com.dbjtech.inject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InjectClick {
    int id();
}
