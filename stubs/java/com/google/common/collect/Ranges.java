package com.google.common.collect;

/**
 * Stand-in for Guava 15's Ranges, which later Guava releases dropped: Robolectric needs Guava 33 on
 * the class path, so the one factory ThreadActivity calls hands on to Range.
 */
public final class Ranges {
	private Ranges() {
	}

	public static <C extends Comparable<?>> Range<C> open(C lower, C upper) {
		return Range.open(lower, upper);
	}
}
