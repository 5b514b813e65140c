import javax.microedition.lcdui.Image;

/**
 * Rebuilds PNG images from a packed resource. Each frame record supplies sizes, CRCs and palette
 * indices, and fixed fragments fill in the rest.
 */
public final class TextLayout 
{
	// Link to game controller
	public GameMenu owner;
	
	// Current string table
	public int[] stringOffsets;
	
	// Indices of flagged strings in string table
	public short[] indices;
	
	// Current buffer to decode string from table
	public char[] chars;
	
	// Current readed position in raw data
	public int readPos;
	
	// Current string table size
	public int count;
	
	// Current flagged strings table size
	public int length;

	// Current data
	public byte[] data;

	// Image assembly frame buffer
	public byte[] frameBuffer;
	
	// Current position in raw data
	public int offset;

	// Current frame raw length
	public int chunkLength;
	
	// TRUE - if doing raw skip 
	public boolean skipping;
	
	// Internal temp buffer
	public byte[] savedHeader;
	
	// TRUE - if need save header
	public boolean preserveHeader;
	
	// Fragment of complete PNG header
  	public static final byte[] pngHeader = 
  	{ 
  		// Header
  		(byte)0x89, 
  		(byte)0x50, (byte)0x4E, (byte)0x47, (byte)13, (byte)10, (byte)26, (byte)10, 
  		
  		// IHDR
  		0, 0, 0, 13, (byte)'I', (byte)'H', (byte)'D', (byte)'R',
  		
  		// Image width
  		0, 0, 0, 34,
  		
  		// Image height
  		0, 0, 0, 96, 
  		
  		// Bit depth
  		(byte)4, 
  		
  		// Color type
  		(byte)3,
  		
  		// Compression, filter and interlace methods
  		(byte)0,
  		(byte)0,
  		(byte)0,
  		
  		// CRC 4
  		(byte)138,
  		(byte)249,
  		(byte)189,
  		(byte)150,

  		// PLTE length
  		(byte)0,
  		(byte)0,
  		(byte)0,
  		(byte)48,
  		
  		// PLTE
  		(byte)'P',
  		(byte)'L',
  		(byte)'T',
  		(byte)'E',  	
  	};

  	// Fragment of complete PNG header - used when need set transparent color
	public static final byte[] trnsChunk =
	{
  		// tRNS length
  		(byte)0, 
  		(byte)0, 
  		(byte)0, 
  		(byte)1, 
  		
  		// tRNS
  		(byte)'t',
  		(byte)'R',
  		(byte)'N',
  		(byte)'S',
	 
  		// Transparency
  		(byte)0,
  		(byte)64,
  		(byte)230,
  		(byte)216,
  		(byte)102,  			
	};
	
	// Fragment of complete PNG header
  	public static final byte[] iendChunk =
  	{
  		// IEND length
  		0, 0, 0, 0,
  		
  		// IEND
  		(byte)'I',
  		(byte)'E',
  		(byte)'N',
  		(byte)'D',
  		
  		// CRC 4
  		(byte)174,
  		(byte)66,
  		(byte)96,
  		-126
  	};
	
	// Construct decoder for current controller
	public TextLayout(GameMenu controller)
	{
		// Remeber owner
		this.owner = controller;
		
		// Reserve 4 bytes for saved header of PNG
		this.savedHeader = new byte[4];
	}
	
	/**
	 * With readPalette, the first 768 bytes become the shared palette (3 bytes for each index 0 to
	 * 255). Without it, frames use whatever palette is already there.
	 */
	public final void open(String resourceFilename, boolean readPalette)
	{
		// Read from resource
		this.data = this.owner.loadEncodedResource(resourceFilename);
		
		// Build internal frame buffer for assembly
		this.frameBuffer = new byte[1734];

		// We should skip header with palette?
		if (readPalette)
		{
			// Yes - Read palette
			GameHost.saveBuffer = new byte[768];
			
			// Save raw data in palette buffer
		  	for (int c = 0; c < 768; c++)
		  	{
		  			  		
		  		GameHost.saveBuffer[c] = this.data[c];
		  	}

		  	// Add header length to global offset
		  	this.offset += 768;
		}
	}

