/*
 * Splits text into lines no wider than a given pixel width, measuring with either a bitmap font or
 * a system font, and draws those lines inside a clipped region. setText fills the line list that
 * draw, getTotalHeight and the line getters read, so it has to run first. If neither font is set,
 * widths and the line height stay 0.
 */
package text;

import gfx.BitmapFont;
import util.Rect;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextWrapper
{
	private Vector lines = null;
	private Font font = null;
	private BitmapFont fontRenderer = null;
	private int color = 0x00ff00;
	private int scrollOffset = 0;
	
	public TextWrapper(Font font){
		this.font = font;
	}
	public TextWrapper(BitmapFont fontRenderer){
		this.fontRenderer = fontRenderer;
	}
	
	/**
	 * Greedy wrap on spaces: each word is added to the current line, and the line is flushed only
	 * when the next word would make it too wide. A single word wider than wrapWidth still gets its
	 * own line, and the final line is always added.
	 */
	private void wrapLine(Vector output,String  input,int wrapWidth){
		String s = "";
		String last = "";
		int width = 0;
		Tokenizer t = new Tokenizer(input, " ");
		while(t.hasMoreTokens()){
			String token = t.nextToken();
			s = s + ((s=="")?"":" ") + token;
			if(this.fontRenderer!=null){
				width = this.fontRenderer.charsWidth(s.toCharArray());
			}else if(this.font!=null){
				width = this.font.stringWidth(s);
			}
			if(width<=wrapWidth){
				last = new String(s);
			}else{
				if(last.length()>0){
					output.addElement(new String(last));
				}
				s = token;
				last = token;
			}
		
		}//while
		output.addElement(new String(last));
	}
	
	/**
	 * Each newline-separated paragraph is wrapped on its own, and any previous lines are replaced.
	 */
	public void setText(String text,int wrapWidth){
		Vector paragraphs = new Vector();
		Tokenizer t = new Tokenizer(text, "\n");
		while(t.hasMoreTokens()){
			paragraphs.addElement(t.nextToken());
		}
		this.lines = new Vector();
		int size = paragraphs.size();
		for(int i=0;i<size;i++){
			this.wrapLine(this.lines, (String)paragraphs.elementAt(i), wrapWidth);
		}
	}
	
	public void draw(Graphics g,Rect region,int anchor){
		int lineHeight = 0;
		Rect oldClip = new Rect(g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight());
		g.clipRect(region.x,region.y,region.width,region.height);
		if(this.fontRenderer!=null){
			lineHeight = this.fontRenderer.getHeight();
		}else if(this.font!=null){
			lineHeight = this.font.getHeight ();
		}
		int size = this.lines.size();
		int x = region.x;
		int y = region.y;
		// BOTTOM puts the last line's anchor at the region's bottom, and VCENTER puts the first
		// line at the centre; with 4 lines of 10 px and a bottom of 100, the first line goes at
		// 70.
		if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM){
			y = region.bottom () - (size-1)*lineHeight ;
		}
		else if((anchor & Graphics.VCENTER) == Graphics.VCENTER){
			y = region.centerY();
			if(this.fontRenderer==null){
				// a system font takes no VCENTER: its line's top goes half a line up
				y -= lineHeight >> 1;
				anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			}
		}
		if((anchor & Graphics.RIGHT) == Graphics.RIGHT){
			x = region.right ();
		}
		else if((anchor & Graphics.HCENTER) == Graphics.HCENTER){
			x = region.centerX ();
		}
		// scrollOffset is subtracted from every line, so a positive offset moves the text up
		// inside the clip.
		for(int i=0;i<size;i++){
			if(this.fontRenderer!=null){
				this.fontRenderer.drawChars(g, ((String)this.lines.elementAt(i)).toCharArray(), x, y+(i*lineHeight) - this.scrollOffset , anchor);
			}else if(this.font!=null){
				g.setColor(this.color);
				g.drawString((String)this.lines.elementAt(i), x, y+(i*lineHeight) - this.scrollOffset, anchor);
			}
		}
		// Puts back the clip saved before clipRect narrowed it.
		g.setClip(oldClip.x,oldClip.y,oldClip.width,oldClip.height);
	}
	
	public void setColor(int color){
		this.color = color;
	}
	
	public int getTotalHeight(){
		int lineHeight = 0;
		if(this.fontRenderer!=null){
			lineHeight = this.fontRenderer.getHeight();
		}else if(this.font!=null){
			lineHeight = this.font.getHeight ();
		}
		// Line count times line height; 0 when no font is set.
		return this.lines.size()* lineHeight;
	}
	
	public String getFirstLine(){
		return this.lines.firstElement().toString();
	}
	
	public String getLine(int index){
		return this.lines.elementAt(index).toString();
	}
	
	public void setScrollOffset(int offset){
		this.scrollOffset = offset;
	}
	
	public int getScrollOffset(){
		return this.scrollOffset;
	}
}
