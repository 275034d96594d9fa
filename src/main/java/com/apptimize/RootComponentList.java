/*
 * List of view path steps that begins with the root component passed to the constructor, stored
 * together with its view instrumentation.
 */
package com.apptimize;

import java.util.ArrayList;

// ArrayList that starts out holding the root component
class RootComponentList extends ArrayList<ViewPathStep> {
	final ViewInstrumentation viewInstrumentation;
	final ViewPathStep rootComponent;

	RootComponentList(ViewInstrumentation viewInstrumentation, ViewPathStep rootComponent) {
		this.viewInstrumentation = viewInstrumentation;
		this.rootComponent = rootComponent;
		super.add(rootComponent);
	}
}
