package com.galnoto.android.weatherthreatlite;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders closings by the value of one of their getters, named as in
 * ViewClosings.orderByMethods ("getCity", "getState", ...), ignoring case.
 */
public class ClosingItemComparator implements Comparator<ClosingItem> {

	private Method getter;

	/**
	 * An unknown name fails here, when the comparator is built, with IllegalArgumentException
	 * rather than partway through a sort.
	 */
	public ClosingItemComparator(String getterName) {
		try {
			getter = ClosingItem.class.getMethod(getterName);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(getterName, e);
		}
	}

	/**
	 * String.CASE_INSENSITIVE_ORDER throws NullPointerException on null. Every item sorted must
	 * have the chosen field set.
	 */
	public int compare(ClosingItem lhs, ClosingItem rhs) {
		try {
			return String.CASE_INSENSITIVE_ORDER.compare(
					(String) getter.invoke(lhs), (String) getter.invoke(rhs));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
