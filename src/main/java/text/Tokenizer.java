package text;

/** Splits a text at any of the delimiter characters; two delimiters in a row give an empty token. */
public class Tokenizer {
	private final String text;
	private final String delimiters;
	private int position = 0;

	public Tokenizer( String text, String delimiters ) {
		this.text = text;
		this.delimiters = delimiters;
	}

	public boolean hasMoreTokens() {
		// "<=" yields an empty token after a trailing delimiter: "a\n" gives "a", then "". An
		// empty text gives one empty token.
		return position <= text.length();
	}

	public String nextToken() {
		int end = position;
		while ( end < text.length() && delimiters.indexOf( text.charAt( end ) ) < 0 ) {
			end++;
		}
		String token = text.substring( position, end );
		position = end + 1;
		return token;
	}
}
