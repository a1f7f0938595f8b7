/*
 * One flag's score, stars and lock state; starts locked, stars -1.
 */
package app.state;

public class FlagEntry {
	public int id;
	public int score;
	public int stars;
	public boolean locked;

	public FlagEntry() {
		id = 0;
		score = 0;
		stars = -1;
		locked = true;
	}
}
