package com.apptimize;

class IdentityConverter extends TypeConverter<FeatureVariant, FeatureVariant> {
	public IdentityConverter() {
		super(FeatureVariant.class, null);
	}

	@Override
	protected FeatureVariant convert(FeatureVariant value) {
		return value;
	}
}