	// Read sprite frame
	public final Sprite nextSprite()
	{
		// Current image to return
		Sprite result;
		
		// Check if raw EOF reached or frame has 0 length
		if ((this.data[this.offset] == 0) && (this.data[this.offset + 1] == 0))
		{
			// Skip possible next frame information
			this.offset += 2;
			
			// No more frame to extract
			return null;
		}
		else
		{
		  	// Read current frame raw length in this packed data
			this.chunkLength = (this.data[this.offset + 0] << 7) + this.data[this.offset + 1]; 
			// Two zero bytes end the list. Example: bytes 1 and 5 give a record length of 1*128+5
			// = 133. After them come data length (2), width, height, IHDR CRC (4), PLTE CRC (4),
			// colour count, indices, and data.
			this.offset += 2;
			
			// Skipping current frame?
			if (this.skipping)
			{
				// Yes - skip it ahead
				this.offset += this.chunkLength;
				
				// And return for next frame
				return null;
			}
		}

		// Copy saved part fragment into data buffer to build frame
	  	for (int c = 0; c < 41; c++)
	  	{
	  		// Copies all 41 header bytes; the size, CRC and PLTE length slots are overwritten
	  		// below.
	  		this.frameBuffer[c] = TextLayout.pngHeader[c];
	  	}

	  	// Set image width and height
	  	byte imageWidth1 = this.data[this.offset + 2];
	  	byte imageWidth2 = this.data[this.offset + 3];
	  	// Only the low byte of each 4-byte size is set, so width and height range from 0 to 255.
	  	this.frameBuffer[19] = imageWidth1;
	  	this.frameBuffer[23] = imageWidth2;
	  	
	  	// Set IHDR CRC
	  	this.frameBuffer[29] = this.data[this.offset + 4]; 
	  	this.frameBuffer[30] = this.data[this.offset + 5]; 
	  	this.frameBuffer[31] = this.data[this.offset + 6]; 
	  	this.frameBuffer[32] = this.data[this.offset + 7]; 
	  	
	  	// Read palette
	 	int paletteColors = this.data[this.offset + 12];
	  	// Byte 36 is the low byte of the PLTE length. Example: 16 colours give 48.
	  	this.frameBuffer[33 + 3] = (byte)(paletteColors * 3);
	  	
	  	// We will read transparency for this frame?
	  	int needAlpha = 0;
	  	
	  	// Forward pointer
	  	int bufferOffset = 37 + 4;

	  	// tRNS is added only when the first entry uses shared palette index 0.
	  	for (int c = 0; c < paletteColors; c++)
	  	{
	  		int p;
	  		if ((p = this.data[13 + c + this.offset]) < 0) p += 256;
	  		
	  		// Found first color entry
	  		if ((c == 0) && (p == 0)) 
	  		{
	  			// We need alpha for this color entry
	  			needAlpha = 1;
	  		}
	  		
	  		this.frameBuffer[bufferOffset + c * 3] = GameHost.saveBuffer[p * 3];
	  		this.frameBuffer[bufferOffset + c * 3 + 1] = GameHost.saveBuffer[p * 3 + 1];
	  		this.frameBuffer[bufferOffset + c * 3 + 2] = GameHost.saveBuffer[p * 3 + 2];
	  	}

	  	// Forward pointer
	  	bufferOffset += paletteColors * 3;
	  	
	  	// Save old CRC. Need build correct CRC for correct PNG
	  	this.frameBuffer[bufferOffset + 0] = this.data[8 + this.offset];
	  	// The PLTE CRC comes from the record unless preserveHeader is set; in that case
	  	// savedHeader supplies it.
	  	this.frameBuffer[bufferOffset + 1] = this.data[9 + this.offset];
	  	this.frameBuffer[bufferOffset + 2] = this.data[10 + this.offset];
	  	this.frameBuffer[bufferOffset + 3] = this.data[11 + this.offset];
	  	
		// Use saved CRC bytes instead?
	  	if (this.preserveHeader)
	  	{
	  		// Yes - put saved bytes to buffer
	  		for (int c = 0; c < 4; c++)
	  		{
	  			this.frameBuffer[bufferOffset + c] = this.savedHeader[c];
	  		}
	  	}
	  	
	  	// Forward pointer
	  	bufferOffset += 4;

		// Add alpha chunk?
	  	if (needAlpha != 0)
	  	{
	  		// Yes
	  		for (int c = 0; c < 13; c++)
	  		{
	  			this.frameBuffer[bufferOffset + c] = TextLayout.trnsChunk[c];
	  		}
	  		
	  		// Forward pointer
	  		bufferOffset += 13;
	  	}
			  			  		
	  	// Copy image data buffer to frame buffer
	  	// Read current chunk length
		int chunkLength = (this.data[this.offset] << 7) + this.data[1 + this.offset]; 

	  	// This local holds the image data size from the record body, not the record length in the
	  	// chunkLength field that advances offset.
	  	for (int c = 0; c < chunkLength; c++)
	  	{
	  		this.frameBuffer[bufferOffset + c] = this.data[13 + paletteColors + c + this.offset];
	  	}
	  			  		
	  	// Forward pointer
	  	bufferOffset += chunkLength;

		// Add EOF
	  	for (int c = 0; c < 12; c++)
	  	{
	  		this.frameBuffer[c + bufferOffset] = TextLayout.iendChunk[c];
	  	}
	  	
	  	// Forward pointer
	  	bufferOffset += 12;

	  	// And finally - build image
		result = new Sprite();
		// All parts must fit the 1734-byte frameBuffer: 41 + 3 per colour + 4 + 13 + data + 12.
		result.image = Image.createImage(this.frameBuffer, 0, bufferOffset);

		// Read offset for next frame
		this.offset += this.chunkLength;

		// Return this frame
		return result;
	}

