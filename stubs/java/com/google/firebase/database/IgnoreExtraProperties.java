/* Stand-in for the Firebase Realtime Database's @IgnoreExtraProperties (not served): unknown properties are not logged. */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
