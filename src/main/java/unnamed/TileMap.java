package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * This class provides a tile map representation with smooth scroll capabilities.
 * 
 */

public final class TileMap {
    
    /** Mode of the map indicating the type of the tile map. */
    public byte mode;
    
    /** The width in pixels of an individual tile. */
    public short tileWidth;
    
    /** The height in pixels of an individual tile. */
    public short tileHeight;
    
    /** The number of tiles in a row. */
    public short columns;
    
    /** The number of tiles in a column. */
    public short rows;
    
    /** The width in pixels of the tile map. */
    public short pixelWidth;
    
    /** The height in pixels of the tile map. */
    public short pixelHeight;
    
    /** The background color of the tile map. */
    int background;
    
    /** The images of all possible tiles listed as an array. */
    Image[] tileImages;
    
    /** Information about the arrangement of the tile sheets. */
    private byte[][] tileSheets;
    
    /** Information about the arrangement of the tiles on the lower Layer. */
    private byte[][] layerOne;
    
    /** Information about the arrangement of the tiles on the upper Layer. */
    private byte[][] layerTwo;
    
    /** Layout information about the arrangement of the collision flags. */
    private byte[][] tileFlags;
    
    /** Layout information about the arrangement of the object sprites. */
    private byte[] objectSprites;
    
    /** Layout information about the x-coordinates of object sprites. */
    private short[] objectX;
    
    /** Layout information about the y-coordinates of the object sprites. */
    private short[] objectY;
    
    /** Layout information about the arrangement of the overlay sprites. */
    private byte[] overlaySprites;
    
    /** Layout information about the x-coordinates of overlay sprites. */
    private short[] overlayX;
    
    /** Layout information about the y-coordinates of the overlay sprites. */
    private short[] overlayY;
    
    /** Layout information about tags. */
    private int[] tags;
    
    /** Layout information about labels. */
    private String[] labels;
    
    /** The width in pixels of the section visible in the window. */
    private short viewWidth;
    
    /** The heigth in pixels of the section visible in the window. */
    private short viewHeight;
    
    /** The x-coordinate of the visible section. */
    private short viewX;
    
    /** The y-coordinate of the visible section. */
    private short viewY;
    
    /** Caching status of the tile map. */
    private boolean useCache = true;
    
    /**
     * The cache is a ring buffer of cacheCols x cacheRows tiles. Map tile (i, j) always lives at
     * slot (i % cacheCols, j % cacheRows), so scrolling only repaints the tiles that enter the
     * view. cacheDirty forces a full repaint on the next drawMap.
     */
    private boolean cacheDirty = true;
    private Image cacheImage;
    private Graphics cacheGraphics;
    private int cacheCols;
    private int cacheRows;
    private int cacheWidth;
    private int cacheHeight;
    /**
     * These hold the inclusive tile range currently in the cache. They only mean something after
     * the full repaint that follows cacheDirty.
     */
    private int cachedStartCol;
    private int cachedStartRow;
    private int cachedEndCol;
    private int cachedEndRow;
    /**
     * This counts the frames left to shake; drawMap decrements it once per call.
     */
    public int shakeTime;
    private int shakeAmount;
    private int shakeX;
    private int shakeY;

  private void clearShake(){
    shakeTime = 0;
  }
    
    /**
     * Creates a new instance of this class and sets the dimensions of the viewable area.
     * 
     * @param w  the width of the viewable area in pixels
     * @param h  the height of the viewable area in pixels
     */
    public TileMap(int w, int h){
        // The sizes are cast to short, kept for the map's lifetime, and size the cache when it is
        // first created.
        viewWidth = (short)w;
        viewHeight = (short)h;
    }
    
 
    /**
     * Loads a map data from a binary file.
     * 
     * @param filename The name of the binary file.
     */
    public final void loadMap(String filename, boolean useCache){
        // The resource path is "/map" followed by the given name, e.g. "3" gives "/map3".
        String mapFile = new StringBuffer().append("/map").append(filename).toString();
        System.out.println(new StringBuffer().append("Load Map = ").append(mapFile).toString());
        try{
            // Any failure, such as a missing resource or bad data, is printed and swallowed.
            // Fields read before the failure keep their new values.
            byte[] data = Decompressor.decompress(DrawUtil.readAll(this.getClass().getResourceAsStream(mapFile)));
            parseMap(data, useCache);
        } catch (Exception ex){ ex.printStackTrace(); }
        clearShake();
    }
    
