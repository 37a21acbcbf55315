package eu.obvalix.nextel.sparql;

/**
 * Type of already processed element.
 */
public enum ACElement
{
	/**
	 * <p>View.<p>
	 */
	VIEW,
	
	/**
	 * <p>Triple.</p>
	 */
	TRIPLE,
	
	/**
	 * <p>Graph, named or not.</p>
	 */
	GRAPH;
	
	/**
	 * <p>Text representations.</p>
	 */
	private static String[] TEXT_REPRESENTATIONS =
	{
		"v",
		"t",
		"g"
	};
	
	/**
	 * <p>Determines if an object is of VIEW type.</p>
	 * @return true if it is
	 */
	public boolean isVIEW()
	{
		if(this == ACElement.VIEW)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * <p>Determines if an object is of TRIPLE type.</p>
	 * @return true if it is
	 */
	public boolean isTRIPLE()
	{
		if(this == ACElement.TRIPLE)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * <p>Determines if an object is of GRAPH type.</p>
	 * @return true if it is
	 */
	public boolean isGRAPH()
	{
		if(this == ACElement.GRAPH)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * <p>Returns an object that represents this enumerate.</p>
	 * @return the object that represents this enumerate
	 */
	public String toString()
	{
		// The text is looked up by ordinal, so TEXT_REPRESENTATIONS must keep the same order and
		// length as the constants; a new constant without a matching entry throws
		// ArrayIndexOutOfBoundsException here.
		return TEXT_REPRESENTATIONS[this.ordinal()];
	}
}
