/*
 * Callback contract with separate up and down trigger notifications.
 */
package com.yy.yyalbum.main;

public interface TriggerCallback {
	public abstract void upTrigger();
	public abstract void downTrigger();
}
