/*
 * Party record over REPRESENTANTES using only the shared contact columns.
 */
package app.accounting;

public class RepresentativeRecord extends PartyRecord {

	public RepresentativeRecord() {
		super("REPRESENTANTES");
	}

}
