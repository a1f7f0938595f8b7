/*
 * Loads one puzzle layout from a bundled text resource into three parallel byte arrays. load picks
 * the file from difficulty and level, skips earlier levels five non-blank lines each through
 * readLine, then reads a piece count and three comma-separated lines for layer, grid x and grid y,
 * so entry i of each array describes piece i.
 */
package app.game2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.BundleManager;

public class LevelLoader
{

static final byte EASY = 0;
static final byte MEDIUM = 1;
static final byte HARD = 2;

public int pieceCount = 0; 
public byte[] layers = new byte[pieceCount]; 
public byte[] gridX = new byte[pieceCount];
public byte[] gridY = new byte[pieceCount];

/**
 * Callers loop while this returns null, which skips blank lines and leading spaces one character
 * per call.
 */
private String readLine (InputStreamReader is) throws IOException
{
int read;

read = is.read();  // Read char, check end
if (read == -1) throw new EOFException(); // no line left: the level asked for is not in the file
if (read == 10  ||  read == 13  ||  read == 32) return null; // 13 = carriage return, 10 = line feed, 32 = space

StringBuffer sb = new StringBuffer(""); 
while (read != -1  &&  read != 10) 
  { 
  if (read != 13) sb.append((char)read); // Skip carriage returns
  read = is.read(); 
  }

return sb.toString();
}



public void load(int mode, int level)
throws IOException
{
String filename = "";
switch(mode)
  {
  case EASY:
	  
	  // Levels 0 to 23 live in the first file of each difficulty, 24 and up in the second.
	  if (level<24)
		  filename = "/levelsEasy1.txt";
	  else
		  filename = "/levelsEasy2.txt";
		  
	  break;
  case MEDIUM:
	  
	  if (level<24)
		  filename = "/levelsMedium1.txt";
	  else
		  filename = "/levelsMedium2.txt";
	  
	  break;
  case HARD:
	  
	  if (level<24)
		  filename = "/levelsHard1.txt";
	  else
		  filename = "/levelsHard2.txt";
	  
	  break;
  }

InputStreamReader is = new InputStreamReader(getClass().getResourceAsStream(BundleManager.rewriteResource2(filename)));
String Str = ""; 
String[] Lines = new String[3];
for (int i=0; i<3; i++)

  Lines[i] = "";

int off=0;
// The second file counts from 24, so level 30 skips 6 blocks, or 30 lines.
if (level>=24)
	off = 24;

// Skip the five lines of every level before the requested one; a blank line is read past
try {
for (int i=0; i<level-off; i++)
  {
	for (int j=0; j<5; j++) {
		  while ( ( Str = readLine(is) ) == null )
		      ;
	}
  }

// Consumes the first line of the block; Str is overwritten by the size line.
while ( ( Str = readLine(is) ) == null )
  ;
  
while ( ( Str = readLine(is) ) == null ) // Size
  ;
  
while ( ( Lines[0] = readLine(is) ) == null ) 
  ;
  
while ( ( Lines[1] = readLine(is) ) == null )
  ;
while ( ( Lines[2] = readLine(is) ) == null )
  ;
} finally {
// Parsing below uses only the strings already read.
is.close();
}

pieceCount = Integer.parseInt(Str.trim());
layers = new byte[pieceCount];
gridX = new byte[pieceCount];
gridY = new byte[pieceCount];
int idx=0;
String current="";
// Spaces are skipped, a comma ends a value and the last character ends the final one, so "1, 2,3"
// stores 1, 2, 3; more values than pieceCount throws, and each value is cast to byte.
for (int i=0; i<Lines[0].length(); i++)
    {
    // Stops at the last index even on a space, so that character still ends the value.
    while ( Lines[0].charAt(i) == ' ' && i<Lines[0].length()-1 )
      i++;
      
    if ( Lines[0].charAt(i) == ',' )
      {
      Str = current.trim();
      layers[idx] = (byte) Integer.parseInt(Str);
      idx++;
      current = "";
      }
    else
      {
      current += Lines[0].charAt(i);
      if ( i == Lines[0].length()-1 )
        {
        current = current.trim();
        layers[idx] = (byte) Integer.parseInt(current);
        }
      }
    }
idx=0;
current="";
for (int i=0; i<Lines[1].length(); i++)
    {
    while ( Lines[1].charAt(i) == ' ' && i<Lines[1].length()-1 )
      i++;
    if ( Lines[1].charAt(i) == ',' )
      {
      Str = current.trim();
      gridX[idx] = (byte) Integer.parseInt(Str);
      idx++;
      current="";
      }
    else
      {
      current += Lines[1].charAt(i);
      if ( i == Lines[1].length()-1 )
        {
        current = current.trim();
        gridX[idx] = (byte) Integer.parseInt(current);
        }
      }
    }
idx=0;
current="";
for (int i=0; i<Lines[2].length(); i++)
{
    while ( Lines[2].charAt(i) == ' ' && i<Lines[2].length()-1 )
      i ++;
    if ( Lines[2].charAt(i) == ',' )
      {
      Str = current.trim();
      gridY[idx] = (byte) Integer.parseInt(Str);
      idx++;
      current="";
      }
    else
     {
        current += Lines[2].charAt(i);
	if ( i == Lines[2].length()-1 )
	 {
	 current = current.trim();
	 gridY[idx] = (byte) Integer.parseInt(current);
	 }
     }
 }

}
}
