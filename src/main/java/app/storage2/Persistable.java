package app.storage2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Interface for objects that can read, write, and provide a default state. */
public interface Persistable {
	/** Write the serialized state to the output stream. */
	public void writeTo( DataOutputStream dataStream, String recordStoreName ) throws IOException;
	/** Read the serialized state from the input stream. */
	public void readFrom( DataInputStream dataStream, String recordStoreName ) throws IOException;
	/** Write a default serialized state to the output stream. */
	public void writeDefault( DataOutputStream dataStream, String recordStoreName ) throws IOException;
}
