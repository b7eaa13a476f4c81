/*
 * Shows a text page (the instructions or about page, or a level's opening or closing story) in a
 * framed panel, typing it out two characters per frame and letting the user scroll. loadText reads
 * a UTF-8 resource, wraps it into lines of 6-pixel glyphs, converts each line to glyph indices and
 * starts a thread. The thread's run loop advances the typing, applies scrolling and repaints every
 * 40 ms. paint draws from the fields linePos, charPos and scrollY that run updates, while
 * keyPressed changes scrolling, finished and running from the event thread. When running turns
 * false, run hands control back to the menu, to the game or to the final image.
 */
package com.talbevan.ds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Экран с текстом

final class TextScreen implements Runnable {
	
	/**
	 * True for the text shown before a level; for level -1 it selects the instructions file
	 * instead of the about file.
	 */
	boolean begin;

	// Text
	int linePos; // Текущая строка
	int charPos; // Текущий символ - сколько символов уже напечатано в строке
	/**
	 * Pixels added to scrollY on every tick while scrolling continues; stopScroll resets it to 0.
	 */
	int scrollStep;
	/**
	 * One-shot offset used on the next tick instead of scrollStep, so a short key press still
	 * moves one 8-pixel line.
	 */
	int pendingScroll;
	private int scrollY;
	
	// Layout
	boolean finished; // Текст уже полностью на экране
	boolean running;
	Thread thread;
	/**
	 * Vertical inset of the panel: 30 on screens at least 140 high, plus half of the height left
	 * over that is not a multiple of the 8-pixel line.
	 */
	int topMargin;
	
	/**
	 * Becomes 9 after the closing text of level 8, when paint shows only the end image.
	 */
	int level; // Номер отображаемого уровня или -1 - about, instr
	
	/**
	 * One row of glyph indices per wrapped line, filled by toGlyphIndices.
	 */
	int[][] lineGlyphs;
	
	Image endImage, upDownImage;
	
	TextScreen() {
		scrollY = 0;
	}

	final void loadText(int level, boolean begin) {
		
		running = true;
		finished = false;
		charPos = 0;
		linePos = 0;
		this.level = level;
		this.begin = begin;
		String fileName;
		// Fixed pages skip the typing, because finished makes the first tick move linePos past the
		// last line.
		if (level==-1) { fileName = begin ? "/text/instr.txt" : "/text/about.txt"; finished = true; }
		else { GameMidlet.gameScreen.soundPlayer.play(begin ? 1 : 2); fileName = "/text/"+level+(begin ? "b" : "e")+".txt"; }
		scrollStep = 0; pendingScroll = 0;
		
		try { 
			upDownImage = Image.createImage("/img/UpDown.png");
			
			// Почитаем из файла
			char str[] = null;
			String tempStr = null;
			try {
				
				InputStream is = getClass().getResourceAsStream(fileName);     
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				if (is == null) throw new Exception("File Does Not Exist");
      	
				int content = 0;
				while ((content = is.read()) != -1) baos.write(content);
      	
				byte[] raw = baos.toByteArray();
				is.close();
      	
				String s = new String(raw, "UTF-8");
				raw = null;
				str = s.toCharArray();
				s = null;
				tempStr = "";
			} catch (Exception e) {
				System.out.println(e);
			}
			
			// Распределим на строки
			
			int lastSpace = 0;
			
			Vector lines = new Vector();
			// Wraps at 6 pixels per character within the view width minus 24: on overflow the text
			// before the last space becomes a line and the rest carries on, with the space skipped
			// unless it is the final character. Example: width 128 gives 104, so the 18th
			// character (108 px) forces a break.
			for (int i = 0; i < str.length; i++) {
				if (str[i] == ' ') lastSpace = tempStr.length();
				// A newline always ends a line, even an empty one; carriage returns are dropped.
				if (str[i] == '\n') { lines.addElement(tempStr); tempStr = ""; continue; }
				if (str[i] != '\r') tempStr += str[i];
				if (6*tempStr.length() > GameMidlet.view.getWidth()-6*4) {
					lines.addElement(tempStr.substring(0, lastSpace));
					if (i < str.length-1) lastSpace++;
					tempStr = tempStr.substring(lastSpace);
				}
			}
			if (tempStr.length()>0) lines.addElement(tempStr);
			
			lineGlyphs = null;
			lineGlyphs = new int[lines.size()][];
			for (int i = 0; i < lines.size(); i++){
				String line = (String) lines.elementAt(i);
				lineGlyphs[i] = new int[line.length()];
				toGlyphIndices(line, lineGlyphs[i]);
			}
			
			scrollY = 0;
			
			GameMidlet.view.state = 3;
			GameMidlet.view.repaint();

			// Example: height 160 gives topMargin 30, lineGap 160-24-60=76, remainder 76 mod 8 =
			// 4, so topMargin becomes 32.
			topMargin = GameMidlet.view.getHeight()>=140 ? 30 : 0;
			// Остаток высоты, не кратный высоте строки, делим поровну сверху и снизу
			int lineGap = (GameMidlet.view.getHeight()-24-topMargin*2);
			topMargin += (lineGap-(lineGap/8)*8)/2;

			// Started last, so the lines, margins and view state are ready before the first tick.
			thread = new Thread(this);
			thread.start();
		
		} catch(Exception e) { System.out.println("Cannot set text: "+e); }
	}
	
