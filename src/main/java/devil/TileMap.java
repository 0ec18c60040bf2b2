package devil;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.LzssStore;

/**
 * All state is static, so only one map is loaded at a time. setSource must be called before
 * loadMap or loadPak.
 */
public class TileMap
{
	private static short	tileXs[][] = new short[2][];
	private static short	tileYs[][] = new short[2][];

	
	public static byte mapType;

	private static byte backTiles[];
	private static byte overlayTiles[];

	public static byte mapId;

	public static int currentMap;
	private static Image[]	sheets = new Image[2];
	
	public static int pixelW;
	public static int pixelH;

	private static byte cells[];
	private static short rowOffsets[];

	public static int tileSize;
	public static int tileCount;
	public static int mapCols;
	public static int mapRows;
	public static int mapRowCount;
	public static byte lastBackSheet;
	public static byte lastOverlaySheet;
	private static int viewBottom;
	private static int viewHalfH;
	private static int viewHalfW;
	private static int viewLeft;
	private static int viewTop;
	private static int viewRight;
	public static Image[]	backImages = new Image[64];
	public static Image[]	overlayImages = new Image[64];
	public static byte[] fixTiles;
	public static int tileKinds;
	public static int halfTile;
	public static int cellCols;
	public static int cellRows;
	public static int scrollX;
	public static int scrollY;

	private static LzssStore source	 = null;
	public static byte backSheet;
	public static byte overlaySheet;

	private static boolean ready;

	static
	{
	   tileKinds= 4;
	   // Overlay tile values listed here are negated after loading, and drawMapLayer draws the
	   // backTiles layer under them.
	   fixTiles= new byte[]{15,17,22,25};
	}

	public static void setSource(LzssStore source)
	{
		TileMap.source = source;
		clearAll();
	}

	public static void releaseSource()
	{
		clearAll();

		source = null;
	}

	/**
	 * Clears map data and both tile image sets. It also blocks the calling thread for one second.
	 */
	public static void clearAll()
	{
		ready = false;
		currentMap = 0;
		mapCols = 0;
		mapRowCount = 0;
		tileSize = 0;
		backSheet = 0;
		overlaySheet = 0;
		lastBackSheet = 0;
		lastOverlaySheet = 0;
		backTiles = null;
		overlayTiles = null;
		cells = null;
		rowOffsets = null;
		sheets[0] = null;
		sheets[1] = null;
		tileXs[0] = null;
		tileXs[1] = null;
		tileYs[0] = null;
		tileYs[1] = null;

		try
		{
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
		}

		viewLeft = 0;
		viewTop = 0;
		viewRight = 0;
		viewBottom = 0;
		viewHalfW = 0;
		viewHalfH = 0;
		scrollX = 0;
		scrollY = 0;

		for (int k= 0; k < 64; ++k)
		{
			backImages[k]= null;
			overlayImages[k]= null;
		}
	}

	/**
	 * Coordinates are in cells; outside the grid it returns 255.
	 */
	public static int getCell(int x, int y)
	{
		if(x < 0 || y < 0 || x >= cellCols || y >= cellRows)
			return 255 ;
		// Addition binds tighter than &, so this yields the unsigned byte. For example a stored -1
		// gives (256 - 1) & 0xFF = 255.
		return 256 + cells[rowOffsets[y]+x] & 0xFF;
	}

	/**
	 * Takes pixel coordinates and maps them to 8-pixel cells with >> 3, so x = 20 reads column 2.
	 */
	public static int getCollision(int x, int y)
	{
		if (x < 0 || y < 0 || x >= pixelW || y >= pixelH)
			return 255;
		
		return 256 + cells[rowOffsets[y >> 3] + (x >> 3)] & 0xFF;
	}

