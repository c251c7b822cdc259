/*
 * Equality check that first hands an Activity to ResourceLoader.attach, any other argument to
 * ResourceLoader.onEvent, then uses Object equality.
 */
package com.jalrorel.demo;

import android.app.Activity;

public class AndroidDemoStarter {
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Activity) {
			ResourceLoader.attach(obj);
		} else {
			ResourceLoader.onEvent(obj);
			Thread.yield();
		}
		return super.equals(obj);
	}
}
