/*
 * Runtime-retained class annotation naming the command a handler answers, e.g.
 * "android.pressHardwareKey", so it can be read by reflection.
 */
package com.fenrato.testingextension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HandlesCommand {
	/**
	 * The name of the command.
	 */
	String value();
}
