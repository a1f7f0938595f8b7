package app.state;

public class FlagEntry {
	public int id;
	public int value;
	public int state;
	public boolean flag;

	public FlagEntry() {
		id = 0;
		value = 0;
		state = -1;
		flag = true;
	}
}