	/**
	 * Loading the current id or id 0 does nothing. The file holds a 16-byte header and then packed
	 * blocks, each led by two 16-bit little-endian sizes.
	 */
	public static void loadMap(int id)
	{
		if(currentMap == id || id == 0) 
			return;
		
		int unpackSize;
		int packSize;
		byte packed[];
		byte[] header = new byte[16];
				
		byte[] sizes = new byte[4];

		ready = false;

		backTiles = null;
		overlayTiles= null;
		cells = null;

		try { System.gc(); } catch (Exception e) { }

		currentMap = id;

		try
		{
			InputStream in = source.getClass().getResourceAsStream("/map/"+id+".map");
			
			in.read(header);
			mapId = header[0];

			backSheet = header[1];
			overlaySheet = header[2];

			mapCols = header[4];
			mapRowCount = header[5];
			tileSize = header[6];
			mapType = header[7];
			tileCount = 0;
			mapRows = 0;
			pixelW = mapCols * tileSize;
			pixelH = mapRowCount * tileSize;
			cellCols = mapCols * 2;
			cellRows = mapRowCount * 2;
			halfTile = tileSize / 2;

			in.read(sizes);
			// Little-endian: the bytes 0x34, 0x12 give 0x1234.
			unpackSize = (source.unsignedByte(sizes[1]) << 8) + source.unsignedByte(sizes[0]);
			packSize = (source.unsignedByte(sizes[3]) << 8) + source.unsignedByte(sizes[2]);
			packed = new byte[packSize];
			in.read(packed);

			byte[] unpacked= new byte[unpackSize];
			source.decompress(packed, packSize, unpacked);
			packed = null;
			
			if (unpacked != null)
			{
				backTiles= new byte[256];
				// Copies at most a 16x16 corner of the first block into a fixed 256-byte grid.
				// Rows past mapRowCount are zero; columns past mapCols read the next row's data.
				for (int y= 0; y < 16; ++y)
				{
					for (int x = 0; x < 16; ++x)
					{
						if (y < mapRowCount)
							backTiles[(y << 4) + x] = unpacked[y * mapCols + x];
						else
							backTiles[(y << 4) + x]= 0;
					}
				}
				unpacked= null;
			}

			System.gc();
			
			// Only map types 2 and up carry an overlay block; without it drawMapLayer draws the first
			// block alone.
			if (mapType >= 2)
			{
				in.read(sizes);
				unpackSize = (source.unsignedByte(sizes[1]) << 8) + source.unsignedByte(sizes[0]);
				packSize = (source.unsignedByte(sizes[3]) << 8) + source.unsignedByte(sizes[2]);
				packed = new byte[packSize];
				in.read(packed);
	
				overlayTiles= new byte[unpackSize];
				source.decompress(packed, packSize, overlayTiles);
				packed = null;
				
				System.gc();
				int ix, iy, k;

				// tiles listed in fixTiles are stored negated
				for (iy= 0; iy < mapRowCount; ++iy)
				{
					for (ix= 0; ix < mapCols; ++ix)
					{
						for (k= 0; k < tileKinds; ++k)
						{
							if (overlayTiles[iy * mapCols + ix] == fixTiles[k])
								overlayTiles[iy * mapCols + ix]= (byte)-overlayTiles[iy * mapCols + ix];
						}
					}
				}
			}

			in.read(sizes);
			unpackSize = (source.unsignedByte(sizes[1]) << 8) + source.unsignedByte(sizes[0]);
			packSize = (source.unsignedByte(sizes[3]) << 8) + source.unsignedByte(sizes[2]);
			packed = new byte[packSize];
			in.read(packed);
			in.close();

			cells = new byte[unpackSize];
			source.decompress(packed, packSize, cells);
			packed = null;
			sizes = null;
			header = null;

			// A tile sheet is reloaded only when its id differs from the one used last.
			if (backSheet > 0 && backSheet != lastBackSheet)
			{
				sheets[0]= null;
				System.gc();
				sheets[0]= loadPak(backSheet);
			}

			if (overlaySheet > 0 && overlaySheet != lastOverlaySheet)
			{
				sheets[1]= null;
				System.gc();
				sheets[1]= loadPak(overlaySheet);
			}

			// This must run after the sheets are loaded, so that tileXs and tileYs match them
			// before cutTiles cuts tiles.
			setTileSize(tileSize);

			cutTiles(0);
			cutTiles(1);

			lastBackSheet = backSheet;
			lastOverlaySheet = overlaySheet;

			ready = true;
		}
		catch (Exception e) 
		{ 
			packed = null;
			sizes = null;
			// A failed load leaves the map not ready and forgets its id, so the next loadMap of it
			// tries again.
			currentMap = 0;
			ready = false;
		}
		
	}

