/*
 * One callback with no arguments; listeners read the new params themselves.
 */
package com.cyreno.advertising;

// Told when the ad params have been loaded or changed.

public interface ParamListener {

	void paramsChanged();
}
