/*
 * Tests a single boolean where a Predicate<Boolean> would box it.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface BoolPredicate
{
	boolean test(boolean value);
}
