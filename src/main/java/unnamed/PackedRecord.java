package unnamed;

public final class PackedRecord 
{
	short left;
	short top;
	short right;
	short bottom;
	long time;
	short kind;

	/**
	 * kart is ignored, so every field keeps its default zero value.
	 */
	public PackedRecord(Kart kart) 
	{
	}
}
