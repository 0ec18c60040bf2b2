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

	private static byte tileIndex[];
	private static byte overlayTiles[];

	public static byte mapId;

	public static int currentMap;
	private static Image[]	images = new Image[2];
	
	public static int pixelW;
	public static int pixelH;

	private static byte tiles[];
	private static short rowOffsets[];

	public static int tileSize;
	public static int tileCount;
	public static int pixelCount;
	public static int mapCols;
	public static int mapRows;
	public static int mapHeight;
	public static int mapWidth;
	public static byte lastD;
	public static byte lastB;
	private static int viewX;
	private static int viewY;
	private static int viewW;
	private static int viewLeft;
	private static int viewTop;
	private static int viewRight;
	public static Image[]	overlayImages = new Image[64];
	public static Image[]	tileImages = new Image[64];
	public static byte[] fixTiles;
	public static int tileKinds;
	public static int halfTile;
	public static int pixelRowW;
	public static int pixelRows;
	public static int scrollX;
	public static int scrollY;

	private static LzssStore source	 = null;
	public static byte fEff;
	public static byte eEff;

	private static boolean ready;

	static
	{
	   tileKinds= 4;
	   // Overlay tile values listed here are negated after loading, and drawMap draws the
	   // tileIndex layer under them.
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
		mapWidth = 0;
		tileSize = 0;
		fEff = 0;
		eEff = 0;
		lastD = 0;
		lastB = 0;
		tileIndex = null;
		overlayTiles = null;
		tiles = null;
		rowOffsets = null;
		images[0] = null;
		images[1] = null;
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
		viewX = 0;
		viewW = 0;
		viewY = 0;
		scrollX = 0;
		scrollY = 0;

		for (int k= 0; k < 64; ++k)
		{
			overlayImages[k]= null;
			tileImages[k]= null;
		}
	}

	/**
	 * Coordinates are in cells; outside the grid it returns 255.
	 */
	public static int getTile(int x, int y)
	{
		if(x < 0 || y < 0 || x >= pixelRowW || y >= pixelRows)
			return 255 ;
		// Addition binds tighter than &, so this yields the unsigned byte. For example a stored -1
		// gives (256 - 1) & 0xFF = 255.
		return 256 + tiles[rowOffsets[y]+x] & 0xFF;
	}

	/**
	 * Takes pixel coordinates and maps them to 8-pixel cells with >> 3, so x = 20 reads column 2.
	 */
	public static int getCollision(int x, int y)
	{
		if (x < 0 || y < 0 || x >= pixelW || y >= pixelH)
			return 255;
		
		return 256 + tiles[rowOffsets[y >> 3] + (x >> 3)] & 0xFF;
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
		byte pck[];
		byte[] header = new byte[16];
				
		byte[] buffer = new byte[4];

		ready = false;

		tileIndex = null;
		overlayTiles= null;
		tiles = null;

		try { System.gc(); } catch (Exception e) { }

		currentMap = id;

		try
		{
			InputStream in = source.getClass().getResourceAsStream("/map/"+id+".map");
			
			in.read(header);
			mapId = header[0];

			fEff = header[1];
			eEff = header[2];

			mapCols = header[4];
			mapWidth = header[5];
			tileSize = header[6];
			mapType = header[7];
			tileCount = 0;
			mapRows = 0;
			pixelCount = mapCols * tileSize;
			mapHeight = mapWidth * tileSize;
			pixelW = mapCols * tileSize;
			pixelH = mapWidth * tileSize;
			pixelRowW = mapCols * 2;
			pixelRows = mapWidth * 2;
			halfTile = tileSize / 2;

			in.read(buffer);
			// Little-endian: the bytes 0x34, 0x12 give 0x1234.
			unpackSize = (source.unsignedByte(buffer[1]) << 8) + source.unsignedByte(buffer[0]);
			packSize = (source.unsignedByte(buffer[3]) << 8) + source.unsignedByte(buffer[2]);
			pck = new byte[packSize];
			in.read(pck);

			byte[] buf= new byte[unpackSize];
			source.decompress(pck, packSize, buf);
			pck = null;
			
			if (buf != null)
			{
				tileIndex= new byte[256];
				// Copies at most a 16x16 corner of the first block into a fixed 256-byte grid.
				// Rows past mapWidth are zero; columns past mapCols read the next row's data.
				for (int y= 0; y < 16; ++y)
				{
					for (int x = 0; x < 16; ++x)
					{
						if (y < mapWidth)
							tileIndex[(y << 4) + x] = buf[y * mapCols + x];
						else
							tileIndex[(y << 4) + x]= 0;
					}
				}
				buf= null;
			}

			System.gc();
			
			// Only map types 2 and up carry an overlay block; without it drawMap draws the first
			// block alone.
			if (mapType >= 2)
			{
				in.read(buffer);
				unpackSize = (source.unsignedByte(buffer[1]) << 8) + source.unsignedByte(buffer[0]);
				packSize = (source.unsignedByte(buffer[3]) << 8) + source.unsignedByte(buffer[2]);
				pck = new byte[packSize];
				in.read(pck);
	
				overlayTiles= new byte[unpackSize];
				source.decompress(pck, packSize, overlayTiles);
				pck = null;
				
				System.gc();
				int ix, iy, k;

				// tiles listed in fixTiles are stored negated
				for (iy= 0; iy < mapWidth; ++iy)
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

			in.read(buffer);
			unpackSize = (source.unsignedByte(buffer[1]) << 8) + source.unsignedByte(buffer[0]);
			packSize = (source.unsignedByte(buffer[3]) << 8) + source.unsignedByte(buffer[2]);
			pck = new byte[packSize];
			in.read(pck);
			in.close();

			tiles = new byte[unpackSize];
			source.decompress(pck, packSize, tiles);
			pck = null;
			buffer = null;
			header = null;

			// A tile sheet is reloaded only when its id differs from the one used last.
			if (fEff > 0 && fEff != lastD)
			{
				images[0]= null;
				System.gc();
				images[0]= loadPak(fEff);
			}

			if (eEff > 0 && eEff != lastB)
			{
				images[1]= null;
				System.gc();
				images[1]= loadPak(eEff);
			}

			// This must run after the sheets are loaded, so that tileXs and tileYs match them
			// before releaseImages cuts tiles.
			setTileSize(tileSize);

			releaseImages(0);
			releaseImages(1);

			lastD = fEff;
			lastB = eEff;

			ready = true;
		}
		catch (Exception e) 
		{ 
			pck = null;
			buffer = null;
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

		byte[] pck;
		byte[] buffer = new byte[4];
		Image buff = null;

		try
		{
			InputStream in = source.getClass().getResourceAsStream("/pak/"+id+".pak");
			in.read(buffer);
			unpackSize = (source.unsignedByte(buffer[1]) << 8) + source.unsignedByte(buffer[0]);
			packSize = (source.unsignedByte(buffer[3]) << 8) + source.unsignedByte(buffer[2]);

			if (packSize == 0)
			{
				pck = new byte[unpackSize];
				in.read(pck);
				buff = Image.createImage(pck, 0, unpackSize);
				pck = null;
				buffer = null;
			}
			
			in.close();
		}
		catch (Exception e) 
		{
			buff = null;
			buffer = null; 
		}

		return buff;
	}

	/**
	 * Cuts sheet id 0 into overlayImages and sheet 1 into tileImages, then drops the sheet. A
	 * 128x64 sheet with 16-pixel tiles gives 8 * 4 = 32 tiles, and the target arrays hold at most
	 * 64.
	 */
	public static void releaseImages(int id)
	{
		if(images[id] == null) return;

		if(id == 0) for (int k= 0; k < 64; ++k) overlayImages[k]= null;
		else for (int k= 0; k < 64; ++k) tileImages[k]= null;

		int tiles= (images[id].getWidth() / tileSize) * (images[id].getHeight() / tileSize);
		
		Graphics g;
		setTileSize(tileSize);
		int tileX;
		int tileY;
		for (int k= 0; k < tiles; ++k)
		{
			if(id == 0)
			{
				overlayImages[k]= Image.createImage(tileSize, tileSize);
				g = overlayImages[k].getGraphics();
			}
			else
			{
				tileImages[k]= Image.createImage(tileSize, tileSize);
				g= tileImages[k].getGraphics();
			}
			
			g.setColor(0);
			g.fillRect(0, 0, tileSize, tileSize);

			tileX= tileXs[id][k];
			tileY= tileYs[id][k];
			// Shifting by the tile's offset and clipping copies just that tile to (0,0) of the new
			// image.
			g.translate(-tileX, -tileY);
			g.setClip(tileX, tileY, tileSize, tileSize);
			g.drawImage(images[id], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.translate(tileX, tileY);
		}

		images[id]= null;
	}

	/**
	 * Centres the view on (x, y), stops at the far edges and clamps at 0. With viewW 60,
	 * pixelCount 320 and x 300: 300 + 60 >= 320, so scrollX = 300 - (40 + 60) = 200.
	 */
	public static void clampView(int x, int y)
	{
		if (x + viewW >= pixelCount)
			scrollX= x - ((x + viewW - pixelCount) + viewW);
		else
			scrollX= x - viewW;
			
		if (scrollX < 0)
			scrollX= 0;
			
		if (y + viewY >= mapHeight)
			scrollY= y - ((y + viewY - mapHeight) + viewY);
		else
			scrollY= y - viewY;
		
		if (scrollY < 0)
			scrollY = 0;
	}

	public static void setTile(int x, int y, int value)
	{
		if (x < 0 || y < 0 || x >= pixelRowW || y >= pixelRows)
			return;
			
		tiles[rowOffsets[y] + x]= (byte)(value & 0xFF);
	}

	public static void setCell(int x, int y, int value)
	{
		if (x < 0 || y < 0 || x >= pixelW || y >= pixelH)
			return;
		
		tiles[rowOffsets[y >> 3] + (x >> 3)] = (byte)(value & 0xFF);
	}

	
	/**
	 * Rebuilds the derived sizes and the row offsets. Offsets are stored as short, so pixelRowW *
	 * pixelRows must stay under 32768.
	 */
	public static void setTileSize(int size)
	{
		tileSize = size;
		tileCount = 0;
		mapRows = 0;
		pixelCount = mapCols * tileSize;
		mapHeight = mapWidth * tileSize;
		pixelW = mapCols * tileSize;
		pixelH = mapWidth * tileSize;
		pixelRowW = mapCols * 2;
		pixelRows = mapWidth * 2;
		halfTile = tileSize / 2;
		rowOffsets = null;
		rowOffsets = new short[pixelRows];

		for (int k= 0; k < pixelRows; ++k)
			rowOffsets[k]= (short)(pixelRowW * k);

		for (int i= 0; i < 2; ++i)
		{
			if ((i == 0 && tileIndex == null) || (i == 1 && overlayTiles == null) || images[i] == null)
				 continue;

			int columns = images[i].getWidth() / tileSize;
			int rows = images[i].getHeight() / tileSize;
			int tiles= columns * rows;

			tileXs[i]= tileYs[i]= null;
			tileXs[i]= new short[tiles];
			tileYs[i]= new short[tiles];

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
	 * viewX holds the bottom edge (y + h); viewW and viewY hold half the width and height, which
	 * clampView uses.
	 */
	public static void setViewport(int x, int y, int w, int h)
	{
		viewLeft= x;
		viewTop= y;
		viewRight= x + w;
		viewX= y + h;
		viewW= w / 2;
		viewY= h / 2;
	}

	public static void drawMapLayer(Graphics g, int localX, int localY)
	{
		if (!ready)
		{
			return;
		}
		int rdX;
		int rdXPos;
		int rdY;
		int rdYPos;
		int tileX = localX + viewLeft;
		int tileY = localY + viewTop;

		int startCol;
		int startRow;
		int tX;
		int tY;
		int tXPos;
		int tYPos;
		int tile;

		// The >> 4 assumes 16-pixel tiles. At most 9 columns and 8 rows are drawn.
		startCol= scrollX >> 4;
		startRow= scrollY>> 4;
		
		tX = startCol + 9;
		if (tX >= mapCols)
			tX = mapCols;
		
		tY = startRow + 8;
		if (tY >= mapWidth)
			tY = mapWidth;

		tXPos= tileX - (scrollX - (startCol << 4));
		tYPos= tileY - (scrollY - (startRow << 4));
		rdYPos = tileY;

		for (int y= startRow; y < tY && tYPos < viewX; ++y, tYPos += tileSize, rdYPos += tileSize)
		{
			rdY = y * mapCols + startCol;
			// Indexes the 16-wide tileIndex grid from the top-left visible cell.
			tile = y - startRow << 4;
			rdX = tXPos;
			rdXPos = tileX;
			for (int x = startCol; x < tX && rdX < viewRight; ++x, rdX+= tileSize, rdXPos += tileSize, rdY++, tile++)
			{
				int idx;

				// the tileIndex layer is drawn only under empty or negated cells
				if (tileIndex[0] != 0 && (overlayTiles == null || overlayTiles[rdY] <= 0))
				{
					idx = tileIndex[tile] - 1;
					if (idx >= 0)
						g.drawImage(overlayImages[idx], rdXPos, rdYPos, Graphics.LEFT | Graphics.TOP);
				}

				// Negated fixTiles values are drawn by their absolute value; 0 means no tile.
				idx= overlayTiles == null ? -1 : Math.abs(overlayTiles[rdY]) - 1;

				if (idx >= 0)
					g.drawImage(tileImages[idx], rdX, tYPos, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
