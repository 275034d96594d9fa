/*
 * Converter from FeatureFlag to FeatureFlag that returns its input unchanged.
 */
package com.apptimize;

class IdentityConverter extends TypeConverter<FeatureFlag, FeatureFlag> {
	public IdentityConverter() {
		super(FeatureFlag.class, null);
	}

	@Override
	protected FeatureFlag convert(FeatureFlag value) {
		return value;
	}
}
