/*
 * Holds short position, heading, angle and speed fields plus a time.
 */
package unnamed;

public final class PackedRecord 
{
	short x;
	short z;
	short heading;
	short driftAngle;
	long time;
	short speed;

	public PackedRecord(Kart kart) 
	{
	}
}
