/*
 * Keeps units in add order, copying the array one slot larger on each add.
 */
package ist.image.model;

/**
 * Holds units.
 */
public class UnitContainer {

	public Unit[] units = new Unit[0];

	public void add(Unit unit) {
		Unit[] old = units;
		System.arraycopy(old, 0, units = new Unit[old.length + 1], 0, old.length);
		units[old.length] = unit;
	}
}
