/*
 * Holds the state of one screen transition effect. setMode picks a type and builds a grid of
 * 32-pixel cells, per-row random counts, a frame countdown or plain geometry through configure.
 * update runs once per frame, advances that state and returns true once the effect has ended. On
 * ending it frees the arrays, and types 12 to 15 switch to 10 or 11, which keep returning true.
 */
package app.render;

import java.util.Random;

import app.engine.Painter;

public final class Effect {
	public static Painter screen = null;
	public static ResourceLoader loader = null;
	public int type = 0;
	public int state = 0;
	public int columnWidth = 0;
	public int maxSize = 0;
	public int rate = 0;
	public int phase = 0;
	public int width = 0;
	public int height = 0;
	public int left = 0;
	public int delay = 0;
	public int top = 0;
	public int fillColor = 0;
	public int flags = 0;
	public int lineColor = 0;
	public int bottom = 0;
	public static Random random = new Random();
	public int[] counts = null;
	public int[][] cellStates = null;
	public int[] cellOffsets = null;
	public int cellsPerRow = 0;
	public int cellsPerCol = 0;
	public int stepSize = 0;
	public int speed = 8;
	/**
	 * Resets shared fields to defaults, then sets up the chosen type; types not in the switch fall
	 * through to the cell grid.
	 */
	public final void setMode(int type) {
		this.type = type;
		state = 1;
		left = 0;
		top = 0;
		columnWidth = 22;
		delay = 2;
		rate = 2;
		phase = 0;
		switch(type) {
			case 12:
				// Countdown from 4: update reaches -1 on its fifth call and ends as type 10; type
				// 13 counts 0 up past 4, also in five calls.
				state = 4;
				break;
			case 13:
				state = 0;
				break;
			case 5:
				startAnimation(Painter.viewWidth,Painter.viewHeight,3);
				return;
			case 6:
				startAnimation(Painter.viewWidth,Painter.viewHeight,1);
				return;
			case 7:
				configure(Painter.viewWidth,(Painter.viewHeight>>1)+3,7,24,0,0,1,0xffffff,Painter.viewHeight);
				return;
			case 8:
				configure(Painter.viewWidth,Painter.viewHeight,6,24,0,(Painter.viewHeight>>1)+3,1,0xffffff,Painter.viewHeight);
				return;
			case 14:
				state = 0;
				counts = new int[Painter.viewHeight];
				// Masking the sign bit keeps the value non-negative before the modulo, giving 0 to
				// 19 per row.
				for(int i=0;i<Painter.viewHeight;i++) counts[i] = (random.nextInt()&0x7FFFFFFF)%20;
				speed = 24;
				return;
			case 15:
				state = 0;
				counts = new int[Painter.viewHeight];
				for(int i=0;i<Painter.viewHeight;i++) counts[i] = (random.nextInt()&0x7FFFFFFF)%20;
				speed = 24;
				return;
		}
		// split the screen into 32 pixel cells
		cellsPerRow = Painter.viewWidth/32;
		if(Painter.viewWidth%32>0) cellsPerRow ++;
		cellsPerCol = Painter.viewHeight/32;
		if(Painter.viewHeight%32>0) cellsPerCol ++;
		int c = cellsPerRow;
		// The arrays are square on the larger count, so both row and column indices fit.
		if(c<cellsPerCol) c = cellsPerCol;
		counts = new int[c];
		cellStates = new int[c][c];
		cellOffsets = new int[c];
		for(int i=0;i<c;i++) {
			// Each row starts with one active cell, and cellOffsets holds each cell's pixel start.
			counts[i] = 1;
			cellOffsets[i] = i*32;
			for(int j=0;j<c;j++) {
				cellStates[i][j] = 0;
			}
		}
	}
	public final void startAnimation(int screenwidth,int screenheight,int effecttype) {
		flags = 0;
		// e.g. a width of 480 gives (15-1)*22 = 308.
		maxSize = ((screenwidth/32)-1)*22;
		columnWidth = 32;
		configure(screenwidth,screenheight,effecttype,6,10,maxSize,0,0,0);
	}
	/**
	 * Stores effecttype in phase and always resets fillColor, left and top; columnWidth is left as
	 * set.
	 */
	public final void configure(int width,int height,int effecttype,int rate,int delay,int maxSize,int flags,int lineColor,int bottom) {
		fillColor = 0;
		phase = effecttype;
		this.maxSize = maxSize;
		this.width = width;
		this.height = height;
		this.rate = rate;
		left = 0;
		top = 0;
		this.delay = delay;
		this.flags = flags;
		this.lineColor = lineColor;
		this.bottom = bottom;
	}
    public final boolean update() {
    	switch(type) {
    	  case 1:
    	  case 2:
      		// state is the number of active rows. Each cell grows by speed up to 32, and when a
      		// row's last cell reaches 16 the row gains a cell. A row's first gain also activates
      		// the next row. With speed 8, row 0 gets its second cell on the second update and row
      		// 1 starts.
      		for(int i=0;i<state;i++) {
      			for(int j=0;j<counts[i];j++) {
      				cellStates[i][j] += speed;
      				if(cellStates[i][j]>32) cellStates[i][j]=32;
      			}
      			if(cellStates[i][counts[i]-1]>=16&&counts[i]<cellsPerRow) {
      				if(counts[i]==1) {
      					state++;
      					if(state>=cellsPerCol) state = cellsPerCol;
      				}
      				counts[i]++;
      			}
      		}
    	    break;
    	  case 3:
      		// Cells grow by speed with no cap, and update returns false for these types.
      		for(int i=0;i<cellsPerCol;i++) {
      			for(int j=0;j<cellsPerRow;j++) {
      				cellStates[i][j] = cellStates[i][j]+speed;
      			}
      		}
    	    break;
    	  case 4:
      		for(int i=0;i<cellsPerCol;i++) {
      			for(int j=0;j<cellsPerRow;j++) {
	      			cellStates[i][j] = cellStates[i][j]+speed;
    	  		}
      		}
	    	break;
    	  case 5:
    	  case 6:
    	  case 7:
    	  case 8:
    	  	// setMode passes flags 0 or 1 here, so these types end only when other code sets bit
    	  	// 2.
    	  	if((flags&2)!=0) {
    	  		this.release();
    	  		return true;
    	  	}
    	  	return false;
    	  // Types 10 and 11 mark a finished effect and report true on every call.
    	  case 10:
    	  case 11:
    	  	return true;
    	  case 12:
    	  	state --;
    	  	if(state<0) {
    	  		this.release();
    	  		type = 10;
    	  		return true;
    	  	}
    	  	return false;
    	  case 13:
    	  	state ++;
    	  	if(state>4) {
    	  		this.release();
    	  		type = 11;
    	  		return true;
    	  	}
    	  	return false;
    	  case 14:
    	  	// state is a sweep position; at width 480 it first passes 510 on the 22nd update
    	  	// (22*24 = 528).
    	  	state = state + speed;
    	  	if(state>Painter.viewWidth+30) {
    	  		this.release();
    	  		type = 10;
    	  		return true;
    	  	}
    	  	break;
    	  case 15:
    	  	state = state + speed;
    	  	if(state>Painter.viewWidth+30) {
    	  		this.release();
    	  		type = 11;
    	  		return true;
    	  	}
    	  	break;
    	}
    	return false;
    }    
	/**
	 * Frees the arrays only; type and counters stay as they are.
	 */
	public final void release() {
		counts = null;
		cellStates = null;
		cellOffsets = null;
	}
}
