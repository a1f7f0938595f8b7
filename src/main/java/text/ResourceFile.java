package text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/** A game's text file: UTF-8, one "id=TEXT" a line; "\n" in TEXT is a line break. */
public class ResourceFile {
	private final Hashtable texts = new Hashtable();

	/** Reads the file at path; a file that can't be read leaves every id empty. */
	public ResourceFile( MIDlet midlet, String path ) {
		try {
			// A missing resource gives a null stream, and the NullPointerException from read is
			// caught below.
			read( midlet.getClass().getResourceAsStream( path ) );
		} catch ( IOException e ) {
			e.printStackTrace();
		} catch ( NullPointerException e ) {
			System.out.println( "missing " + path );
		}
	}

	private void read( InputStream in ) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ( ( read = in.read( buffer ) ) > 0 ) {
			bytes.write( buffer, 0, read );
		}
		in.close();
		Tokenizer lines = new Tokenizer( new String( bytes.toByteArray(), "UTF-8" ), "\n" );
		while ( lines.hasMoreTokens() ) {
			String line = lines.nextToken();
			int split = line.indexOf( '=' );
			// Skips lines with no '=' and lines whose id would be empty.
			if ( split <= 0 ) {
				continue;
			}
			String id = line.substring( 0, split ).trim();
			StringBuffer text = new StringBuffer();
			for ( int i = split + 1; i < line.length(); i++ ) {
				char c = line.charAt( i );
				// A backslash followed by n becomes a line break; "3=A\nB" gives "A", a break,
				// then "B". Dropping '\r' lets CRLF files read like LF ones.
				if ( c == '\\' && i + 1 < line.length() && line.charAt( i + 1 ) == 'n' ) {
					text.append( '\n' );
					i++;
				} else if ( c != '\r' ) {
					text.append( c );
				}
			}
			// A later line with the same id replaces the earlier one.
			texts.put( id, text.toString() );
		}
	}

	/** The text of an id, or an empty string when the file lacks it. */
	public String getString( int id ) {
		// Ids are looked up by their decimal form, so a line keyed "07" is never found for 7.
		String text = (String) texts.get( String.valueOf( id ) );
		return text == null ? "" : text;
	}
}
