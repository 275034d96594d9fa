package com.apptimize;

import java.util.ArrayList;

// ArrayList that starts out holding the root component
class RootComponentList extends ArrayList<ViewPathStep> {
	final ViewInstrumentation classLoaderHook;
	final ViewPathStep rootComponent;

	RootComponentList(ViewInstrumentation hook, ViewPathStep rootComponent) {
		this.classLoaderHook = hook;
		this.rootComponent = rootComponent;
		super.add(rootComponent);
	}
}
