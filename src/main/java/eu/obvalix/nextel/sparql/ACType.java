package eu.obvalix.nextel.sparql;

/**
 * Types of access control.
 */
public enum ACType
{
	/**
	 * <p>Nothing.<p>
	 */
	NONE,
	
	/**
	 * <p>View.</p>
	 */
	CAN_SEE,
	
	/**
	 * <p>Access to graph.</p>
	 */
	CAN_USE;
	
	/**
	 * Determines if an object is of NONE.
	 * @return true if it is
	 */
	public boolean isNONE()
	{
		if(this == ACType.NONE)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Determines if an object is of CAN_SEE.
	 * @return true if it is
	 */
	public boolean isCAN_SEE()
	{
		if(this == ACType.CAN_SEE)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Determines if an object is of CAN_USE.
	 * @return true if it is
	 */
	public boolean isCAN_USE()
	{
		if(this == ACType.CAN_USE)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the URI corresponding to type given the base URI.
	 * @param baseURI Base URI
	 * @return the URI corresponding to type
	 */
	public String toURI(String baseURI) 
	{
		// baseURI is joined as is, so it must end with its own separator, e.g. "base#" gives
		// "base#canSee".
		switch(this)
		{
			case CAN_SEE:
				return baseURI + "canSee";
				
			case CAN_USE:
				return baseURI + "canUse";
		}
		
		// NONE has no URI and gets null, so callers must skip NONE before building a node from
		// this.
		return null;
	}
}
