package com.apptimize;

import java.util.ArrayList;

// ArrayList that starts out holding the root component
class RootComponentList extends ArrayList<ViewPathStep> {
	final ViewInstrumentation viewInstrumentation;
	final ViewPathStep rootComponent;

	RootComponentList(ViewInstrumentation hook, ViewPathStep rootComponent) {
		this.viewInstrumentation = hook;
		this.rootComponent = rootComponent;
		super.add(rootComponent);
	}
}
