package app.state;

/** A saved tutorial: its stage, counters, tiles and the two picked tiles. */
public class ConfigRecord {
	public int stage;
	public int subStage;
	public int stageTimer;
	public int pairsMatched;
	public int elapsedMs;
	public int matchedCount;
	public int pieceCount;
	public int gameState;
	public int streakStep;
	public int streakTimeMs;
	public int multiplier;

	public byte[] pieceType;
	public int[] matchHistory;
	public byte[] pieceActive;
	/**
	 * saveGame fills only selectedPieces[0]; the second slot holds -1, and selectedTypes stays
	 * zero.
	 */
	public int[] selectedPieces;
	public byte[] selectedTypes;
	public int[] hintPieces;

	public boolean hintActive;
	public boolean messageShown;
	public boolean levelFinished;
}
