// Stand-in: replaces Firebase Realtime Database's @IgnoreExtraProperties (com.google.firebase:firebase-database).
// DataSnapshot.getValue in this stand-in always ignores JSON keys that have no matching field.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances may be filled from records carrying more keys than it has fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