	/**
	 * Only uncompressed paks (packSize 0) are decoded; other paks return null.
	 */
	public static Image loadPak(int id)
	{
		if (id == 0) return null;

		int unpackSize;
		int packSize;

		byte[] packed;
		byte[] sizes = new byte[4];
		Image image = null;

		try
		{
			InputStream in = source.getClass().getResourceAsStream("/pak/"+id+".pak");
			in.read(sizes);
			unpackSize = (source.unsignedByte(sizes[1]) << 8) + source.unsignedByte(sizes[0]);
			packSize = (source.unsignedByte(sizes[3]) << 8) + source.unsignedByte(sizes[2]);

			if (packSize == 0)
			{
				packed = new byte[unpackSize];
				in.read(packed);
				image = Image.createImage(packed, 0, unpackSize);
				packed = null;
				sizes = null;
			}
			
			in.close();
		}
		catch (Exception e) 
		{
			image = null;
			sizes = null; 
		}

		return image;
	}

	/**
	 * Cuts sheet id 0 into backImages and sheet 1 into overlayImages, then drops the sheet. A
	 * 128x64 sheet with 16-pixel tiles gives 8 * 4 = 32 tiles, and the target arrays hold at most
	 * 64.
	 */
	public static void cutTiles(int id)
	{
		if(sheets[id] == null) return;

		if(id == 0) for (int k= 0; k < 64; ++k) backImages[k]= null;
		else for (int k= 0; k < 64; ++k) overlayImages[k]= null;

		int count= (sheets[id].getWidth() / tileSize) * (sheets[id].getHeight() / tileSize);
		
		Graphics g;
		setTileSize(tileSize);
		int tileX;
		int tileY;
		for (int k= 0; k < count; ++k)
		{
			if(id == 0)
			{
				backImages[k]= Image.createImage(tileSize, tileSize);
				g = backImages[k].getGraphics();
			}
			else
			{
				overlayImages[k]= Image.createImage(tileSize, tileSize);
				g= overlayImages[k].getGraphics();
			}
			
			g.setColor(0);
			g.fillRect(0, 0, tileSize, tileSize);

			tileX= tileXs[id][k];
			tileY= tileYs[id][k];
			// Shifting by the tile's offset and clipping copies just that tile to (0,0) of the new
			// image.
			g.translate(-tileX, -tileY);
			g.setClip(tileX, tileY, tileSize, tileSize);
			g.drawImage(sheets[id], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.translate(tileX, tileY);
		}

		sheets[id]= null;
	}

	/**
	 * Centres the view on (x, y), stops at the far edges and clamps at 0. With viewHalfW 60,
	 * pixelW 320 and x 300: 300 + 60 >= 320, so scrollX = 300 - (40 + 60) = 200.
	 */
	public static void clampView(int x, int y)
	{
		if (x + viewHalfW >= pixelW)
			scrollX= x - ((x + viewHalfW - pixelW) + viewHalfW);
		else
			scrollX= x - viewHalfW;
			
		if (scrollX < 0)
			scrollX= 0;
			
		if (y + viewHalfH >= pixelH)
			scrollY= y - ((y + viewHalfH - pixelH) + viewHalfH);
		else
			scrollY= y - viewHalfH;
		
		if (scrollY < 0)
			scrollY = 0;
	}

	public static void setCell(int x, int y, int value)
	{
		if (x < 0 || y < 0 || x >= cellCols || y >= cellRows)
			return;
			
		cells[rowOffsets[y] + x]= (byte)(value & 0xFF);
	}

	public static void setCollision(int x, int y, int value)
	{
		if (x < 0 || y < 0 || x >= pixelW || y >= pixelH)
			return;
		
		cells[rowOffsets[y >> 3] + (x >> 3)] = (byte)(value & 0xFF);
	}

	
	/**
	 * Rebuilds the derived sizes and the row offsets. Offsets are stored as short, so cellCols *
	 * cellRows must stay under 32768.
	 */
	public static void setTileSize(int size)
	{
		tileSize = size;
		tileCount = 0;
		mapRows = 0;
		pixelW = mapCols * tileSize;
		pixelH = mapRowCount * tileSize;
		cellCols = mapCols * 2;
		cellRows = mapRowCount * 2;
		halfTile = tileSize / 2;
		rowOffsets = null;
		rowOffsets = new short[cellRows];

		for (int k= 0; k < cellRows; ++k)
			rowOffsets[k]= (short)(cellCols * k);

		for (int i= 0; i < 2; ++i)
		{
			if ((i == 0 && backTiles == null) || (i == 1 && overlayTiles == null) || sheets[i] == null)
				 continue;

			int columns = sheets[i].getWidth() / tileSize;
			int rows = sheets[i].getHeight() / tileSize;
			int count= columns * rows;

			tileXs[i]= tileYs[i]= null;
			tileXs[i]= new short[count];
			tileYs[i]= new short[count];

			int c= 0;
			for (int y= 0; y < rows; ++y)
			{
				for (int x= 0; x < columns; x++)
				{
					tileXs[i][c]= (short)(x * tileSize);
					tileYs[i][c]= (short)(y * tileSize);
					c++;
				}
			}
		}
	}

	/**
	 * viewBottom holds the bottom edge (y + h); viewHalfW and viewHalfH hold half the width and height, which
	 * clampView uses.
	 */
	public static void setViewport(int x, int y, int w, int h)
	{
		viewLeft= x;
		viewTop= y;
		viewRight= x + w;
		viewBottom= y + h;
		viewHalfW= w / 2;
		viewHalfH= h / 2;
	}

	public static void drawMapLayer(Graphics g, int localX, int localY)
	{
		if (!ready)
		{
			return;
		}
		int overlayX;
		int backX;
		int cell;
		int backY;
		int originX = localX + viewLeft;
		int originY = localY + viewTop;

		int startCol;
		int startRow;
		int endCol;
		int endRow;
		int rowStartX;
		int overlayY;
		int backCell;

		// The >> 4 assumes 16-pixel tiles. At most 9 columns and 8 rows are drawn.
		startCol= scrollX >> 4;
		startRow= scrollY>> 4;
		
		endCol = startCol + 9;
		if (endCol >= mapCols)
			endCol = mapCols;
		
		endRow = startRow + 8;
		if (endRow >= mapRowCount)
			endRow = mapRowCount;

		rowStartX= originX - (scrollX - (startCol << 4));
		overlayY= originY - (scrollY - (startRow << 4));
		backY = originY;

		for (int y= startRow; y < endRow && overlayY < viewBottom; ++y, overlayY += tileSize, backY += tileSize)
		{
			cell = y * mapCols + startCol;
			// Indexes the 16-wide backTiles grid from the top-left visible cell.
			backCell = y - startRow << 4;
			overlayX = rowStartX;
			backX = originX;
			for (int x = startCol; x < endCol && overlayX < viewRight; ++x, overlayX+= tileSize, backX += tileSize, cell++, backCell++)
			{
				int idx;

				// the backTiles layer is drawn only under empty or negated cells
				if (backTiles[0] != 0 && (overlayTiles == null || overlayTiles[cell] <= 0))
				{
					idx = backTiles[backCell] - 1;
					if (idx >= 0)
						g.drawImage(backImages[idx], backX, backY, Graphics.LEFT | Graphics.TOP);
				}

				// Negated fixTiles values are drawn by their absolute value; 0 means no backCell.
				idx= overlayTiles == null ? -1 : Math.abs(overlayTiles[cell]) - 1;

				if (idx >= 0)
					g.drawImage(overlayImages[idx], overlayX, overlayY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
