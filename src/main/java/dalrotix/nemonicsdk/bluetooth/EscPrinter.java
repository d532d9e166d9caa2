/*
 * Builds printer command bytes in an in-memory buffer and prepares Android bitmaps for one-bit
 * raster printing. The constructor stores the model code and writes an opening two-byte escape
 * sequence; later calls append more escape sequences or a raster image block, so the buffer holds
 * commands in the order the methods were called. processBitmap takes pixels through optional 3x3
 * filtering, bicubic or bilinear resampling, a contrast step and one of eight error-diffusion
 * dithers, and returns a new bitmap of black and white ARGB pixels. printBitmap packs a bitmap
 * into eight pixels per byte behind a GS v 0 header. processBitmap reads the public tuning fields
 * on every call, so changes take effect on the next call.
 */
package dalrotix.nemonicsdk.bluetooth;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class EscPrinter {
	/**
	 * Holds every command and image byte this instance writes, in call order; it is
	 * package-visible, replaced by initBuffer and emptied in place by clearBuffer.
	 */
	ByteArrayOutputStream buffer = null;  
	
	/**
	 * Fixed-point contrast multipliers for positive contrast values, 256 entries indexed 0 to 255,
	 * on a scale where 1024 leaves a channel unchanged because adjustContrast shifts each product
	 * right by 10.
	 */
	private static int brightenTable[] = {
		1024,1032,1040,1048,1056,1065,1073,1081,1090,1098,1107,1116,
		1124,1133,1142,1151,1160,1169,1178,1187,1197,1206,1216,1225,
		1235,1245,1254,1264,1274,1284,1294,1305,1315,1325,1336,1347,
		1357,1368,1379,1390,1401,1412,1423,1435,1446,1458,1470,1482,
		1494,1506,1518,1530,1543,1555,1568,1580,1593,1606,1620,1633,
		1646,1660,1674,1687,1701,1716,1730,1744,1759,1774,1788,1804,
		1819,1834,1850,1865,1881,1897,1913,1930,1946,1963,1980,1997,
		2015,2032,2050,2068,2086,2105,2123,2142,2161,2180,2200,2220,
		2240,2260,2280,2301,2322,2343,2365,2387,2409,2431,2454,2477,
		2500,2524,2548,2572,2597,2622,2647,2672,2698,2725,2751,2778,
		2806,2834,2862,2891,2920,2949,2979,3010,3041,3072,3104,3136,
		3169,3203,3237,3271,3306,3342,3378,3415,3452,3490,3529,3568,
		3609,3649,3691,3733,3776,3820,3864,3910,3956,4003,4051,4100,
		4150,4201,4253,4306,4360,4415,4471,4529,4587,4647,4708,4771,
		4835,4900,4967,5035,5105,5176,5249,5324,5401,5479,5560,5642,
		5727,5814,5903,5994,6088,6184,6283,6385,6489,6597,6708,6822,
		6939,7060,7184,7313,7446,7582,7724,7870,8021,8177,8339,8506,
		8680,8860,9047,9241,9442,9652,9870,10097,10334,10582,10840,11110,
		11392,11688,11999,12325,12667,13028,13408,13810,14234,14683,15160,15666,
		16205,16780,17394,18053,18760,19521,20344,21235,22203,23260,24417,25690,
		27096,28660,30407,32372,34599,37145,40082,43509,47559,52419,58359,65784,
		75330,88059,105878,130048
	};

	/**
	 * Multipliers for negative contrast values, indexed by the magnitude 0 to 255 on the same
	 * 1024-is-one scale; smaller factors pull every channel closer to 128.
	 */
	private static int darkenTable[] = {
		1024,1016,1008,1000,993,985,977,970,962,955,947,940,
		933,925,918,911,904,897,890,883,876,869,862,856,
		849,842,836,829,823,816,810,803,797,791,784,778,
		772,766,760,754,748,742,736,730,724,718,713,707,
		701,696,690,684,679,673,668,662,657,652,646,641,
		636,631,625,620,615,610,605,600,595,590,585,580,
		575,570,565,561,556,551,546,542,537,532,528,523,
		519,514,509,505,501,496,492,487,483,479,474,470,
		466,462,457,453,449,445,441,437,433,429,425,421,
		417,413,409,405,401,397,393,389,386,382,378,374,
		370,367,363,359,356,352,348,345,341,338,334,331,
		327,324,320,317,313,310,307,303,300,296,293,290,
		286,283,280,277,273,270,267,264,261,257,254,251,
		248,245,242,239,236,233,230,227,224,221,218,215,
		212,209,206,203,200,197,195,192,189,186,183,180,
		178,175,172,169,167,164,161,159,156,153,151,148,
		145,143,140,137,135,132,130,127,125,122,120,117,
		115,112,110,107,105,102,100,97,95,93,90,88,
		85,83,81,78,76,74,71,69,67,64,62,60,
		58,55,53,51,49,47,44,42,40,38,36,33,
		31,29,27,25,23,21,19,16,14,12,10,8,
		6,4,2,0
	};


	
	private int lastRow = 0;
	/**
	 * processBitmap passes this to adjustContrast as contrastVal; setBrightness keeps it within
	 * -255 to 255.
	 */
	public int brightness = 0;               // brightness
	/**
	 * Passed to the dither methods, where values up to 128 brighten luma and larger values darken
	 * it; setThreshold ignores values outside -255 to 255.
	 */
	public int  threshold = 128;             // threshold 
	/**
	 * When false, processBitmap skips applyKernel but still resizes and adjusts contrast.
	 */
	public boolean preProcess = true;        // pre-process (kernel and brightness)
	/**
	 * Read only when a resize happens: true filters at source size before resampling, false
	 * filters the resized image.
	 */
	public boolean	filterFirst = true;      // filter before resize - apply kernel before resize
	/**
	 * 3 and 2 select two different sharpening kernels in applyKernel; the default 1, like any
	 * other value, selects the eight-neighbour kernel.
	 */
	public int  kernelMode = 1;              // kernel mode passed to applyKernel (2, 3 or any other value)
	/**
	 * Exactly 1 selects bilinearResize; every other value, not only 0, selects bicubicResize.
	 */
	public int  resampleMode = 0;            // resample 0 - bicubic,  1 -bilinear 
	/**
	 * Values 1 to 7 pick a named dither in processBitmap; any other value, including this default,
	 * uses ditherFloydSteinberg.
	 */
	public int  ditherMode =  0;             // dither mode, see setDitherMode
	private int gamma = 15;

	private int[] thresholdTable = { 0, 32, 55, 76, 91, 100, 114, 129, 144, 159, 174, 189, 204, 219, 232, 242, 250, 255 };  
	

	/**
	 * Returned by getModelCode; the constructor always overwrites this default.
	 */
	private String modelCode = "8205";	
	
	/**
	 * Stores the model code, then creates a fresh buffer and writes the opening escape sequence,
	 * so every new instance's buffer starts with those two bytes.
	 */
	public EscPrinter(String modelCode)
	{
		this.modelCode = modelCode;
		this.initBuffer();
		this.initPrinter();
	}
	
	/**
	 * Replaces the buffer with a new empty stream, discarding everything written before, including
	 * the opening sequence; the return value is always 0.
	 */
	public int initBuffer()
	{
		buffer = new ByteArrayOutputStream(); 
		return 0;
	}
	
	/**
	 * Empties the existing stream in place; the opening escape sequence written by the constructor
	 * is removed too and is not written again here.
	 */
	public void clearBuffer()
	{
		buffer.reset(); 		
	}
	
	/**
	 * Appends the bytes 0x1B 0x40. Any exception from the write, including the checked
	 * IOException, is thrown onward unchanged through rethrow, not wrapped.
	 */
	public void initPrinter()
	{
		byte[]     b = new byte[2];
		
		b[0] = (byte) 0x1b;
		b[1] = (byte) 0x40;
		
		try {
			buffer.write(b);
		} catch (Throwable e) {
			throw this.rethrow(e);
		}
	
	}
	
	/**
	 * Appends the two-byte sequence 0x1B 0x50, with the same exception handling as initPrinter.
	 */
	public void selectStandardMode()
	{
		byte[]     b = new byte[2];
		
		b[0] = (byte) 0x1b;
		b[1] = (byte) 0x50;
		
		try {
			buffer.write(b);
		} catch (Throwable e) {
			throw this.rethrow(e);
		}		
	}
	
	/**
	 * Appends 0x1B 0x43 and one parameter byte; only the low 8 bits of n are kept, so 300 is sent
	 * as 44 and -1 as 0xFF.
	 */
	public void writeEscParam(int n)
	{
		byte[]     b = new byte[3];
		
		b[0] = (byte) 0x1b;
		b[1] = (byte) 0x43;
		b[2] = (byte) (n &  0xff);		
		
		try {
			buffer.write(b);
		} catch (Throwable e) {
			throw this.rethrow(e);
		}		
	}
	
	/**
	 * Accepts -255 to 255 and ignores anything else, leaving the previous threshold in place;
	 * setBrightness resets to 0 instead.
	 */
	public void setThreshold(int n)
	{
		if (n < 256 && n > -256)
			this.threshold = n;
	}
	
	/**
	 * Resamples a packed ARGB array to destWidth by destHeight with 4x4 cubic interpolation and
	 * writes opaque pixels into dstBmp, row-major with stride destWidth. srcBmp must hold at least
	 * srcWidth*srcHeight values with stride srcWidth. The four weights on each axis always sum to
	 * 1 and are 0, 1, 0, 0 when the fractional offset is zero, so a sample that lands exactly on a
	 * source pixel copies it. Weights can be negative, which is why each channel is clamped to
	 * 0..255.
	 */
	public void bicubicResize(int[] srcBmp,int srcWidth,int srcHeight,int[] dstBmp,int destWidth,int destHeight)
	{		
		// Source pixels per destination pixel on each axis; 100 source columns resampled to 50
		// give an x_ratio of 2.0.
		float   x_ratio = ((float)srcWidth)/((float)(destWidth)) ;
		float   y_ratio = ((float)srcHeight)/((float)(destHeight)) ;
		// Scratch space for 16 neighbours times three channels, reused for every output pixel;
		// alpha is never stored.
		int[]   p = new int[48];  
		
		for (int i=0; i < destHeight; i++) 
		{       
			for (int j=0; j < destWidth; j++) 
			{
		          // Integer source column at or left of the sample point. For srcWidth 100,
		          // destWidth 40 and j 3, x is 300/40 = 7 while j*x_ratio is 7.5, so fx becomes
		          // 0.5.
		          int x = srcWidth * j / destWidth;
		          int y = srcHeight * i / destHeight;

		          // cubic weights of the four source columns
		          float fx = j * x_ratio - x;
		          // With fx 0.5 the four column weights are -0.0625, 0.5625, 0.5625 and -0.0625,
		          // summing to 1; the negative outer weights give a slight overshoot at edges.
		          float wx0 = ((3.0f - fx) * fx - 2.0f) * fx / 6.0f;
		          float wx1 = (((fx - 2.0f) * fx - 1.0f) * fx + 2.0f) / 2.0f;
		          float wx2 = ((1.0f - fx) * fx + 2.0f) * fx / 2.0f;
		          float wx3 = (fx * fx - 1.0f) * fx / 6.0f;

		          // cubic weights of the four source rows
		          float fy = i * y_ratio - y;
		          // Row weights use the same cubic polynomials as the column weights, with fy in
		          // place of fx.
		          float wy0 = ((3.0f - fy) * fy - 2.0f) * fy / 6.0f;
		          float wy1 = (((fy - 2.0f) * fy - 1.0f) * fy + 2.0f) / 2.0f;
		          float wy2 = ((1.0f - fy) * fy + 2.0f) * fy / 2.0f;
		          float wy3 = (fy * fy - 1.0f) * fy / 6.0f;

		          // combined weights (column, row), scaled by 1024
		          int w00 = (int)(wx0 * wy0 * 1024.0f);
		          // Each product is scaled by 1024 and truncated toward zero, so the 16 integers
		          // can sum to a little more or less than 1024 and a flat area may come out one
		          // level off after the shift by 10.
		          int w01 = (int)(wx0 * wy1 * 1024.0f);
		          int w02 = (int)(wx0 * wy2 * 1024.0f);
		          int w03 = (int)(wx0 * wy3 * 1024.0f);
		          int w10 = (int)(wx1 * wy0 * 1024.0f);
		          int w11 = (int)(wx1 * wy1 * 1024.0f);
		          int w12 = (int)(wx1 * wy2 * 1024.0f);
		          int w13 = (int)(wx1 * wy3 * 1024.0f);
		          int w20 = (int)(wx2 * wy0 * 1024.0f);
		          int w21 = (int)(wx2 * wy1 * 1024.0f);
		          int w22 = (int)(wx2 * wy2 * 1024.0f);
		          int w23 = (int)(wx2 * wy3 * 1024.0f);
		          int w30 = (int)(wy0 * wx3 * 1024.0f);
		          int w31 = (int)(wy1 * wx3 * 1024.0f);
		          int w32 = (int)(wy2 * wx3 * 1024.0f);
		          int w33 = (int)(wx3 * wy3 * 1024.0f);

		          // source columns and rows, clamped to the bitmap
		          int x0 = x < 1 ? 0 : x - 1;
		          // Neighbours beyond the right or bottom edge repeat the last column or row, and
		          // x0 and y0 repeat the first one, so every index stays inside the bitmap.
		          int x2 = x + 1;
		          if (x2 >= srcWidth)
		        	  x2 = srcWidth - 1;
		          int x3 = x + 2;
		          if (x3 >= srcWidth)
		        	  x3 = srcWidth - 1;

		          int y0 = y < 1 ? 0 : y - 1;
		          int y2 = y + 1;
		          if (y2 >= srcHeight)
		        	  y2 = srcHeight - 1;
		          int y3 = y + 2;
		          if (y3 >= srcHeight)
		        	  y3 = srcHeight - 1;

		          // read the 4x4 neighbourhood, 12 values (blue, green, red per column) per row
		          for (int r = 0; r < 4; r++)
		          {
		        	  // r values 0 to 3 pick the clamped rows y-1, y, y+1 and y+2; multiplying by
		        	  // srcWidth gives each row's start index.
		        	  int row = (r == 0 ? y0 : r == 1 ? y : r == 2 ? y2 : y3) * srcWidth;
		        	  for (int c = 0; c < 4; c++)
		        	  {
		        		  // c picks the clamped columns the same way, so neighbour (c, r) lands at
		        		  // p[r*12 + c*3] and its weight is wcr.
		        		  int color = srcBmp[row + (c == 0 ? x0 : c == 1 ? x : c == 2 ? x2 : x3)];
		        		  int base = r * 12 + c * 3;
		        		  p[base] = color & 0xff;                  // blue 
		        		  p[base + 1] = (color >> 8) & 0xff;       // green 
		        		  p[base + 2] = (color >> 16) & 0xff;      // red 
		        	  }
		          }

		          // divide all results by 1024 because each weight was multiplied by 1024
		          int red = p[2] * w00 + p[14] * w01 + p[26] * w02 + p[38] * w03
		        		  + p[5] * w10 + p[17] * w11 + p[29] * w12 + p[41] * w13
		        		  + p[8] * w20 + p[20] * w21 + p[32] * w22 + p[44] * w23
		        		  + p[11] * w30 + p[23] * w31 + p[35] * w32 + p[47] * w33 >> 10;
		          // Negative weights can push a weighted sum outside 0..255 near sharp edges; the
		          // shift by 10 is arithmetic, so a negative sum stays negative until this clamp.
		          if (red > 255)
		        	  red = 255;
		          if (red < 0)
		        	  red = 0;

		          int green = p[1] * w00 + p[13] * w01 + p[25] * w02 + p[37] * w03
		        		  + p[4] * w10 + p[16] * w11 + p[28] * w12 + p[40] * w13
		        		  + p[7] * w20 + p[19] * w21 + p[31] * w22 + p[43] * w23
		        		  + p[10] * w30 + p[22] * w31 + p[34] * w32 + p[46] * w33 >> 10;
		          if (green > 255)
		        	  green = 255;
		          if (green < 0)
		        	  green = 0;

		          // After the further shift by 8 below, red lands in bits 16 to 23 and green in
		          // bits 8 to 15.
		          int redGreen = (red << 8) + green;

		          int blue = p[0] * w00 + p[12] * w01 + p[24] * w02 + p[36] * w03
		        		  + p[3] * w10 + p[15] * w11 + p[27] * w12 + p[39] * w13
		        		  + p[6] * w20 + p[18] * w21 + p[30] * w22 + p[42] * w23
		        		  + p[9] * w30 + p[21] * w31 + p[33] * w32 + p[45] * w33 >> 10;
		          if (blue > 255)
		        	  blue = 255;
		          if (blue < 0)
		        	  blue = 0;

		          // create the final pixel (ARGB)
		          dstBmp [i * destWidth + j] = (redGreen << 8) + blue | 0xff000000;           

		}
	}

	
}
	
	/**
	 * Runs a 3x3 filter over every pixel not on the border, reading only srcBmp and writing only
	 * dstBmp, so the two must be different arrays; filtering in place would feed already filtered
	 * values into later neighbourhoods. Border rows and columns are copied unchanged, each channel
	 * is computed separately and clamped to 0..255, and the centre pixel's alpha is kept. In every
	 * mode a flat area comes out unchanged. srcHeight must be at least 1 and both arrays must hold
	 * srcWidth*srcHeight values.
	 */
	public void applyKernel (int []srcBmp,int []dstBmp,int srcWidth,int srcHeight,int kernelMode)
	{
		// copy the border pixels, then filter the inner pixels with the 3x3 kernel selected by kernelMode
		
		for (int i = 0; i < srcWidth; i++)
		{
			// Copies the top and bottom rows; when srcHeight is 1 both statements write the same
			// row.
			dstBmp[i] = srcBmp[i];
			dstBmp [(srcHeight - 1) * srcWidth + i] = srcBmp [(srcHeight - 1) * srcWidth + i];
		}
			
		for (int j = 1; j < srcHeight - 1; j++)
		{
			// Copies the first and last column of each inner row, completing the border that the
			// filter loops never write.
			dstBmp[j * srcWidth] = srcBmp[j * srcWidth];
			dstBmp[(j + 1) * srcWidth - 1] = srcBmp[(j + 1) * srcWidth - 1];
		}
		
		// Mode 3 uses the kernel 1 -2 1 / -2 8 -2 / 1 -2 1, whose weights sum to 4, then divides
		// by 4.
		if (kernelMode == 3)
		{
			for (int y = 1; y < srcHeight - 1; y++)
				for (int x = 1; x < srcWidth - 1; x++)
			{
				int color1 = srcBmp[(y - 1) * srcWidth  + x - 1];
				int color2 = srcBmp[(y - 1) * srcWidth  + x];
				int color3 = srcBmp[(y - 1) * srcWidth  + x + 1];
				
				int color4 = srcBmp[(y) * srcWidth  + x - 1];
				int color5 = srcBmp[(y) * srcWidth  + x];
				int color6 = srcBmp[(y) * srcWidth  + x + 1];
				
				int color7 = srcBmp[(y + 1) * srcWidth  + x - 1];
				int color8 = srcBmp[(y + 1) * srcWidth  + x];
				int color9 = srcBmp[(y + 1) * srcWidth  + x + 1];

				// Shifting one or three bits less than the channel position and masking with
				// 0x01fe or 0x07f8 gives the green value already multiplied by 2 or by 8, the mask
				// dropping the stray low bits from blue. A flat green of 100 sums to 400 here, and
				// the shift by 2 restores 100.
				int  m =  ((color1 >> 8) & 0xff) - ((color2 >> 7) & 0x01fe) + ((color3 >> 8) & 0xff) - ((color4 >> 7) & 0x01fe) +
						  ((color5 >> 5) & 0x07f8) - ((color6 >> 7) & 0x01fe) +
		        		  ((color7 >> 8) & 0xff) - ((color8 >> 7) & 0x01fe) + ((color9 >> 8) & 0xff);
		       	  
				// Arithmetic shift, so a negative sum stays negative and is clamped to 0 next.
				m = m >> 2;
				if (m < 0)
					m = 0;
				if (m > 255)
					m = 255;	
		       
		       // calculate red 
		       
				int n =  ((color1 >> 16) & 0xff) - ((color2 >> 15) & 0x01fe) + ((color3 >> 16) & 0xff) - ((color4 >> 15) & 0x01fe) +
						 ((color5 >> 13) & 0x07f8) - ((color6 >> 15) & 0x01fe) +
		        		 ((color7 >> 16) & 0xff) - ((color8 >> 15) & 0x01fe) + ((color9 >> 16) & 0xff);
		      		   

				// Red goes through the same weighted sum and division by 4 as green.
				n = n >> 2;
				if (n < 0)
					n = 0;
				if (n > 255)
					n = 255;
		        
				// calculate alpha

				int p = color5 & 0xff000000;
		       
				// calculate blue

				int k =  ((color1 & 0xff) - (color2 & 0xff) * 2 + (color3 & 0xff) - (color4 & 0xff) * 2 +
		              (color5 & 0xff) * 8 - (color6 & 0xff) * 2  +
		              (color7 & 0xff) - (color8 & 0xff) * 2 + (color9 & 0xff)) >> 2;
			
		 
				// Blue uses the same kernel with plain multiplies, since blue already sits in the
				// low byte.
				if (k < 0)   // b
					k = 0;
				if (k > 255)
					k = 255;
		        
				// Red in bits 16 to 23, green in 8 to 15, blue in 0 to 7, plus the centre's alpha.
				dstBmp[y * srcWidth + x] = n << 16 | m << 8 | k | p;  
				}
		}
		else if (kernelMode == 2)
		{
			// Mode 2: m is the neighbour sum, edge neighbours weighted 2 and corners 1 for a total
			// of 12, minus 12 times the centre, and each channel becomes (2*centre - m)/2. A
			// centre of 100 with every neighbour at 80 gives m = 960 - 1200 = -240 and an output
			// of (200 + 240)/2 = 220.
			for (int y = 1; y < srcHeight - 1; y++)
				for (int x = 1; x < srcWidth - 1; x++)
			{
				int color1 = srcBmp[(y - 1) * srcWidth  + x - 1];
				int color2 = srcBmp[(y - 1) * srcWidth  + x];
				int color3 = srcBmp[(y - 1) * srcWidth  + x + 1];
				
				int color4 = srcBmp[(y) * srcWidth  + x - 1];
				int color5 = srcBmp[(y) * srcWidth  + x];
				int color6 = srcBmp[(y) * srcWidth  + x + 1];
				
				int color7 = srcBmp[(y + 1) * srcWidth  + x - 1];
				int color8 = srcBmp[(y + 1) * srcWidth  + x];
				int color9 = srcBmp[(y + 1) * srcWidth  + x + 1];

				// Green, with the doubled edge neighbours taken by the same shift-and-mask trick
				// as mode 3.
				int  m =  ((color1 >> 8) & 0xff) + ((color2 >> 7) & 0x01fe) + ((color3 >> 8) & 0xff) + ((color4 >> 7) & 0x01fe) +
						  ((color5 >> 8) & 0x00ff) * (-12) + ((color6 >> 7) & 0x01fe) +
		        		  ((color7 >> 8) & 0xff) + ((color8 >> 7) & 0x01fe) + ((color9 >> 8) & 0xff);
		       	  
				// Integer division here truncates toward zero, unlike the shifts used in mode 3.
				int n = ((color5 >> 7) & 0x01fe) - m;
				n = n / 2;
				if (n < 0)
					n = 0;
				if (n > 255)
					n = 255;

				// Alpha of the centre pixel, copied unchanged into the result.
				int p = color5 & 0xff000000;

				// m is reused for red with the same weights.
				m =  ((color1 >> 16) & 0xff) + ((color2 >> 15) & 0x01fe) + ((color3 >> 16) & 0xff) + ((color4 >> 15) & 0x01fe) +
						  ((color5 >> 16) & 0x00ff) * (-12) + ((color6 >> 15) & 0x01fe) +
		        		  ((color7 >> 16) & 0xff) + ((color8 >> 15) & 0x01fe) + ((color9 >> 16) & 0xff);

				// k holds red and goes to bits 16 to 23 below.
				int k = ((color5 >> 15) & 0x01fe) - m;
				k = k / 2;
				if (k < 0)
					k = 0;
				if (k > 255)
					k = 255;

				// For blue the subtraction from twice the centre is folded into one expression.
				m =  2 * (color5 & 0xff) - ((color1 & 0xff) + (color2 & 0xff) * 2 +  (color3 & 0xff) + (color4 & 0xff) * 2 +
						                    (color5 & 0xff) * (-12) +
					                      (color6 & 0xff) * 2 + (color7 & 0xff) + (color8 & 0xff) * 2 + (color9 & 0xff));
				
				m = m / 2;					

				if (m < 0)   
					m = 0;
				if (m > 255)
					m = 255;

			// combine the channels and keep alpha
				dstBmp[y * srcWidth + x] = m;
				// m ends up as blue, n as green and k as red.
				dstBmp[y * srcWidth + x] |= (n << 8);
				dstBmp[y * srcWidth + x] |= (k << 16);
				dstBmp[y * srcWidth + x] |= p;
				
			}

		}
		else
		{
			// Default mode, kernelMode 1 included: m is the sum of the eight neighbours minus 8
			// times the centre, and each channel becomes (5*centre - m)/5. A centre of 100 with
			// every neighbour at 80 gives m = 640 - 800 = -160 and (500 + 160)/5 = 132.
			for (int y = 1; y < srcHeight - 1; y++)
				for (int x = 1; x <  srcWidth - 1; x++)
			{
				int color1 = srcBmp[(y - 1) * srcWidth  + x - 1];
				int color2 = srcBmp[(y - 1) * srcWidth  + x];
				int color3 = srcBmp[(y - 1) * srcWidth  + x + 1];
				
				int color4 = srcBmp[(y) * srcWidth  + x - 1];
				int color5 = srcBmp[(y) * srcWidth  + x];
				int color6 = srcBmp[(y) * srcWidth  + x + 1];
				
				int color7 = srcBmp[(y + 1) * srcWidth  + x - 1];
				int color8 = srcBmp[(y + 1) * srcWidth  + x];
				int color9 = srcBmp[(y + 1) * srcWidth  + x + 1];
				
				int m = ((color1 >> 8) & 0xff) + ((color2 >> 8) & 0xff) + ((color3 >> 8) & 0xff) + ((color4 >> 8) & 0xff)
						+ ((color5 >> 8) & 0xff) * (-8) + ((color6 >> 8) & 0xff) + ((color7 >> 8) & 0xff) + ((color8 >> 8) & 0xff) + ((color9 >> 8) & 0xff);
				
				// Green: the centre minus a fifth of the Laplacian sum, truncated toward zero.
				int n = ((color5 >> 8) & 0xff) * 5 - m;
				n = n / 5;
				
				if (n < 0)
					n = 0;
				if (n > 255)
					n = 255;
				
				int p = color5 & 0xff000000;

				// m is reused for red with equal neighbour weights.
				m = ((color1 >> 16) & 0xff) + ((color2 >> 16) & 0xff) + ((color3 >> 16) & 0xff) + ((color4 >> 16) & 0xff)
						+ ((color5 >> 16) & 0xff) * (-8) + ((color6 >> 16) & 0xff) + ((color7 >> 16) & 0xff) + ((color8 >> 16) & 0xff) + ((color9 >> 16) & 0xff);
				
				int k = ((color5 >> 16) & 0xff) * 5 - m;
				k = k / 5;

				if (k < 0)
					k = 0;
				if (k > 255)
					k = 255;
				
				m = (color1 & 0xff) + (color2 & 0xff) + (color3 & 0xff) + (color4 & 0xff)
						+ (color5 & 0xff) * (-8) + (color6 & 0xff) + (color7 & 0xff) + (color8 & 0xff) + (color9 & 0xff);
				
				// For blue, m first holds the neighbour sum and is then replaced by five times the
				// centre minus that sum.
				m = (color5 & 0xff) * 5 - m;
				
				m = m / 5;					

				if (m < 0)
					m = 0;
				if (m > 255)
					m = 255;

				// combine the channels and keep alpha
				dstBmp[y * srcWidth + x] = m;
				// Same channel layout as mode 2: blue from m, green from n, red from k.
				dstBmp[y * srcWidth + x] |= (n << 8);
				dstBmp[y * srcWidth + x] |= (k << 16);
				dstBmp[y * srcWidth + x] |= p;
			}
		}
		return ;
	}

	/**
	 * Appends a raster image header and the packed pixels of bmp to the buffer. The target size is
	 * clamped to the bitmap's size but nothing is scaled, so only the top-left targetWidth by
	 * targetHeight region is sent. packBitmapRows classes each pixel as dark or light without
	 * dithering; a bitmap returned by processBitmap is already black and white and packs exactly.
	 * Any failure, including a checked IOException, is thrown onward unchanged.
	 */
	public void printBitmap(Bitmap bmp,int targetWidth , int targetHeight)
	{
		int      xwidth = 0;
		int      ywidth = 0;
		
		try {			
			// Clamping keeps the getPixels call in packBitmapRows inside the bitmap, which would
			// otherwise throw for a larger region.
			if (targetWidth > bmp.getWidth())
				targetWidth = bmp.getWidth();
			
			if (targetHeight > bmp.getHeight())
				targetHeight = bmp.getHeight();
				
			// Bytes per row, rounded up: a width of 100 needs 13 bytes, the last one holding 4
			// pixels.
			xwidth = (targetWidth + 7) / 8;
			ywidth = targetHeight;
		
			
			// GS v 0: raster bit image
	        byte[]     b = new byte[8];

	        b[0] = (byte) 0x1D;
	        b[1] = (byte) 0x76;
	        b[2] = (byte) 0x30;
	        b[3] = (byte) 0x00;     // m = 0
	       
	 	            
	 // xL xH yL yH: size of bitmap in bytes per row and rows
	        b[4] =  (byte) (xwidth % 256);

	        // Each size is sent low byte first: 13 bytes per row gives 13 and 0, and 300 rows
	        // gives 44 and 1.
	        b[5] = (byte) (xwidth / 256);
	        b[6] = (byte) (ywidth % 256);

	        b[7] = (byte) (ywidth / 256);
	       
	        // Writes the computed sizes to standard output on every call; the first value is bytes
	        // per row, not pixels.
	        System.out.printf("width=%d height=%d\n", xwidth, ywidth);
	     
	        // The header goes first; the data that follows is exactly xwidth*ywidth bytes,
	        // matching the size fields.
	        buffer.write(b);       	 
	    	        
	        buffer.write(packBitmapRows(bmp,targetWidth,targetHeight));
	        
		}  catch (Throwable e) {
			throw this.rethrow(e);
		}
		
      return;
	}
	
	/**
	 * Turns the top-left targetWidth by targetHeight region of bmp into rows of bits, most
	 * significant bit leftmost, with a set bit for each dark pixel. Each row takes (targetWidth +
	 * 7) / 8 bytes, and unused trailing bits stay 0.
	 */
	private byte[] packBitmapRows(Bitmap bmp,int targetWidth,int targetHeight)
	{
		int[]      srcBmp = new int[targetWidth * targetHeight];
		int        xwidth = (targetWidth + 7) / 8;
	
		// The stride equals targetWidth, so the region is copied densely and pixel (j, i) lands at
		// i*targetWidth + j.
		bmp.getPixels(srcBmp, 0, targetWidth, 0, 0, targetWidth, targetHeight);
		
		// Newly allocated, so every bit starts clear.
		byte[]     data = new byte[xwidth * targetHeight];

		for (int i = 0; i < targetHeight; i++)
		{
			// Mask of the next bit. mybyte starts at 0 for each row and each byte, and each bit is
			// set or cleared explicitly.
			int    b = 0x80;
			int    mybyte = 0;			
			
			for (int j = 0; j < targetWidth; j++)
			{
				// The light test compares the 24-bit RGB value as one number, so red dominates:
				// 0xFF0000 counts as light and stays blank while 0x808080 is dark and printed. A
				// pixel whose whole ARGB value is 0 also stays blank.
				int     myColor = srcBmp [i * targetWidth + j];
			
				// transparent and light pixels stay blank, dark pixels are printed
				if (myColor == 0)
					mybyte = mybyte & (~b);
				else
					if ((myColor & 0x00ffffff) >= 0x00c0c0c0)
						mybyte = mybyte & (~b);
					else
						mybyte = mybyte | b;
					
				// After eight pixels the mask shifts out to 0, so the byte is stored at column j/8
				// and the mask and byte start over.
				b = b >> 1;
				if (b == 0)
				{
					data [i * xwidth + j / 8] =  (byte) mybyte;
					b = 0x80;
					mybyte = 0;
				}
			}				
			// A width that is not a multiple of 8 leaves a partial byte, stored as the row's last
			// byte. With width 10 byte 0 is stored after pixel 7, and pixels 8 and 9 fill the top
			// two bits of byte 1.
			if (b != 0x80)
				data [i * xwidth + xwidth - 1] =  (byte) mybyte;
		}
		
		return data;
	}

	/**
	 * Values outside -255 to 255 reset brightness to 0, which makes adjustContrast return without
	 * changes.
	 */
	public void setBrightness(int n)
	{
		if  (n < -255 || n > 255)
			brightness = 0;
		else
			brightness = n;
		
		return;
	}
	 
	
	/**
	 * Stretches or compresses each RGB channel around 128 in place and keeps alpha. A positive
	 * contrastVal takes its factor from brightenTable, a negative one from darkenTable at index
	 * -contrastVal, and each channel becomes ((c - 128) * factor >> 10) + 128, clamped to 0..255.
	 * Zero, out-of-range values, a null array or a size outside 0..10000 leave the array
	 * untouched.
	 */
	public void adjustContrast(int[] srcBmp,int width,int height,int  contrastVal   ) 
	{
		     
			int k = 0,p,r,g,b;
			if  (contrastVal == 0 || contrastVal < -255 || contrastVal > 255)
				return ;				
			
			if  (srcBmp == null || width < 0 ||   width > 10000 || height < 0 || height > 10000)
				return ;
			
			// contrast factor, 1024 means unchanged
			if (contrastVal > 0)
				p =   brightenTable [contrastVal];
			else
				p =   darkenTable [-contrastVal];

			// With contrastVal 12 the factor is brightenTable[12] = 1124: a channel of 200 gives
			// 72*1124 = 80928, shifted to 79, so 207; a channel of 50 gives -87672, which the
			// arithmetic shift floors to -86, so 42.
			for (int i = 0; i < height; i++)
		         for (int j = 0; j < width; j++)
		         {
		        	k = i * width + j;
		        	
		        	int  color = srcBmp [k];

		        	// The product stays far inside the int range, since at most 128 is multiplied
		        	// by the largest table entry.
		        	r = (((color >> 16) & 0xff) - 128) * p;  
		            r >>= 10;
		            r += 128;
		        	
		            g = (((color >> 8) & 0xff) - 128) * p;  
		            g >>= 10;
		            g += 128;

		   
		       
		            b = ((color & 0xff) - 128) * p ;  
		            b >>= 10;
		            b += 128;

		         	
		            if (r < 0)
		            	r = 0;
		            else 
		            	if (r > 255)
		               		r = 255;
		              
		            if (g < 0)
		            	g = 0;
		            else 
		            	if (g > 255)
		               		g = 255;

		            if (b < 0)
		            	b = 0;
		            else 
		            	if (b > 255)
		               		b = 255;

		            // Rebuilt without alpha; the original alpha byte is ORed back in next.
		            color = (r << 16) | (g << 8) | b;
		            srcBmp[k] = (color | (srcBmp[k] & 0xff000000));
		         }
			return;

	} 
	
	/**
	 * Resamples srcBmp to destWidth by destHeight by blending the four source pixels around each
	 * sample point and writes opaque ARGB pixels into dstBmp. The source column and row come from
	 * integer division as in bicubicResize, and p4 and p3 are the fractional offsets across and
	 * down.
	 */
	public void bilinearResize(int []srcBmp,int srcWidth,int srcHeight,int[] dstBmp,int destWidth,int destHeight)
	{
		 	
		float  w2,p1,p2,p3,p4,p5;
		float   X_ratio = ((float)srcWidth)/((float)destWidth) ;
		float   Y_ratio = ((float)srcHeight)/((float)destHeight) ;
		int    a, c, x, y, x1,y1;
		int[] arr = new int[16];
		
		for (int i=0;i<destHeight;i++) 
		{  
		        for (int j=0;j<destWidth;j++) 
		        {
		            x = srcWidth * j/destWidth;
		            y = srcHeight * i/destHeight;
		            // For srcWidth 100, destWidth 40 and j 3, x is 7 and p4 is 7.5 - 7 = 0.5.
		            p4 = X_ratio * (float)j  - x ;
		            p3 = Y_ratio * (float)i  - y ;
		            // The four weights sum to 1: w2 for (x, y), p2 for (x+1, y), p1 for (x, y+1)
		            // and p5 for (x+1, y+1). With p4 0.25 and p3 0.5 they are 0.375, 0.125, 0.375
		            // and 0.125.
		            p5 = p4 * p3;
		            p1 = (1 - p4) * p3;
		            p2 = p4 * (1 - p3);
		            w2 = (1 - p4) * (1 - p3);

		            // On the last column or row the neighbour is clamped to the same pixel, so the
		            // blend falls back to the edge value.
		            x1 = x + 1;
		            if (x1 >= srcWidth)
		            	x1 = srcWidth - 1;

		            y1 = y + 1;
		            if (y1 >= srcHeight)
		              y1 = srcHeight - 1;

		            // y and y1 become row start offsets here, so the reads below only add the
		            // column.
		            y = y * srcWidth;
		            y1 = y1 * srcWidth;
		           
		            // Each corner's blue, green and red go to consecutive slots of arr starting at
		            // 0, 4, 8 and 12; alpha is not read.
		            a = srcBmp[y + x];
		            
		            arr[0] = a & 0xff;
		            arr[1] = (a >> 8) & 0xff;
		            arr[2] = (a >> 16) & 0xff;
		            
		            a = srcBmp[y + x1];
		            arr[4] =  a & 0xff;
		            arr[5] =  (a >> 8) & 0xff;
		            arr[6] =  (a >> 16) & 0xff;

		            a = srcBmp[y1 + x];
		            arr[8] =  a & 0xff;
		            arr[9] =  (a >> 8) & 0xff;
		            arr[10] = (a >> 16) & 0xff;

		            a = srcBmp[y1 + x1];
		            
		            arr[12] =  a & 0xff;
		            arr[13] =  (a >> 8) & 0xff;
		            arr[14] =  (a >> 16) & 0xff;

		    
		            // The float blend is truncated toward zero, not rounded, so 99.9 becomes 99.
		            int  k = (int)(((float)arr[0])*w2+((float)arr[4])*p2+((float)arr[8])*p1+((float)arr[12]) * p5);
		            if (k > 255)
		            	k = 255;
		            else
		              if (k < 0)
		            	  k = 0;

		            c = k;
		            
		            k  = (int)(((float)arr[1])*w2+((float)arr[5])*p2+((float)arr[9])*p1+((float)arr[13]) * p5);
		            if (k > 255)
		            	k = 255;
		            else
		              if (k < 0)
		            	  k = 0;
		            	
		            c = c | (k << 8);

		            k = (int)(((float)arr[2])*w2+((float)arr[6])*p2+((float)arr[10])*p1+((float)arr[14]) * p5);
		            if (k > 255)
		            	k = 255;
		            else
		              if (k < 0)
		            	  k = 0;

		            c = c | (k << 16);

		            // Alpha is forced to opaque whatever the source alpha was.
		            dstBmp[i  * destWidth + j] = c | 0xff000000; 		            
		        }
		}
	}
	
	/**
	 * Set output dithering mode
	 * 1 - Sierra
	 * 2 - Stucki
	 * 3 - Two row
	 * 4 - Floyd Steinberg variant
	 * 5 - Sierra Variant
	 * 6 - Stucki variant
	 * 7 - Two Row Variant
	 * any other value - Floyd Steinberg (Default) 
	 * 
	 * @param   nMode - the mode of dithering
	 */
	public void setDitherMode ( int nMode )
	{
		// Stored without any check; processBitmap maps values outside 1 to 7 to Floyd-Steinberg
		// when it runs.
		ditherMode = nMode;		
	}
	

	
	/**
	 * Runs the whole preparation pipeline and returns a new ARGB_8888 bitmap of targetWidth by
	 * targetHeight. Whichever branch is taken, the pixels to dither end up in pixls, which the
	 * dither step rewrites and createBitmap copies. Null or oversized input throws; the checked
	 * Exception passes through rethrow, so it reaches the caller without a throws clause.
	 */
	public Bitmap processBitmap(Bitmap srcBmp,int targetWidth, int targetHeight)
	{

		 try {


		         if  (srcBmp == null)
		                throw new NullPointerException("null srcBmp ");

		         // Sizes above 10000 on either side are refused before any array is allocated.
		         if ( srcBmp.getWidth() < 0  ||   srcBmp.getWidth() > 10000 || srcBmp.getHeight() < 0 || srcBmp.getHeight() > 10000)
		        	 throw new Exception("Bad srcBmp ");

		         int xSrc = 0;
		         int ySrc = 0;
		         xSrc  =  srcBmp.getWidth();
		         ySrc  = srcBmp.getHeight();
		   
		         // Both work arrays get max(width) times max(height) entries so either can hold
		         // the source or the resized image; a 200x100 source with a 384x50 target gives
		         // 384*100 = 38400.
		         int max = (targetWidth > xSrc ? targetWidth : xSrc);
		         
	             max *= (targetHeight > ySrc ? targetHeight : ySrc);
		         
		         int[] pixls = new int[max];

		         int[] myBmpData = new int[max];
		         
		         if (preProcess == true)
		         {
		        	 // Only the width decides whether to resample. When the widths match, the
		        	 // source keeps its own height, yet dithering and createBitmap use
		        	 // targetHeight; any extra rows are the array's zero entries, which the dither
		        	 // turns white because their alpha is 0.
		        	 if (srcBmp.getWidth() != targetWidth)   // must resize 
		        	 {
		        		// Read with stride equal to the source width, so the source is packed
		        		// densely at the start of pixls.
		        		srcBmp.getPixels(pixls, 0, srcBmp.getWidth(), 0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		          
		        		if (resampleMode == 1)   // bilinear resize
		        		{
		        			// Filtering first works at source resolution and moves the data pixls
		        			// to myBmpData and back; the other order filters the resized image.
		        			// Both orders leave the result in pixls.
		        			if ( filterFirst)
		        			{
		        				applyKernel(pixls,myBmpData, xSrc, ySrc,kernelMode);
		        				bilinearResize(myBmpData,xSrc,ySrc,pixls,targetWidth , targetHeight);
		        			}
		        			else
		        			{
		        				bilinearResize(pixls,xSrc,ySrc,myBmpData,targetWidth , targetHeight);
		        				applyKernel(myBmpData,pixls,targetWidth , targetHeight,kernelMode);
		        			}
		        		}
		        		else   // default is bicubic resize
		        		{
		        			// Same two orders as the bilinear branch, using bicubicResize.
		        			if ( filterFirst)
		        			{
		        				applyKernel(pixls,myBmpData, xSrc, ySrc,kernelMode);
		        				bicubicResize(myBmpData,xSrc,ySrc,pixls,targetWidth , targetHeight);
		        			}
		        			else
		        			{
		        				bicubicResize(pixls,xSrc,ySrc,myBmpData,targetWidth , targetHeight);
		        				applyKernel(myBmpData,pixls,targetWidth , targetHeight,kernelMode);
		        			}		        		
		        		}   // Bicubic
		        		// Contrast runs after resampling, so it covers the target size.
		        		adjustContrast(pixls,targetWidth, targetHeight,brightness);
		        	 }
		        	 else      // no need to resize , skip to filter
		        	 {
		        		 // Without a resize the source goes into myBmpData so that applyKernel,
		        		 // which needs separate input and output arrays, can write into pixls.
		        		 srcBmp.getPixels(myBmpData, 0, srcBmp.getWidth(), 0, 0, srcBmp.getWidth(), srcBmp.getHeight());  
		        		 applyKernel(myBmpData,pixls,xSrc, ySrc,kernelMode);
				  		// adjust contrast
		        		 adjustContrast(pixls,xSrc, ySrc,brightness);

		        	 }
		          }  //pre processing on
		         else  // no pre-processing
		         {
		        	 if (srcBmp.getWidth() != targetWidth)   // must resize 
		        	 {
		        		 // Read into myBmpData so the resize can write its result into pixls.
		        		 srcBmp.getPixels(myBmpData, 0, srcBmp.getWidth(), 0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		        		
		        		 if (resampleMode == 1)
		        			 bilinearResize(myBmpData,xSrc,ySrc,pixls,targetWidth , targetHeight);
		        		 else
		        			 bicubicResize(myBmpData,xSrc,ySrc,pixls,targetWidth , targetHeight);

		        		 adjustContrast(pixls,targetWidth, targetHeight,brightness);		        	
		        	 }
		        	 else
		        	 {
		        		 // With neither filter nor resize the source goes straight into pixls and
		        		 // only contrast is applied.
		        		 srcBmp.getPixels(pixls, 0, srcBmp.getWidth(), 0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		        		 adjustContrast(pixls,xSrc, ySrc,brightness);

		        	 }		        
		         }	

			     // Each dither receives the target size and the threshold field and rewrites pixls
			     // in place with 0xFFFFFFFF or 0xFF000000 values.
			     if (ditherMode == 1)
			    	 ditherSierra(pixls,targetWidth,targetHeight, threshold);
			     else
				 if (ditherMode == 2)
			    	 ditherStucki( pixls,targetWidth,targetHeight, threshold);
			     else
		 		 if (ditherMode == 3)
		 			ditherTwoRow( pixls,targetWidth,targetHeight, threshold);
		 		 else
			 	 if (ditherMode == 4)
					ditherFloydSteinbergVariant( pixls,targetWidth,targetHeight, threshold);
		 		 else
		         if (ditherMode == 5)
					ditherSierraVariant( pixls,targetWidth,targetHeight, threshold);
				 else
				 if (ditherMode == 6)
					ditherStuckiVariant( pixls,targetWidth,targetHeight, threshold);
				 else
				 if (ditherMode == 7)
					ditherTwoRowVariant( pixls,targetWidth,targetHeight, threshold);
				 else
					ditherFloydSteinberg(pixls,targetWidth,targetHeight, threshold);

			     // createBitmap copies pixls with stride targetWidth, so only the first
			     // targetWidth*targetHeight entries are used.
			     return Bitmap.createBitmap(pixls,targetWidth,targetHeight,Bitmap.Config.ARGB_8888);

		 } catch (Throwable e) {
				throw this.rethrow(e);
		 }
	}
	
	/**
	 * Converts packed ARGB pixels to black or white in place by error diffusion. The first pass
	 * composites each pixel onto white, computes luma with the 0.299, 0.587 and 0.114 weights,
	 * applies the threshold curve and stores the clamped 0..255 value back in the same slot. The
	 * second pass visits pixels in scan order, writes opaque white or black and pushes the
	 * leftover error onto unvisited neighbours. Exceptions, such as an index error when w*h
	 * exceeds the array, are printed and swallowed, leaving the array partly converted.
	 */
	public void ditherSierra ( int input[],int w,int h,int threshold)
	{
		/**********************************************************************
		 *  The dithering matrix of Sierra  algorithm
		 *  
		 *  							    X 5 3
		 *  							2 4 5 4 2      32
		 *  						          2 3 2 
		 */

		    if  (threshold < -255)
		          threshold = -255;

		        // threshold is a local copy, so this clamp does not change the field.
		        if  (threshold > 255)
		               threshold = 255;

		   try {


		         // k is recomputed from i and j for every pixel, so its initial value does not
		         // matter.
		         for (int i = 0, k = 0; i < h; i++)
		         {
		              for (int j = 0; j < w; j++)
		              {
		            	  k = i * w + j;
		            	  
		                  int rgb =  input [k];
		                  // The shift by 24 is arithmetic, so the mask is needed to get alpha as
		                  // 0..255.
		                  int a = rgb >> 24 & 0xFF;
		                  int r = rgb >> 16 & 0xFF;
		                  int g = rgb  >> 8 & 0xFF;
		                  int b =  rgb & 0xFF;
		              
		                  // blend a pixel that is not fully opaque onto white
		                  if (a != 255)
		                  {
		                	  // Alpha 128 over a red of 0 gives (0 + 127*255)/255 = 127; alpha 0
		                	  // always gives 255, so fully transparent pixels become white.
		                	  int tmp = (255 - a)* 255;
		                	  r = (r * a + tmp) / 255;
		                	  g = (g * a + tmp) / 255;
		                	  b = (b * a + tmp) / 255;
		                  }


		                  float  gray = (float)r * 0.299f + (float)g * 0.587f + (float)b * 0.114f;
		                  
		                  int Luma = 0;

		                 

		                  // Threshold 128 leaves luma unchanged; lower values multiply it by 1 +
		                  // (128 - threshold)/128, so threshold 64 turns gray 100 into 150.
		                  if (threshold <= 128)
		                  {
		                	  float gama = 1 + (128 - threshold) / (float)128;
		                	  Luma = (int)(gray * gama);
		                  }
		                  else
		                  {
		                	  // Higher values scale and then subtract, darkening mid-tones:
		                	  // threshold 192 turns gray 100 into 150 - 128 = 22.
		                	  Luma = (int)(gray * threshold / 128 - (threshold - 128) * 2);
		                  }
		                
		                  if (Luma < 0)
		                	  Luma = 0;
		                  if (Luma > 255)
		                	  Luma = 255;
		                  
		                  // luma is in the 0 - 255 range   
		               
		                  input[k] = Luma;
						}

				}    

				// Error only reaches pixels later in scan order, so pixels already visited keep
				// their final colour while later ones still hold luma plus accumulated error.
				for (int i = 0, k = 0; i < h; i++)
				{
					for (int j = 0; j < w; j++)
					{
						k = i * w + j;

						// set the pixel to black or white at 127 and spread the remaining error
					
						int Lum = input[k];
						
						int Error;
						// Accumulated error can push a value outside 0..255; a white pixel's error
						// is capped at 0 and a black pixel's floored at 0, so any overshoot beyond
						// the range is dropped.
						if (Lum > 127)
						{
							input[k] = 0xFFFFFFFF;
							Error = Lum - 255;
							if (Error > 0)
								Error = 0;
						}
						else
						{
							input[k] = 0xFF000000;
							Error = Lum;
							if (Error < 0)
								   Error = 0;
						}

						// Adding 16 before the shift rounds each share to the nearest 32nd: an
						// error of 100 gives (500 + 16) >> 5 = 16 here. Negative errors from white
						// pixels round toward negative infinity.
						if (j < w - 1)
							input[k + 1] = input[k + 1] + ((5 * Error + 16) >> 5);

						if (j < w - 2)
							input[k + 2] = input[k + 2] +  ((3 * Error + 16) >> 5);


						// Shares that would fall outside the image are skipped, not redistributed,
						// so some error is lost at the edges.
						if (i < h - 1)
						{
							if (j > 0)
							{
								if (j > 1)
								   input[k + w - 2] = input[k + w - 2] +  ((2 * Error + 16) >> 5);

								input[k + w - 1] = input[k + w - 1] + ((4 * Error + 16) >> 5);
							}

							input[k + w] = input[k + w] + ((5 * Error + 16) >> 5);

							if (j < w - 1)
								 input[k + w + 1] =  input[k + w + 1] + ((4 * Error + 16) >> 5);

							if (j < w - 2)
								 input[k + w + 2] =  input[k + w + 2] + ((2 * Error + 16) >> 5);

							// Two rows down the pixel below-left, below and below-right get 2, 3
							// and 2 parts.
							if (i < h - 2)
							{
								if (j != 0)
									input[k + 2 * w - 1] = input[k + 2 * w - 1] + ((2 * Error + 16) >> 5);


								input[k + 2 * w] = input[k + 2 * w] + ((3 * Error + 16) >> 5);

								if (j < w - 1)
									 input[k + 2 * w + 1] = input[k + 2 * w + 1] + ((2 * Error + 16) >> 5);
							}
						}
					}
				}

		    } catch (Exception e ) {

		          e.printStackTrace();

		       }
	}

	/**
	 * Performs the same two passes as ditherSierra, with the same luma curve, 32-part weights and
	 * edge handling; ditherMode 5 selects it.
	 */
	public void ditherSierraVariant ( int input[],int w,int h,int threshold)
	{
		/**********************************************************************
		 *  The dithering matrix of Sierra Variation algorithm
		 *  
		 *  							    X 5 3
		 *  							2 4 5 4 2      32
		 *  						          2 3 2 
		 */

		    if  (threshold < -255)
		          threshold = -255;

		        if  (threshold > 255)
		               threshold = 255;

		   try {


		         for (int i = 0, k = 0; i < h; i++)
		         {
		              for (int j = 0; j < w; j++)
		              {
		            	  k = i * w + j;
		            	  
		                  int rgb =  input [k];
		                  int a = rgb >> 24 & 0xFF;
		                  int r = rgb >> 16 & 0xFF;
		                  int g = rgb  >> 8 & 0xFF;
		                  int b =  rgb & 0xFF;
		              
		                  // blend a pixel that is not fully opaque onto white
		                  if (a != 255)
		                  {
		                	  // Integer compositing truncates: alpha 200 over a channel of 100
		                	  // gives (20000 + 55*255)/255 = 133.
		                	  int tmp = (255 - a)* 255;
		                	  r = (r * a + tmp) / 255;
		                	  g = (g * a + tmp) / 255;
		                	  b = (b * a + tmp) / 255;
		                  }


		                  float  gray = (float)r * 0.299f + (float)g * 0.587f + (float)b * 0.114f;
		                  
		                  int Luma = 0;

		                 

		                  if (threshold <= 128)
		                  {
		                	  float gama = 1 + (128 - threshold) / (float)128;
		                	  Luma = (int)(gray * gama);
		                  }
		                  else
		                  {
		                	  // For any threshold above 128, gray 255 maps to 256 - threshold/128,
		                	  // just under 255, so white stays white while darker grays fall
		                	  // faster: at threshold 255, gray 128 drops to 1.
		                	  Luma = (int)(gray * threshold / 128 - (threshold - 128) * 2);
		                  }
		                
		                  if (Luma < 0)
		                	  Luma = 0;
		                  if (Luma > 255)
		                	  Luma = 255;
		                  
		                  // luma is in the 0 - 255 range   
		               
		                  input[k] = Luma;
						}

				}    

		        // The conversion pass must finish before this one, because errors are added to
		        // luma values, not to packed colours.
		        for (int i = 0, k = 0; i < h; i++)
				{
					for (int j = 0; j < w; j++)
					{
						k = i * w + j;

						// set the pixel to black or white at 127 and spread the remaining error
					
						int Lum = input[k];
						
						int Error;
						if (Lum > 127)
						{
							input[k] = 0xFFFFFFFF;
							Error = Lum - 255;
							if (Error > 0)
								Error = 0;
						}
						else
						{
							input[k] = 0xFF000000;
							Error = Lum;
							if (Error < 0)
								   Error = 0;
						}

						if (j < w - 1)
							input[k + 1] = input[k + 1] + ((5 * Error + 16) >> 5);

						if (j < w - 2)
							input[k + 2] = input[k + 2] +  ((3 * Error + 16) >> 5);


						if (i < h - 1)
						{
							if (j > 0)
							{
								if (j > 1)
								   input[k + w - 2] = input[k + w - 2] +  ((2 * Error + 16) >> 5);

								input[k + w - 1] = input[k + w - 1] + ((4 * Error + 16) >> 5);
							}

							input[k + w] = input[k + w] + ((5 * Error + 16) >> 5);

							if (j < w - 1)
								 input[k + w + 1] =  input[k + w + 1] + ((4 * Error + 16) >> 5);

							if (j < w - 2)
								 input[k + w + 2] =  input[k + w + 2] + ((2 * Error + 16) >> 5);

							// The third row gets shares only when it exists, and the below-left
							// one only when j is not 0.
							if (i < h - 2)
							{
								if (j != 0)
									input[k + 2 * w - 1] = input[k + 2 * w - 1] + ((2 * Error + 16) >> 5);


								input[k + 2 * w] = input[k + 2 * w] + ((3 * Error + 16) >> 5);

								if (j < w - 1)
									 input[k + 2 * w + 1] = input[k + 2 * w + 1] + ((2 * Error + 16) >> 5);
							}
						}
					}
				}

		    } catch (Exception e ) {

		          e.printStackTrace();

		       }
	}

	/**
	 * Two-pass dither like ditherSierra, but the second pass spreads error over two rows only, in
	 * sixteenths: 4 and 3 to the right, then 1, 2, 3, 2, 1 on the next row. Adding 8 before the
	 * shift rounds to the nearest 16th, so an error of 100 sends 25 right, 19 two to the right, 13
	 * below-left and 19 straight below.
	 */
	public void ditherStucki( int input[],int w,int h,int threshold)
	{
		/**********************************************************************
		 *  The dithering matrix of Stucki algorithm
		 *  
		 * 							     X 4 3
		 *  							 1 2 3 2 1     16
		 */

		    if  (threshold < -255)
		          threshold = -255;

		        if  (threshold > 255)
		               threshold = 255;

		   try {


		         for (int i = 0, k = 0; i < h; i++)
		         {
		              for (int j = 0; j < w; j++)
		              {
		            	  k = i * w + j;
		            	  
		                  int rgb =  input [k];
		                  int a = rgb >> 24 & 0xFF;
		                  int r = rgb >> 16 & 0xFF;
		                  int g = rgb  >> 8 & 0xFF;
		                  int b =  rgb & 0xFF;
		              
		                  // blend a pixel that is not fully opaque onto white
		                  if (a != 255)
		                  {
		                	  int tmp = (255 - a)* 255;
		                	  r = (r * a + tmp) / 255;
		                	  g = (g * a + tmp) / 255;
		                	  b = (b * a + tmp) / 255;
		                  }


		                  float  gray = (float)r * 0.299f + (float)g * 0.587f + (float)b * 0.114f;
		                  
		                  int Luma = 0;

		                 

		                  if (threshold <= 128)
		                  {
		                	  float gama = 1 + (128 - threshold) / (float)128;
		                	  Luma = (int)(gray * gama);
		                  }
		                  else
		                  {
		                	  Luma = (int)(gray * threshold / 128 - (threshold - 128) * 2);
		                  }
		                
		                  if (Luma < 0)
		                	  Luma = 0;
		                  if (Luma > 255)
		                	  Luma = 255;
		                  
		                  // luma is in the 0 - 255 range   
		               
		                  input[k] = Luma;
						}

				}    

				// Scan order again guarantees that every pixel receiving error has not been
				// visited yet.
				for (int i = 0, k = 0; i < h; i++)
				{
					for (int j = 0; j < w; j++)
					{
						k = i * w + j;

						// set the pixel to black or white at 127 and spread the remaining error
					
						int Lum = input[k];
						
						int Error;
						if (Lum > 127)
						{
							input[k] = 0xFFFFFFFF;
							Error = Lum - 255;
							if (Error > 0)
								Error = 0;
						}
						else
						{
							input[k] = 0xFF000000;
							Error = Lum;
							if (Error < 0)
								   Error = 0;
						}

						// The right-hand shares need j < w - 1 and j < w - 2 so they stay in the
						// current row.
						if (j < w - 1)
							input[k + 1] = input[k + 1] + ((4 * Error + 8) >> 4);

						if (j < w - 2)
							input[k + 2] = input[k + 2] +  ((3 * Error + 8) >> 4);


						if (i < h - 1)
						{
							if (j > 0)
							{
								// The share two columns to the left needs j > 1 so its index stays
								// inside the next row.
								if (j > 1)
								   input[k + w - 2] = input[k + w - 2] +  ((Error + 8) >> 4);

								input[k + w - 1] = input[k + w - 1] + ((2 * Error + 8) >> 4);
							}

							// The pixel straight below always exists here because i < h - 1.
							input[k + w] = input[k + w] + ((3 * Error + 8) >> 4);

							if (j < w - 1)
								 input[k + w + 1] =  input[k + w + 1] + ((2 * Error + 8) >> 4);

							if (j < w - 2)
								 input[k + w + 2] =  input[k + w + 2] + ((Error + 8) >> 4);

							
						}
					}
				}
				   
		    } catch (Exception e ) {

		          e.printStackTrace();

		       }
	}

	/**
	 * Same luma conversion and two-row 16-part weights as ditherStucki; ditherMode 6 selects it.
	 */
	public void ditherStuckiVariant( int input[],int w,int h,int threshold)
	{
		/**********************************************************************
		 *  The dithering matrix of Stucki Variation algorithm
		 *  
		 * 							     X 4 3
		 *  							 1 2 3 2 1     16
		 */

		    if  (threshold < -255)
		          threshold = -255;

		        if  (threshold > 255)
		               threshold = 255;

		   try {


		         for (int i = 0, k = 0; i < h; i++)
		         {
		              for (int j = 0; j < w; j++)
		              {
		            	  k = i * w + j;
		            	  
		                  int rgb =  input [k];
		                  int a = rgb >> 24 & 0xFF;
		                  int r = rgb >> 16 & 0xFF;
		                  int g = rgb  >> 8 & 0xFF;
		                  int b =  rgb & 0xFF;
		              
		                  // blend a pixel that is not fully opaque onto white
		                  if (a != 255)
		                  {
		                	  // A fully transparent pixel gives tmp = 65025, which makes every
		                	  // channel exactly 255.
		                	  int tmp = (255 - a)* 255;
		                	  r = (r * a + tmp) / 255;
		                	  g = (g * a + tmp) / 255;
		                	  b = (b * a + tmp) / 255;
		                  }


		                  float  gray = (float)r * 0.299f + (float)g * 0.587f + (float)b * 0.114f;
		                  
		                  int Luma = 0;

		                 

		                  if (threshold <= 128)
		                  {
		                	  float gama = 1 + (128 - threshold) / (float)128;
		                	  Luma = (int)(gray * gama);
		                  }
		                  else
		                  {
		                	  Luma = (int)(gray * threshold / 128 - (threshold - 128) * 2);
		                  }
		                
		                  if (Luma < 0)
		                	  Luma = 0;
		                  if (Luma > 255)
		                	  Luma = 255;
		                  
		                  // luma is in the 0 - 255 range   
		               
		                  input[k] = Luma;
						}

				}    

				for (int i = 0, k = 0; i < h; i++)
				{
					for (int j = 0; j < w; j++)
					{
						k = i * w + j;

						// set the pixel to black or white at 127 and spread the remaining error
					
						int Lum = input[k];
						
						int Error;
						// Luma 127 becomes black carrying an error of 127; 128 becomes white
						// carrying -127.
						if (Lum > 127)
						{
							input[k] = 0xFFFFFFFF;
							Error = Lum - 255;
							if (Error > 0)
								Error = 0;
						}
						else
						{
							input[k] = 0xFF000000;
							Error = Lum;
							if (Error < 0)
								   Error = 0;
						}

						if (j < w - 1)
							input[k + 1] = input[k + 1] + ((4 * Error + 8) >> 4);

						if (j < w - 2)
							input[k + 2] = input[k + 2] +  ((3 * Error + 8) >> 4);


						if (i < h - 1)
						{
							if (j > 0)
							{
								if (j > 1)
								   input[k + w - 2] = input[k + w - 2] +  ((Error + 8) >> 4);

								input[k + w - 1] = input[k + w - 1] + ((2 * Error + 8) >> 4);
							}

							input[k + w] = input[k + w] + ((3 * Error + 8) >> 4);

							if (j < w - 1)
								 input[k + w + 1] =  input[k + w + 1] + ((2 * Error + 8) >> 4);

							// The farthest share on the next row gets one part and needs j < w -
							// 2.
							if (j < w - 2)
								 input[k + w + 2] =  input[k + w + 2] + ((Error + 8) >> 4);

							
						}
					}
				}
				   
		    } catch (Exception e ) {

		          e.printStackTrace();

		       }
		
		
	}

	/**
	 * Two-pass dither whose second pass sends half the error right and a quarter each below-left
	 * and straight below, with nothing below-right. Adding 2 before the shift rounds to the
	 * nearest quarter, so an error of 100 gives 50, 25 and 25.
	 */
	public void ditherTwoRow ( int input[],int w,int h,int threshold)
	{
		/**********************************************************************
		 *  The dithering matrix of TwoRow algorithm
		 *  
		 * 							     X 2 
		 *  							1 1 0     4
		 *  		  
		 */

		    if  (threshold < -255)
		          threshold = -255;

		        if  (threshold > 255)
		               threshold = 255;

		   try {


		         for (int i = 0, k = 0; i < h; i++)
		         {
		              for (int j = 0; j < w; j++)
		              {
		            	  k = i * w + j;
		            	  
		                  int rgb =  input [k];
		                  int a = rgb >> 24 & 0xFF;
		                  int r = rgb >> 16 & 0xFF;
		                  int g = rgb  >> 8 & 0xFF;
		                  int b =  rgb & 0xFF;
		              
		                  // blend a pixel that is not fully opaque onto white
		                  if (a != 255)
		                  {
		                	  int tmp = (255 - a)* 255;
		                	  r = (r * a + tmp) / 255;
		                	  g = (g * a + tmp) / 255;
		                	  b = (b * a + tmp) / 255;
		                  }


		                  float  gray = (float)r * 0.299f + (float)g * 0.587f + (float)b * 0.114f;
		                  
		                  int Luma = 0;

		                 

		                  // Negative thresholds keep raising the gain: at -255 it is 1 + 383/128,
		                  // about 3.99, so any gray above about 64 saturates at 255.
		                  if (threshold <= 128)
		                  {
		                	  float gama = 1 + (128 - threshold) / (float)128;
		                	  Luma = (int)(gray * gama);
		                  }
		                  else
		                  {
		                	  Luma = (int)(gray * threshold / 128 - (threshold - 128) * 2);
		                  }
		                
		                  if (Luma < 0)
		                	  Luma = 0;
		                  if (Luma > 255)
		                	  Luma = 255;
		                  
		                  // luma is in the 0 - 255 range   
		               
		                  input[k] = Luma;
						}

				}    

				for (int i = 0, k = 0; i < h; i++)
				{
					for (int j = 0; j < w; j++)
					{
						k = i * w + j;

						// set the pixel to black or white at 127 and spread the remaining error
					
						int Lum = input[k];
						
						int Error;
						if (Lum > 127)
						{
							input[k] = 0xFFFFFFFF;
							Error = Lum - 255;
							if (Error > 0)
								Error = 0;
						}
						else
						{
							input[k] = 0xFF000000;
							Error = Lum;
							if (Error < 0)
								   Error = 0;
						}

						// The right share needs j < w - 1; on the last column that half of the
						// error is lost.
						if (j < w - 1)
							input[k + 1] = input[k + 1] + ((2 * Error + 2) >> 2);

						// On the last row nothing goes downward, and on the first column the
						// below-left share is dropped.
						if (i < h - 1)
						{
							if (j > 0)
							{
								input[k + w - 1] = input[k + w - 1] + ((Error  + 2) >> 2);
							}

							input[k + w] = input[k + w] + ((Error + 2) >> 2);

						}
					}
				}
				   
		    } catch (Exception e ) {

		          e.printStackTrace();

		       }
	}

	/**
	 * Same luma curve and quarter-based weights as ditherTwoRow; ditherMode 7 selects this one and
	 * 3 the other.
	 */
	public void ditherTwoRowVariant( int input[],int w,int h,int threshold)
	{
		/**********************************************************************
		 *  The dithering matrix of Two Row Variation algorithm
		 *  
		 * 							     X 2 
		 *  							1 1 0     4
		 *  		  
		 */

		    if  (threshold < -255)
		          threshold = -255;

		        if  (threshold > 255)
		               threshold = 255;

		   try {


		         for (int i = 0, k = 0; i < h; i++)
		         {
		              for (int j = 0; j < w; j++)
		              {
		            	  k = i * w + j;
		            	  
		                  int rgb =  input [k];
		                  int a = rgb >> 24 & 0xFF;
		                  int r = rgb >> 16 & 0xFF;
		                  int g = rgb  >> 8 & 0xFF;
		                  int b =  rgb & 0xFF;
		              
		                  // blend a pixel that is not fully opaque onto white
		                  if (a != 255)
		                  {
		                	  int tmp = (255 - a)* 255;
		                	  r = (r * a + tmp) / 255;
		                	  g = (g * a + tmp) / 255;
		                	  b = (b * a + tmp) / 255;
		                  }


		                  float  gray = (float)r * 0.299f + (float)g * 0.587f + (float)b * 0.114f;
		                  
		                  int Luma = 0;

		                 

		                  if (threshold <= 128)
		                  {
		                	  float gama = 1 + (128 - threshold) / (float)128;
		                	  Luma = (int)(gray * gama);
		                  }
		                  else
		                  {
		                	  Luma = (int)(gray * threshold / 128 - (threshold - 128) * 2);
		                  }
		                
		                  if (Luma < 0)
		                	  Luma = 0;
		                  if (Luma > 255)
		                	  Luma = 255;
		                  
		                  // luma is in the 0 - 255 range   
		               
		                  input[k] = Luma;
						}

				}    

				for (int i = 0, k = 0; i < h; i++)
				{
					for (int j = 0; j < w; j++)
					{
						k = i * w + j;

						// set the pixel to black or white at 127 and spread the remaining error
					
						int Lum = input[k];
						
						int Error;
						if (Lum > 127)
						{
							input[k] = 0xFFFFFFFF;
							Error = Lum - 255;
							if (Error > 0)
								Error = 0;
						}
						else
						{
							input[k] = 0xFF000000;
							Error = Lum;
							if (Error < 0)
								   Error = 0;
						}

						// Half the error goes right, rounded to the nearest quarter before
						// halving: an error of -60 gives (-120 + 2) >> 2 = -30.
						if (j < w - 1)
							input[k + 1] = input[k + 1] + ((2 * Error + 2) >> 2);

						if (i < h - 1)
						{
							if (j > 0)
							{
								input[k + w - 1] = input[k + w - 1] + ((Error  + 2) >> 2);
							}

							input[k + w] = input[k + w] + ((Error + 2) >> 2);

						}
					}
				}
				   
		    } catch (Exception e ) {

		          e.printStackTrace();

		       }
		
	}

	/**
	 * Two-pass dither with the 7, 3, 5, 1 sixteenths spread to the right neighbour and three
	 * pixels on the next row. It runs for any ditherMode outside 1 to 7, including the field's
	 * default 0.
	 */
	public void ditherFloydSteinberg ( int input[],int w,int h,int threshold)
	{
		/**********************************************************************
		 *  The dithering matrix of Floyd_Steinberg  
		 *  
		 *  								X 7
		 * 							3 5 1        16
		 *  
		 */

		    if  (threshold < -255)
		          threshold = -255;

		        if  (threshold > 255)
		               threshold = 255;

		   try {


		         for (int i = 0, k = 0; i < h; i++)
		         {
		              for (int j = 0; j < w; j++)
		              {
		            	  k = i * w + j;
		            	  
		                  int rgb =  input [k];
		                  int a = rgb >> 24 & 0xFF;
		                  int r = rgb >> 16 & 0xFF;
		                  int g = rgb  >> 8 & 0xFF;
		                  int b =  rgb & 0xFF;
		              
		                  // blend a pixel that is not fully opaque onto white
		                  if (a != 255)
		                  {
		                	  int tmp = (255 - a)* 255;
		                	  r = (r * a + tmp) / 255;
		                	  g = (g * a + tmp) / 255;
		                	  b = (b * a + tmp) / 255;
		                  }


		                  float  gray = (float)r * 0.299f + (float)g * 0.587f + (float)b * 0.114f;
		                  
		                  int Luma = 0;

		                 

		                  if (threshold <= 128)
		                  {
		                	  float gama = 1 + (128 - threshold) / (float)128;
		                	  Luma = (int)(gray * gama);
		                  }
		                  else
		                  {
		                	  Luma = (int)(gray * threshold / 128 - (threshold - 128) * 2);
		                  }
		                
		                  if (Luma < 0)
		                	  Luma = 0;
		                  if (Luma > 255)
		                	  Luma = 255;
		                  
		                  // luma is in the 0 - 255 range   
		               
		                  input[k] = Luma;
						}

				}    

			
				// An error of 100 sends (700 + 8) >> 4 = 44 right, 19 below-left, 31 below and 6
				// below-right, 100 in total; rounding does not always conserve the sum exactly.
				for (int i = 0, k = 0; i < h; i++)
				{
					for (int j = 0; j < w; j++)
					{
						k = i * w + j;

						int Lum = input[k];
					
						int Error;
						if (Lum > 127)
						{
							input[k] = 0xFFFFFFFF;
							Error = Lum - 255;
							if (Error > 0)
								Error = 0;
						}
						else
						{
							input[k] = 0xFF000000;
							Error = Lum;
							if (Error < 0)
								   Error = 0;
						}

						if (j < w - 1)
							input[k + 1] = input[k + 1] +((7 * Error + 8) >> 4);

						// On the last row only the right neighbour receives error.
						if (i < h - 1)
						{
							if (j != 0)
								input[k + w - 1] = input[k + w - 1] + ((3 * Error + 8) >> 4);

							input[k + w] = input[k + w] + ((5 * Error + 8) >> 4);

							if (j < w - 1)
								 input[k + w + 1] = input[k + w + 1] + ((Error + 8) >> 4);

						}
					}
				}
				   
		    } catch (Exception e ) {

		          e.printStackTrace();

		       }		
	}

	/**
	 * Same weights and edge handling as ditherFloydSteinberg; ditherMode 4 selects it.
	 */
	public void ditherFloydSteinbergVariant ( int input[],int w,int h,int threshold)
	{
		/**********************************************************************
		 *  The dithering matrix of Floyd Steinberg Variantion algorithm
		 *  
		 *  								X 7
		 * 							3 5 1        16
		 */

		    if  (threshold < -255)
		          threshold = -255;

		        if  (threshold > 255)
		               threshold = 255;

		   try {


		         for (int i = 0, k = 0; i < h; i++)
		         {
		              for (int j = 0; j < w; j++)
		              {
		            	  k = i * w + j;
		            	  
		                  int rgb =  input [k];
		                  int a = rgb >> 24 & 0xFF;
		                  int r = rgb >> 16 & 0xFF;
		                  int g = rgb  >> 8 & 0xFF;
		                  int b =  rgb & 0xFF;
		              
		                  // blend a pixel that is not fully opaque onto white
		                  if (a != 255)
		                  {
		                	  int tmp = (255 - a)* 255;
		                	  r = (r * a + tmp) / 255;
		                	  g = (g * a + tmp) / 255;
		                	  b = (b * a + tmp) / 255;
		                  }


		                  float  gray = (float)r * 0.299f + (float)g * 0.587f + (float)b * 0.114f;
		                  
		                  int Luma = 0;

		                 

		                  if (threshold <= 128)
		                  {
		                	  float gama = 1 + (128 - threshold) / (float)128;
		                	  Luma = (int)(gray * gama);
		                  }
		                  else
		                  {
		                	  // Above 128 the curve is a straight line with slope threshold/128
		                	  // shifted down by 2*(threshold - 128), clamped right after.
		                	  Luma = (int)(gray * threshold / 128 - (threshold - 128) * 2);
		                  }
		                
		                  if (Luma < 0)
		                	  Luma = 0;
		                  if (Luma > 255)
		                	  Luma = 255;
		                  
		                  // luma is in the 0 - 255 range   
		               
		                  input[k] = Luma;
						}

				}    

				for (int i = 0, k = 0; i < h; i++)
				{
					for (int j = 0; j < w; j++)
					{
						k = i * w + j;

						// set the pixel to black or white at 127 and spread the remaining error
					
						int Lum = input[k];
						
						int Error;
						if (Lum > 127)
						{
							input[k] = 0xFFFFFFFF;
							Error = Lum - 255;
							if (Error > 0)
								Error = 0;
						}
						else
						{
							input[k] = 0xFF000000;
							Error = Lum;
							if (Error < 0)
								   Error = 0;
						}

						// The right neighbour gets seven sixteenths; an error of 50 gives (350 +
						// 8) >> 4 = 22.
						if (j < w - 1)
							input[k + 1] = input[k + 1] + ((7 * Error + 8) >> 4);

						if (i < h - 1)
						{
							if (j != 0)
								input[k + w - 1] = input[k + w - 1] + ((3 * Error + 8) >> 4);


							input[k +  w] =  input[k + w] + ((5 * Error + 8) >> 4);

							if (j < w - 1)
								 input[k + w + 1] = input[k + w + 1] + ((Error + 8) >> 4);

						}
					}
				}
				   
		    } catch (Exception e ) {

		          e.printStackTrace();

		       }
	
	}

	/**
	 * Returns the code given to the constructor.
	 */
	public String getModelCode()
	{
		return this.modelCode;
	}

	/**
	 * Throws thr unchanged, checked or not. T is erased at run time, so the cast does nothing and
	 * the compiler accepts a checked exception with no throws clause; the RuntimeException return
	 * type lets call sites write throw rethrow(e) so the compiler sees the branch end. It never
	 * actually returns.
	 */
	@SuppressWarnings("unchecked")
	 private static <T extends Throwable> RuntimeException rethrow(final Throwable thr) throws T
	{
			   throw (T) thr;      // rely on vacuous cast
	 }


}