	/**
	 * Maps each character to a font index: Latin letters to 0-25 and Cyrillic А-Я to 100-131, both
	 * ignoring case, digits to 26-35, the listed punctuation to 36-46 in order, and anything else,
	 * space included, to -1. glyphs must hold at least line.length() entries.
	 */
	public static void toGlyphIndices(String line, int[] glyphs){
		for (int i = 0; i < line.length(); i++) {
			int idx = -1;
			char c = line.charAt(i);
			if (c >= 'A' && c <= 'Z') idx = (c-'A');
			else if (c >= 'a' && c <= 'z') idx = (c-'a');
			else if (c >= '\u0410' && c <= '\u042f') idx = (c-'\u0410')+100;
			else if (c >= '\u0430' && c <= '\u044f') idx = (c-'\u0430')+100;
			else if (c >= '0' && c <= '9') idx = c-'0'+26;
			else if (c == '%') idx = c-'%'+26+10;
			else if (c == '*') idx = c-'*'+26+10+1;
			else if (c == '.') idx = c-'.'+26+10+2;
			else if (c == ':') idx = c-':'+26+10+3;
			else if (c == '!') idx = c-'!'+26+10+4;
			else if (c == '\'') idx = c-'\''+26+10+5;
			else if (c == ',') idx = c-','+26+10+6;
			else if (c == '"') idx = c-'"'+26+10+7;
			else if (c == '(') idx = c-'('+26+10+8;
			else if (c == ')') idx = c-')'+26+10+9;
			else if (c == '-') idx = c-'-'+26+10+10;
			glyphs[i] = idx;
		}
	}

	public final void run() {
		while (running) {
			try {

				// Scrolling
				
				if (pendingScroll!=0) { scrollY += pendingScroll; pendingScroll=0; }
				else scrollY += scrollStep;
				if (scrollY<0) scrollY = 0;
				if (scrollY>0) {
					// Bottom bound is the height of linePos+1 lines plus panel padding minus the
					// screen height; going past it steps back one line. Example: height 160,
					// topMargin 32, linePos 20 gives 160+8+24+64-160 = 96.
					if (scrollY>=linePos*8+8+24+topMargin*2-GameMidlet.view.getHeight()) {
						scrollY -= 8;
					}
				}
				
				if (linePos<lineGlyphs.length) {
					// Two characters per 40 ms tick.
					charPos += 2;
					// Once a key sets finished, the rest of the text appears at once because
					// linePos jumps past the last line.
					if ((charPos>=lineGlyphs[linePos].length)||finished) { charPos = 0; linePos = finished ? lineGlyphs.length : linePos+1; }
				}
				
				if (linePos>=lineGlyphs.length) finished = true;
				
				GameMidlet.view.repaint();
				GameMidlet.view.serviceRepaints();
				Thread.sleep(40L);
			} catch(Exception e) { System.out.println("TextScreen exception: "+e); }
		}
		upDownImage = null;
		// Returns to the menu with item 3 selected after the begin page, or item 4 otherwise.
		if (level==-1) { GameMidlet.menuScreen.open(GameMidlet.menuScreen.paused); if (begin) GameMidlet.menuScreen.selectedItem = 3; else GameMidlet.menuScreen.selectedItem = 4; }
		else {
			// When the opening text ends, the view switches to the game and the story sound stops.
			if (begin) { GameMidlet.view.state = 2; GameMidlet.gameScreen.soundPlayer.stop(); GameMidlet.gameScreen.state = 1; }
			else {
				// After the closing text of level 8, level becomes 9 and the thread ends with the
				// end image on screen; keyPressed then leads back to the menu.
				if (level==8&&!begin) {
					try { endImage = Image.createImage("/img/end.png"); }
					catch(Exception e) { System.out.println(e); }
					GameMidlet.view.state = 3;
					GameMidlet.view.repaint();
					level++; return;	
				}
				GameMidlet.gameScreen.soundPlayer.stop();
				if (level<8) GameMidlet.gameScreen.startLevel(level+1);
			}
		}
	}
	
