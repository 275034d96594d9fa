package com.apptimize;

import java.util.ArrayList;

// ArrayList that starts out holding the root component
class RootComponentList extends ArrayList<ActionParser> {
	final ClassLoaderHook classLoaderHook;
	final ActionParser rootComponent;

	RootComponentList(ClassLoaderHook hook, ActionParser rootComponent) {
		this.classLoaderHook = hook;
		this.rootComponent = rootComponent;
		super.add(rootComponent);
	}
}
