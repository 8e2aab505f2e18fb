package com.beltetro.testvirus;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
}