	// Skip sprite frame
	public final void skipSprite()
	{
		// Set skip flag
		this.skipping = true;
		
		// Skip frame
		this.nextSprite();
		
		// Cancel skip flag
		this.skipping = false;
	}

	// Read current data including strings table
	public final void open(String resourceFilename)
	{
		// Read from resource full data
		this.data = this.owner.loadEncodedResource(resourceFilename);
	}

	// Get string offset from strings table
	public final int readString()
	{
		int count = this.readPos;
		
		while (this.data[this.readPos] != 0) this.readPos++;
		// Returns the string's start and leaves readPos past its zero terminator.
		this.readPos++;
		
		return count;
	}

	// Read int from data source
	public final int readInt(int pos)
	{
		// Result to return
		int result;
		
		// Builds an unsigned little-endian value while keeping sign extension out. Example: bytes
		// FF 01 00 00 give 255 + 256 = 511.
		result = (((this.data[pos] >> 1) & 0x7F) << 0) + (((this.data[pos + 1] >> 1) & 0x7F) << 8) + (((this.data[pos + 2] >> 1) & 0x7F) << 16) + (((this.data[pos + 3] >> 1) & 0x7F) << 24);
		result <<= 1;
		result += ((this.data[pos] & 1) << 0) + ((this.data[pos + 1] & 1) << 8) + ((this.data[pos + 2] & 1) << 16) + ((this.data[pos + 3] & 1) << 24);
		
		return result;
	}
	
	// Read strings table
	public final void readTables()
	{
		// Index of current flagged string
		int indicesIndex = 0;
		
		// Read current string table size
		this.count = this.readInt(0);
		
		// Create new string table buffer
		this.stringOffsets = new int[this.count];
		
		// Read current flagged strings table size
		this.length = this.readInt(4);
		this.indices = new short[this.length];
		
		this.readPos = 8;
		
		// Extract string table from raw data
		for (int c = 0; c < this.count; c++)
		{
		  	// A marker byte 1 flags a string. Its index goes into indices and the marker is
		  	// skipped.
		  	if (this.data[this.readPos] == 1)
		  	{
		  		this.indices[indicesIndex] = (short)c;
		  	  	indicesIndex++;
		  	  	this.readPos++;
		  	}
		  	
		  	// Read correct source data offset for current string and place to string table
		  	this.stringOffsets[c] = this.readString();
		}
		
		// Allocate current string buffer
		this.chars = new char[128];
	}

	// Read string to string buffer
	public final int seek(int offset, int index)
	{
		// Get correct source data offset for current string
		offset += this.indices[index];
		  	
		// Length of string
		int count = 0;
		  	
		// Correct offset to begin of string
		offset = this.stringOffsets[offset];
		
		// Extract string from source data by correct offset
  		while (this.data[offset + count] != 0)
  		{
  			// chars holds at most 127 characters plus the terminator.
  			byte c = this.data[offset + count];
  			// A set high bit adds 134. Example: byte 0xC1 gives 65 + 134 = 199.
  			this.chars[count] = (char)(c & 127);
  			if (c < 0) this.chars[count] += 134;
  			count++;
  		}
  		
  		// Terminate current string
  		this.chars[count] = 0;
   		  		
   		// Return current string length
   		return count;
	}
}
