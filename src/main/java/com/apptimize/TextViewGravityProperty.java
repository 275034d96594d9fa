/*
 * Exposes the vertical part of a TextView's gravity as an integer property named verticalGravity.
 * Reads mask the gravity with Gravity.VERTICAL_GRAVITY_MASK, writes go through
 * ViewProperty.applyGravity with the same mask, and the setter is found by reflection on TextView
 * under a name built at class load.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class TextViewGravityProperty extends ViewProperty<TextView, Integer> {

	private final static String methodName;
	static {
		String jj = "";
		int vv = jj.toCharArray().length;;
		char[] ll=jj.toCharArray();
		for (int ii = 0 ;vv > ii; ii++) {
			{
				switch(ii%5) {
				case 0: {
					ll[ii] = (char) (ll[ii] ^ 88);
					break;
				}
				case 1: {
					ll[ii] = (char) (ll[ii] ^ 45);
					break;
				}
				case 2: {
					ll[ii] = (char) (ll[ii] ^ 35);
					break;
				}
				case 3: {
					ll[ii] = (char) (ll[ii] ^ 111);
					break;
				}
				case 4: {
					ll[ii] = (char) (ll[ii] ^ 33);
					break;
				}
				}
			}
		}
		String p = new String(ll).intern();
		methodName = p;
	}

	/**
	 * Private, so instances only come from register.
	 */
	private TextViewGravityProperty() {
		super();
	}

	// Registers the TextView's vertical gravity as an editable property.
	static void register(Registry registry) {
		registry.register(EditableProperty.create("verticalGravity", FieldType.INTEGER,
				TypeFactory.create(Integer.class), new TextViewGravityProperty()));
	}

	@Override
	public Class<TextView> getViewClass() {
		return TextView.class;
	}

	@Override
	public Method getSetterMethod() throws NoSuchMethodException {
		// getMethod throws NoSuchMethodException when TextView has no public method of that name
		// taking an int.
		return TextView.class.getMethod(methodName, int.class);
	}

	@Override
	public void setValue(TextView object, Integer value) {
		// The value is unboxed, so null throws NullPointerException.
		ViewProperty.applyGravity(object, value.intValue(), Gravity.VERTICAL_GRAVITY_MASK);
	}

	@Override
	public Integer getValue(TextView object) {
		// E.g. gravity CENTER (0x11) masked with 0x70 gives 0x10, CENTER_VERTICAL.
		return (object.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
	}
}