	public final void paint(Graphics g) {
		// The final image only, centred.
		if (level==9&&!begin) {
			int x = (GameMidlet.view.getWidth()-endImage.getWidth())/2;
			int y = (GameMidlet.view.getHeight()-endImage.getHeight())/2;
			g.drawImage(endImage, x, y, Graphics.TOP|Graphics.LEFT); return;
		}
		// Фон - заставка
		if (level==-1) { int x = (GameMidlet.view.getWidth()-GameMidlet.menuScreen.logoImage.getWidth())/2; g.drawImage(GameMidlet.menuScreen.logoImage, x, 0, Graphics.TOP|Graphics.LEFT); }
		else { g.setColor(0x000000); g.fillRect(0, 0, GameMidlet.view.getWidth(), GameMidlet.view.getHeight()); } // Чёрный
		
		g.setColor(0xd7d796); // Бежевый
		g.fillRoundRect(10, 10+topMargin, GameMidlet.view.getWidth()-20, 
				GameMidlet.view.getHeight()-20-topMargin*2, 10, 10);
		g.setColor(0x282800); // Чёрно/зелёный
		g.drawRoundRect(10, 10+topMargin, GameMidlet.view.getWidth()-20, 
				GameMidlet.view.getHeight()-20-topMargin*2, 10, 10);
		// Clips the text to the inside of the panel border.
		g.setClip(10+2, 10+2+topMargin, GameMidlet.view.getWidth()-20-4, GameMidlet.view.getHeight()-20-4-topMargin*2);
		
		// Курсор
		if (linePos<lineGlyphs.length) {
			g.setColor(0x787878); // Серый
			// A 6x8 cursor cell at the next character, moved by the scroll offset.
			g.fillRect(10+2+charPos*6, 10+2+linePos*8-scrollY+topMargin, 6, 8);
		}
		
		// Текст - последняя строка выводится не полностью
		int y = 10+2-scrollY+topMargin;
		int yLimit = 4+topMargin; // Выше него не печатаем
		int lowerLimit = GameMidlet.view.getHeight()-10-8-topMargin;
		// Only completed lines between yLimit and lowerLimit are drawn, so lines scrolled out of
		// view are skipped.
		for (int i = 0; i < linePos; i++) {
			if (y>=yLimit && y<lowerLimit) GameMidlet.menuScreen.drawGlyphs(g, 10+2, y, lineGlyphs[i], -1, 10+2, 10+2+topMargin, GameMidlet.view.getWidth()-20-2, GameMidlet.view.getHeight()-20-2-topMargin*2);
			y += 8;
		}
		// Последняя
		if (charPos>0 && y<lowerLimit) GameMidlet.menuScreen.drawGlyphs(g, 10+2, y, lineGlyphs[linePos], charPos, 10+2, 10+2, GameMidlet.view.getWidth()-20-2, GameMidlet.view.getHeight()-20-2-topMargin);
		// Курсоры прокрутки
		if (scrollY>0) { g.setClip(GameMidlet.view.getWidth()/2-4,2+topMargin,7,7); g.drawImage(upDownImage, GameMidlet.view.getWidth()/2-4, 2+topMargin, Graphics.TOP|Graphics.LEFT); }
		// The down arrow appears when the lines are taller than the panel's inner height and
		// scrollY has not reached the bottom.
		if (8*(linePos+1)>=GameMidlet.view.getHeight()-20-4-topMargin*2 && scrollY<8*linePos-GameMidlet.view.getHeight()+20+4+topMargin*2) { g.setClip(GameMidlet.view.getWidth()/2-4,GameMidlet.view.getHeight()-8-topMargin,7,7); g.drawImage(upDownImage, GameMidlet.view.getWidth()/2-4, GameMidlet.view.getHeight()-15-topMargin, Graphics.TOP|Graphics.LEFT); }
		
		// Команды
		if (topMargin>=10) {
			// The key hint is drawn only when there is a margin to hold it.
			g.setClip(GameMidlet.view.getWidth()-53,GameMidlet.view.getHeight()-14,53,14); 
			g.drawImage(GameMidlet.menuScreen.keysImage, GameMidlet.view.getWidth()-53, GameMidlet.view.getHeight()-14, Graphics.TOP|Graphics.LEFT);
		}
	}

	protected final void keyPressed(int keyCode) {
		int gameAction = -1;
		try { gameAction = GameMidlet.view.getGameAction(keyCode); } catch (Exception e) {}
		// Keys 2, 8 and 5 and codes -6 and -7 override the platform's game-action mapping.
		if (keyCode == '2') gameAction = Canvas.UP;
		if (keyCode == '8') gameAction = Canvas.DOWN;
		if (keyCode == '5' || keyCode == -6 || keyCode == -7) gameAction = Canvas.FIRE;
		switch(gameAction) {
			// Sets both values, so a press moves at once and keeps moving until stopScroll.
			case Canvas.UP: scrollStep = -8; pendingScroll = -8; break;
			case Canvas.DOWN: scrollStep = +8;  pendingScroll = +8; break;
			case Canvas.FIRE: 
				if (!begin&&level==9) {
					endImage = null;
					GameMidlet.gameScreen.state = 0;
					GameMidlet.menuScreen.open(0); GameMidlet.gameScreen.soundPlayer.start(); return;
				}
				// The first fire press shows the rest of the text; the second ends the run loop,
				// which then runs the exit steps.
				if (!finished) finished = true;
				else running = false; break;
	    default: break;
		}
	}
	
	/**
	 * Ends held scrolling; a pending one-shot step is still applied on the next tick.
	 */
	protected final void stopScroll() { scrollStep = 0; }
	
}
