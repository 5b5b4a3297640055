package com.valrenex.tokknox.utils;

import java.util.Collection;
import java.util.HashSet;

/**
 * A set of strings with a class of its own, so that it can be a RoboSpice result and a Gson target.
 */
public class StringSet extends HashSet<String>
{
	public StringSet()
	{
	}

	public StringSet(Collection<String> strings)
	{
		super(strings);
	}
}
