/*
 * Caches up to 100 images, with id 1 to 100 stored in slot id - 1, and loads them through an
 * LzssStore that init must supply first. loadSize records an estimated memory cost per slot from
 * the PNG header. getImage ages every slot on each call and returns a hit directly. On a miss it
 * evicts by age and size while estimated free memory is short, clears everything if that still
 * falls short, then loads the image and adds its estimated size to totalBytes.
 */
package devil;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import app.engine.LzssStore;

public class ImageCache
{
	private Image[]	 images = new Image[100];

	private byte[] ages = new byte[100];

	private int[] sizes = new int[100];

	private LzssStore host =null;

	private long lastFree;
	private long totalBytes;

	public void init(LzssStore source)
	{
		host = source;
		for (int k = 0; k < 100; ++k)
		{
			images[k]= null;
			ages[k]= 0;
		}
		
		lastFree= 0L;
		totalBytes= 0L;

		if (sizes == null) return;

		for (int k= 0; k < 100; ++k)
			sizes[k]= 0;
	}

	public void release()
	{
		host = null;

		for (int k= 0; k < 100; ++k)
		{
			images[k]= null;
			ages[k]= 0;
		}
	}


	public int loadSize(int id)
	{
		int size= 0;
		int index= id - 1;

		if (index < 0) return 0;

		try
		{
			InputStream in = host.getClass().getResourceAsStream("/image/"+id+".png");
			if (in == null) return 0;
			
			byte buffer[]= new byte[8];
			in.skip(16L);
			in.read(buffer);
			// After skipping the 8-byte PNG signature plus the IHDR chunk's length and type, the
			// low two bytes of the big-endian width and height are multiplied; a 40x30 image gives
			// 40 * 30 * 2 = 2400.
			size = ((host.unsignedByte(buffer[2]) << 8) + host.unsignedByte(buffer[3])) * ((host.unsignedByte(buffer[6]) << 8) + host.unsignedByte(buffer[7])) * 2;
			in.close();
			in = null;
			buffer = null;
		}
		catch (Exception e) { }

		sizes[index]= size;
		return size;
	}

	public void clearAll()
	{
		for (int k = 99; k >= 0; k--)
		{
			images[k]= null;
			ages[k]= 0;
		}
		
		totalBytes= 0L;
		System.gc();
	}

	public void evict()
	{
		byte oldest = -1;
		int k = 99;

		for (int pos= 99; pos >= 0; pos--)
		{
			// Scanning from slot 99 down, a loaded slot replaces the pick when its age is at least
			// the picked age and, once a pick exists, its size is at least the picked size.
			if (images[pos] == null || ages[pos] < oldest || images[pos] == null || (oldest >= 0 && sizes[pos] < sizes[k])) continue;
			
			oldest = ages[pos];
			k = pos;
		}
		
		if (k >= 0 && oldest >= 0)
		{
			if (images[k] != null) totalBytes -= sizes[k];
			
			images[k]= null;
			ages[k]= 0;
			System.gc();
		}
	}

	
	public Image getImage(int index)
	{
		if (index <= 0) return null;
		
		index--;

		// Every slot ages by one per call, capped at 127; a cache hit takes the requested slot's
		// step back.
		for (int k = 99; k >= 0; k--)
		{
			ages[k]++;
			if (ages[k] < 0) ages[k]= 127;
		}

		if (images[index] != null)
		{
			ages[index]--;
			return images[index];
		}
		
		// Makes at most three eviction passes while the slot's recorded size is not below free
		// memory minus 4096 bytes.
		for (int m = 2; m >= 0; m--)
		{
			lastFree = Runtime.getRuntime().freeMemory() - 4096;

			if (sizes[index] < lastFree)
			    break;
			
			evict();
		}

		try {
			lastFree = Runtime.getRuntime().freeMemory() - 4096;
			if (sizes[index] >= lastFree)
			   clearAll();
	
			images[index]= host.loadImage("/image/"+(index+1)+".png");
			ages[index] = 0;
	
			if (images[index] != null)
				totalBytes += sizes[index];
		}catch (Exception e){
			images[index] = null;
			ages[index] = 0;
		}

	   return images[index];
  }
}
