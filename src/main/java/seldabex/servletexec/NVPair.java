package seldabex.servletexec;

/**
 * Plain mutable pair with public fields.
 */
public final class NVPair
{
public String name, value;

/*****************************************************************************/
// Constructor
public NVPair(String n, String v)
{
	name = n;
	value = v;
}

/*****************************************************************************/
// Return the name-value pair in the form: name + '=' + value
public String toString()
{
	// A null field prints as "null".
	return name + '=' + value;
}

}
