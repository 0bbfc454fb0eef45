package c.b.a;

/**
 * Small helpers that MyReceiver calls.
 */
public final class a_2
{
	/**
	 * Tells whether the two are equal; two nulls are equal.
	 */
	public static boolean a(Object lhs, Object rhs)
	{
		return lhs == null ? rhs == null : lhs.equals(rhs);
	}

	/**
	 * Throws the NullPointerException that a null argument stands for.
	 */
	public static void e()
	{
		throw new NullPointerException();
	}
}