    /**
     * Parses all previously extracted and decoded map data within a binary file.
     * 
     * @param data The actual map data as raw bytes. 
     */
    private void parseMap(byte[] data, boolean useCache){
        // This must be set before prepareCache runs at the end of parsing.
        this.useCache = useCache;
        
        ByteArrayInputStream bas = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bas);
        
        try{
            // first read in the general map informations
            this.mode = dis.readByte();
            byte tileImageCount = dis.readByte();
            this.tileImages = new Image[tileImageCount];
            for(int i=0; i<tileImageCount; i++){
                String imageFile = dis.readUTF();
                // This keeps the name up to one character past the first '.', e.g. "tiles.png"
                // becomes "tiles.p".
                int index = imageFile.indexOf('.')+2;
                tileImages[i] = loadTileImage(imageFile.substring(0, index));
            }
            
            this.tileWidth = dis.readShort();
            this.tileHeight = dis.readShort();
            this.columns = dis.readShort();
            this.rows = dis.readShort();
            this.background = dis.readInt();

            // the specific map informations are read dependent on what mode is set
            
            // read in information in such way that access is fast
            // read-call per column
            if(this.mode == 0){ // image tilemaps
                // The arrays are indexed [column][row], matching the column-by-column order of the
                // data.
                tileSheets = new byte[this.columns][this.rows];
                layerOne = new byte[this.columns][this.rows];
                layerTwo = new byte[this.columns][this.rows];
                tileFlags = new byte[this.columns][this.rows];

                for(int x=0;x<this.columns;x++){
                    for(int y=0;y<this.rows;y++){
                        // Each cell is four bytes in this order: sheet byte, layer one, layer two,
                        // flags.
                        tileSheets[x][y] = dis.readByte();
                        layerOne[x][y] = dis.readByte();
                        layerTwo[x][y] = dis.readByte();
                        tileFlags[x][y] = dis.readByte();
                    }
                }
            } else if(mode == 1){ // sprite tilemaps
                tileFlags = new byte[columns][rows];
                for(int x=0; x<columns; x++){
                    for(int y=0; y<rows; y++){
                        tileFlags[x][y] = dis.readByte();
                    }
                }
                
                // The object and overlay counts are read unsigned (0..255), unlike the image and
                // tag counts, which are signed bytes.
                int objcount = dis.readByte()&0xff;
                objectSprites = new byte[objcount];
                objectX = new short[objcount];
                objectY = new short[objcount];
                for(int o=0;o<objcount;o++){
                    objectSprites[o] = dis.readByte();
                    objectX[o] =  dis.readShort();
                    objectY[o] = dis.readShort();
                }
                
                int ovcount = dis.readByte()&0xff;
                overlaySprites = new byte[ovcount];
                overlayX = new short[ovcount];
                overlayY = new short[ovcount];
                for(int o=0;o<ovcount;o++){
                    overlaySprites[o] = dis.readByte();
                    overlayX[o] =  dis.readShort();
                    overlayY[o] = dis.readShort();
                }
            }
            
            byte tagcount = dis.readByte();
            tags = new int[tagcount];
            labels = new String[tagcount];
            for(int t=0; t<tagcount; t++){
                tags[t] = dis.readInt();
                labels[t] = dis.readUTF();
            }
            
            // now that the column and row count has been read, we can calculate the total size
            this.pixelWidth = (short)(this.tileWidth * this.columns);
            this.pixelHeight = (short)(this.tileHeight * this.rows);
            
            // This needs the mode and tile size read above.
            prepareCache();
        }catch(IOException e){ e.printStackTrace(); }
        finally{ try { bas.close(); dis.close(); } catch (IOException ex){ ex.printStackTrace(); } }
        clearShake();
    }

    /**
     * The cache image is kept across later loads with the same tile size, which only mark it
     * dirty; another tile size builds it again. One extra column covers a view that is not
     * aligned to tiles, and another covers a view width that is not a tile multiple. A 240 px
     * view with 16 px tiles gives 16 columns; with 17 px tiles it gives 14 + 1 + 1 = 16.
     */
    private void prepareCache(){
        if(useCache && mode == 0){
            if(cacheImage==null || cacheWidth != cacheCols*tileWidth || cacheHeight != cacheRows*tileHeight){
                cacheCols = viewWidth/tileWidth+1;
                cacheRows = viewHeight/tileHeight+1;
                if(viewWidth%tileWidth != 0) cacheCols++;
                if(viewHeight%tileHeight != 0) cacheRows++;
                cacheWidth = cacheCols*tileWidth;
                cacheHeight = cacheRows*tileHeight;
                cacheImage = Image.createImage(cacheWidth, cacheHeight);
                cacheGraphics = cacheImage.getGraphics();
            }
            cacheDirty = true;
        }
    }

    // sets the top-left corner of the viewable section of the tilemap to x/y
    public final void setViewOffset(int x, int y){
        this.viewX = (short)x;
        this.viewY = (short)y;
    }

    // returns the tile column containing the pixel x-coordinate
    private short tileColumnOf(short x){ return (short)(x / tileWidth); }

    // returns the tile row containing the pixel y-coordinate
    private short tileRowOf(short y){ return (short)(y / tileHeight); }

    // return tile sheet that contains the currently displayed tile image
    private static int sheetOf(byte b){ return (b & 0xFF) >> 4;}

    /* returns the tile number from the tile info array
    * last four bits of each cell
    */
    private static int tileIndexOf(byte t){ return t & 0x0F; }


    // support shake
    public final void startShake(int time, int amount){
        shakeTime = time;
        shakeAmount = amount;
    }

    /**
     * Draws the visible area of the tile map.
     *
     * @param g Graphics context used for rendering.
     * @param x Offset at which to draw the tilemap in either
     * horizontal and vertical.
     * @param y Offset at which to draw the tilemap in either
     * horizontal and vertical.
     */
    public final void drawMap(Graphics g, int x, int y){
        
        // clip so that the background is only redrawn within the screen area
        // without clipping a few pixels beyond the screen area would be rendered
        g.setClip(x, y, viewWidth, viewHeight);

        // support shake
        if(shakeTime>0){
            // The sign alternates with the parity of shakeTime: amount 3 gives +3 on odd counts
            // and -3 on even ones, the same on both axes. drawOverlay reuses these offsets, so
            // drawMap must run first in each frame.
            shakeX = (-1+(shakeTime&1)*2)*shakeAmount;
            shakeY = (-1+(shakeTime&1)*2)*shakeAmount;
            shakeTime--;
        }else{
            shakeX = 0;
            shakeY = 0;
        }

        // depending on mode draw either sprites or tiles
        if(this.mode==1){
            // Mode 1 draws only object sprites. The visibility test uses the size of the whole
            // sheet image.
            for(int o=0;o<objectSprites.length;o++){
                Image objectImgs = tileImages[sheetOf(objectSprites[o])];
                if(DrawUtil.intersects(viewX, viewY, viewWidth, viewHeight, objectX[o], objectY[o], objectImgs.getWidth(), objectImgs.getHeight())){
                    DrawUtil.drawSprite(g, objectImgs, x+(objectX[o]-viewX)+shakeX, y+(objectY[o]-viewY)+shakeY, tileIndexOf(objectSprites[o]));
                }
            }
        }else{
		if(useCache && cacheImage!=null){
			// The cache window starts at the tile under the view's top-left corner and spans
			// cacheCols x cacheRows tiles.
			int newStartCol = viewX / tileWidth;
			int newStartRow = viewY / tileHeight;
			int newEndCol = newStartCol+cacheCols-1;	
			int newEndRow = newStartRow+cacheRows-1;

			// A full repaint clears the whole buffer and then draws every tile of the window.
			if(cacheDirty){
				cacheDirty = false;
				cacheGraphics.setColor(background);
				cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
				redrawCache(newStartCol, newStartRow, newEndCol, newEndRow);
				cachedStartCol = newStartCol;
				cachedEndCol = newEndCol;
				cachedStartRow = newStartRow;
				cachedEndRow = newEndRow;
			}

			// Columns are updated over the old rows first. The row update below then covers the
			// new columns, including the corner where both changed. Only uncached columns are
			// drawn: a cached range of 10..25 scrolled to 12..27 redraws 26..27.
			if(cachedStartCol!=newStartCol){
				int startCol, endCol;
				if(newStartCol<cachedStartCol){
					startCol = newStartCol;
					endCol = cachedStartCol-1;
					// A jump of more than cacheCols columns replaces the whole window, and the cap
					// keeps the redraw inside it.
					if(endCol>newEndCol) endCol = newEndCol;
				}else{
					startCol = cachedEndCol+1;
					// The same applies to a jump to the right past the old window.
					if(startCol<newStartCol) startCol = newStartCol;
					endCol = newEndCol;
				}
				redrawCache(startCol, cachedStartRow, endCol, cachedEndRow);
				cachedStartCol = newStartCol;
				cachedEndCol = newEndCol;
			}

			if(cachedStartRow!=newStartRow){
				int startRow, endRow;
				if(newStartRow<cachedStartRow){
					startRow = newStartRow;
					endRow = cachedStartRow-1;
					if(endRow>newEndRow) endRow = newEndRow;
				}else{
					startRow = cachedEndRow+1;
					if(startRow<newStartRow) startRow = newStartRow;
					endRow = newEndRow;
				}
				redrawCache(cachedStartCol, startRow, cachedEndCol, endRow);
				cachedStartRow = newStartRow;
				cachedEndRow = newEndRow;
			}

			// These give the position of the view's edges inside the ring buffer. If the end lies
			// past the start, the view does not wrap on that axis and one draw suffices; otherwise
			// the image is drawn in two or four clipped pieces. With cacheWidth 256, viewWidth 240
			// and viewX 40, start is 40 and end is 24: 216 px come from buffer x 40..255 and 24 px
			// from 0..23.
			int offScreenStartX = viewX % cacheWidth;
			int offScreenEndX = (viewX+viewWidth) % cacheWidth;
			int offScreenStartY = viewY % cacheHeight;
			int offScreenEndY = (viewY+viewHeight) % cacheHeight;
			g.setColor(this.background);
			// The view is filled first so that areas exposed by the shake offset show the
			// background.
			g.fillRect(x, y, viewWidth, viewHeight);
			if(offScreenEndX>offScreenStartX){
				if(offScreenEndY>offScreenStartY){
					g.drawImage(cacheImage, x-offScreenStartX+shakeX, y-offScreenStartY+shakeY, 0);
				}else{
					// Each setClip replaces the clip set at the top of drawMap.
					g.setClip(x+shakeX, y+shakeY, viewWidth, cacheHeight-offScreenStartY);
					g.drawImage(cacheImage, x-offScreenStartX+shakeX, y-offScreenStartY+shakeY, 0);
					g.setClip(x+shakeX, y+cacheHeight-offScreenStartY+shakeY, viewWidth, offScreenEndY);
					g.drawImage(cacheImage, x-offScreenStartX+shakeX, y+cacheHeight-offScreenStartY+shakeY, 0);
				}
			}else{
				if(offScreenEndY>offScreenStartY){
					g.setClip(x+shakeX, y+shakeY, cacheWidth-offScreenStartX, viewHeight);
					g.drawImage(cacheImage, x-offScreenStartX+shakeX, y-offScreenStartY+shakeY, 0);
					g.setClip(x+cacheWidth-offScreenStartX+shakeX, y+shakeY, offScreenEndX, viewHeight);
					g.drawImage(cacheImage, x+cacheWidth-offScreenStartX+shakeX, y-offScreenStartY+shakeY, 0);
				}else{
					g.setClip(x+shakeX, y+shakeY, cacheWidth-offScreenStartX, cacheHeight-offScreenStartY);
					g.drawImage(cacheImage, x-offScreenStartX+shakeX, y-offScreenStartY+shakeY, 0);
					g.setClip(x+cacheWidth-offScreenStartX+shakeX, y+shakeY, offScreenEndX, cacheHeight-offScreenStartY);
					g.drawImage(cacheImage, x+cacheWidth-offScreenStartX+shakeX, y-offScreenStartY+shakeY, 0);
					g.setClip(x+shakeX, y+cacheHeight-offScreenStartY+shakeY, cacheWidth-offScreenStartX, offScreenEndY);
					g.drawImage(cacheImage, x-offScreenStartX+shakeX, y+cacheHeight-offScreenStartY+shakeY, 0);
					g.setClip(x+cacheWidth-offScreenStartX+shakeX, y+cacheHeight-offScreenStartY+shakeY, offScreenEndX, offScreenEndY);
					g.drawImage(cacheImage, x+cacheWidth-offScreenStartX+shakeX, y+cacheHeight-offScreenStartY+shakeY, 0);
				}
			}
			// The pieces leave the clip on the last one; the sprites drawn next need the view.
			g.setClip(x, y, viewWidth, viewHeight);
		}else{
			// fills the background
			g.setColor(this.background);
			g.fillRect(x, y, viewWidth, viewHeight);

			// draws the tile layers below the overlay
			drawTiles(g, x, y, false);
		}
	}
}
	
	/**
     * Draws upper layer of the currently visible tile map.
     *
     * @param g Graphics context used for rendering.
     * @param x Offset at which to draw the tilemap in either
     * horizontal and vertical.
     * @param y Offset at which to draw the tilemap in either
     * horizontal and vertical.
     */
    public final void drawOverlay(Graphics g, int x, int y){
        if(mode==1){
            for(int of=0;of<overlaySprites.length;of++){
                Image overlayImgs = tileImages[sheetOf(overlaySprites[of])];
                if(DrawUtil.intersects(viewX, viewY, viewWidth, viewHeight, overlayX[of], overlayY[of], overlayImgs.getWidth(), overlayImgs.getHeight())){
                    DrawUtil.drawSprite(g, overlayImgs, x+(overlayX[of]-viewX)+shakeX, y+(overlayY[of]-viewY)+shakeY, tileIndexOf(overlaySprites[of]));
                }
            }
        }else{
            // draws the top layer
            drawTiles(g, x, y, true);
        }
    }
    
    private void drawTiles(Graphics g, int x, int y, boolean upperLayer){
	int startCol = tileColumnOf(viewX);
        int startRow = tileRowOf(viewY);

        // limits the drawing range to visible area
        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;

        // The end is exclusive and +1 includes a partly visible last tile, capped at the map size.
        // Negative starts were clamped to 0 above.
        int xEnd = Math.min(columns, tileColumnOf((short)(viewX+viewWidth)) + 1);
        int yEnd = Math.min(rows, tileRowOf((short)(viewY+viewHeight)) + 1);

        // draws the visible section of the tilemap, where i is the column and j the row
        for(int i=startCol;i<xEnd;i++){
           for(int j=startRow;j<yEnd;j++){
                // if the column or row is out of range the loop is skipped as the purpose
                // of the drawing operation would be pointless
                if(i<0 || j<0 || i>=columns || j>=rows) continue;

                // sheet number and tile index are bit encoded
                // and separated into two values
                int tileViewX = i*tileWidth-viewX+shakeX;
                int tileViewY = j*tileHeight-viewY+shakeY;
                if(upperLayer){
                    // Layer values are 1-based and 0 means no tile, so 1..255 map to tile indices
                    // 0..254.
                    int ti = (layerTwo[i][j] & 0xFF) - 1;
                    // Flag bit 7 moves a layer-two tile into the overlay pass; otherwise it is
                    // drawn in the lower pass. Either way each layer-two tile is drawn once per
                    // frame.
                    if(ti >= 0 && hasFlag(tileFlags[i][j], (byte)1)){
                      DrawUtil.drawTile(g, tileImages[sheetOf(tileSheets[i][j])], ti, tileWidth, tileHeight, readBits(tileFlags[i][j], (byte)1), x+tileViewX, y+tileViewY);
                    }
                }else{
                    int ti = (layerOne[i][j] & 0xFF) - 1;
                    if(ti >= 0){
                        // The sheet byte packs two sheets: the low nibble is for layer one and the
                        // high nibble for layer two. For example, 0x3A uses sheet 10 below and
                        // sheet 3 above.
                        DrawUtil.drawTile(g, tileImages[tileIndexOf(tileSheets[i][j])], ti, tileWidth, tileHeight, readBits(tileFlags[i][j], (byte)0), x+tileViewX, y+tileViewY);
                    }

                    ti = (layerTwo[i][j] & 0xFF) - 1;
                    if(ti >= 0 && !hasFlag(tileFlags[i][j], (byte)1)){
                      DrawUtil.drawTile(g, tileImages[sheetOf(tileSheets[i][j])], ti, tileWidth, tileHeight, readBits(tileFlags[i][j], (byte)1), x+tileViewX, y+tileViewY);
                    }
                }
            }
        }
	}

    /**
     * Each slot is cleared to the background before drawing, since it still holds the tile that
     * used it before, and the clip keeps a tile inside its slot. Cells outside the map stay
     * background. Layer-two tiles with bit 7 set are not cached and come from drawOverlay.
     */
    private void redrawCache(int startCol, int startRow, int endCol, int endRow){

	cacheGraphics.setColor(background);
	for(int i=startCol;i<=endCol;i++){
	   int x = (i % cacheCols) * tileWidth;
           for(int j=startRow;j<=endRow;j++){
		int y = (j % cacheRows) * tileHeight; 
		cacheGraphics.setClip(x, y, tileWidth, tileHeight);
		cacheGraphics.fillRect(x, y, tileWidth, tileHeight);
                if(i<0 || j<0 || i>=columns || j>=rows) continue;
            	int ti = (layerOne[i][j] & 0xFF) - 1;
            	if(ti >= 0) DrawUtil.drawTile(cacheGraphics, tileImages[tileIndexOf(tileSheets[i][j])], ti, tileWidth, tileHeight, readBits(tileFlags[i][j], (byte)0), x, y);

            	ti = (layerTwo[i][j] & 0xFF) - 1;
            	if(ti >= 0 && !hasFlag(tileFlags[i][j], (byte)1)) DrawUtil.drawTile(cacheGraphics, tileImages[sheetOf(tileSheets[i][j])], ti, tileWidth, tileHeight, readBits(tileFlags[i][j], (byte)1), x, y);
            }
        }
    }

    /**
     * In the flag byte, bits 0-2 are passed to drawTile for layer one and bits 4-6 for layer two.
     * Bit 3 marks a tile as not walkable, and bit 7 puts layer two in the overlay.
     */
    private static boolean hasFlag(byte value, byte layer){
        if(layer==0) return ((value&0xFF) >> 3 & 1) == 1; // layerOne
        else return ((value&0xFF) >> 7 & 1) == 1; // layerTwo
    }

    private static int readBits(byte value, byte layer){
        if(layer==0) return value&7;
        else return ((value&0xFF) >> 4 & 7);
    }

    public final boolean isWalkableAt(int x, int y){
        // This is checked before dividing because Java division truncates toward zero. -5 / 16 is
        // 0, which would map off-map pixels to column 0.
        if (x < 0 || y < 0) return false;
        return isTileWalkable(x / tileWidth, y / tileHeight);
    }

    public final boolean isTileWalkable (int col, int row){
        // The bounds come from the flag array. When there are no columns, the length test returns
        // before tileFlags[0] is read.
        if ((col < 0) || (row < 0) || (col > tileFlags.length - 1) || ( row > tileFlags[0].length - 1))
            return false;     	        
        return !hasFlag(tileFlags[col][row], (byte)0);
    }

    public final void setTileWalkable(int col, int row, boolean walkable){
    	// true clears bit 3, so isTileWalkable then returns true; false sets it. Indices outside
    	// the map throw ArrayIndexOutOfBoundsException. The cache needs no redraw, since bit 3
    	// does not affect drawing.
    	if(walkable) tileFlags[col][row] &= ~8;
    	else tileFlags[col][row] |= 8;
    }

    /**
     * Returns the tile image specified by the file name.
     *
     * @param filename The file involved.
     * @return  Returns the tile image specified by the file name.
     */
    private static Image loadTileImage(String filename){
        System.out.println(new StringBuffer().append("     ").append(filename).toString());
        return DrawUtil.loadImage(filename, 2, null);
    }
    
}
