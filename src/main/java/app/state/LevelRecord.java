/*
 * Plain holder with no behaviour: GameplayScreen copies a level's counters, tile arrays and flags
 * into it when saving and back out when restoring.
 */
package app.state;

/** A saved game of one level: its counters, its tiles and the two picked tiles. */
public class LevelRecord {
	public int levelIndex;
	public int pairsMatched;
	public int score;
	public int elapsedMs;
	public int timeLimit;
	public int matchedCount;
	public int pieceCount;
	public int gameState;
	public int streakStep;
	public int streakTimeMs;
	public int multiplier;
	public int resultStep;
	public int levelScore;
	public int undosUsed;
	public int bestStreak;
	public int starsEarned;
	/**
	 * The results screen's counted-up values, so a game saved mid-results resumes the count where
	 * it stood.
	 */
	public int displayedPairs;
	public int displayedUndos;
	public int displayedTime;
	public int displayedTotal;
	public int displayedStars;
	public int shuffleCount;

	public byte[] pieceType;
	public int[] matchHistory;
	public byte[] pieceActive;
	/**
	 * Only index 0 is read back; GameplayScreen writes NONE into index 1.
	 */
	public int[] selectedPieces;
	public byte[] selectedTypes;
	public int[] hintPieces;

	public boolean noFreePair;
	public boolean noMovesLeft;
	public boolean hintActive;
	public boolean messageShown;
	public boolean levelFinished;
	public boolean newBestScore;
	public boolean newBestStars;
}
