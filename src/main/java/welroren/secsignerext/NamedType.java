/*
 * Pairs a class with a name, both set only by the constructor and never changed afterwards.
 */
package welroren.secsignerext;

public class NamedType
{
	private Class type;
	private String name;
	
	public NamedType(Class type, String name)
	{
		this.type = type;
		this.name = name;
	}
	
	public Class getType()
	{
		return type;
	}
	
	public String getName()
	{
		return name;
	}
}
