package app.paint;

/** Encapsulates everything that has to do with the DCT transformation and quantization.
 */
class JpegDctCodec
{
   /** block size */
   public int blockSize = 8;

   // quality parameter
   public int quality = 80;

   // quantization tables
   public Object[] quantTables = new Object[2];

   // scaling tables
   public Object[] scaleTables = new Object[2];

   // luminance quantization table
   public int[] lumaQuant = new int[blockSize*blockSize];

   // luminance scaling table
   public double[] lumaScale = new double[blockSize*blockSize];

   // chrominance quantization table
   public int[] chromaQuant = new int[blockSize*blockSize];

   // chrominance scaling table
   public double[] chromaScale = new double[blockSize*blockSize];

   /** Constructor.
    * @param quality 1 = bad quality but small file, 100 = good quality but large file
    */
   public JpegDctCodec(int quality)
   {
      setQuality(quality);
   }

   /**
    * Builds both quantization tables and their reciprocal divisors. Quality is clamped to 1..100
    * first.
    */
   private void setQuality(int quality)
   {
      double[] aanscalefactor = { 1.0, 1.387039845, 1.306562965, 1.175875602,
               1.0, 0.785694958, 0.541196100, 0.275899379};

      // validate quality parameter
      if(quality <= 0) quality = 1; /* 0 --> 1 */
      if(quality > 100) quality = 100;  /* above 100 --> 100 */

      // create quality scale value
      int scale = (quality < 50 ?  (5000 / quality) : (200 - (quality*2)));

      // luma quantization matrix
      lumaQuant[0] = 16; lumaQuant[1] = 11; lumaQuant[2] = 10; lumaQuant[3] = 16; lumaQuant[4] = 24; lumaQuant[5] = 40; lumaQuant[6] = 51; lumaQuant[7] = 61;
      lumaQuant[8] = 12; lumaQuant[9] = 12; lumaQuant[10] = 14; lumaQuant[11] = 19; lumaQuant[12] = 26; lumaQuant[13] = 58; lumaQuant[14] = 60; lumaQuant[15] = 55;
      lumaQuant[16] = 14; lumaQuant[17] = 13; lumaQuant[18] = 16; lumaQuant[19] = 24; lumaQuant[20] = 40; lumaQuant[21] = 57; lumaQuant[22] = 69; lumaQuant[23] = 56;
      lumaQuant[24] = 14; lumaQuant[25] = 17; lumaQuant[26] = 22; lumaQuant[27] = 29; lumaQuant[28] = 51; lumaQuant[29] = 87; lumaQuant[30] = 80; lumaQuant[31] = 62;
      lumaQuant[32] = 18; lumaQuant[33] = 22; lumaQuant[34] = 37; lumaQuant[35] = 56; lumaQuant[36] = 68; lumaQuant[37] = 109; lumaQuant[38] = 103; lumaQuant[39] = 77;
      lumaQuant[40] = 24; lumaQuant[41] = 35; lumaQuant[42] = 55; lumaQuant[43] = 64; lumaQuant[44] = 81; lumaQuant[45] = 104; lumaQuant[46] = 113; lumaQuant[47] = 92;
      lumaQuant[48] = 49; lumaQuant[49] = 64; lumaQuant[50] = 78; lumaQuant[51] = 87; lumaQuant[52] = 103; lumaQuant[53] = 121; lumaQuant[54] = 120; lumaQuant[55] = 101;
      lumaQuant[56] = 72; lumaQuant[57] = 92; lumaQuant[58] = 95; lumaQuant[59] = 98; lumaQuant[60] = 112; lumaQuant[61] = 100; lumaQuant[62] = 103; lumaQuant[63] = 99;

      // scale and round to integer
      int x;
      // scale is 5000/quality below 50 and 200-2*quality from 50 up; adding 50 before dividing by
      // 100 rounds to nearest. At quality 80, scale is 40 and 16 becomes (640+50)/100 = 6. At 50
      // the table is unchanged. At 100 every entry becomes 0 and is raised to 1. At 1, scale is
      // 5000 and 16 gives 800, which is capped at 255. These loops are fixed at 8 and 64 rather
      // than blockSize.
      for(int i = 0; i < 64; i++)
      {
         x = (lumaQuant[i] * scale + 50) / 100;
         // limit to [1,255]
         if(x <= 0) x = 1;
         if(x > 255) x = 255;
         lumaQuant[i] = x;
      }
      /* pre-compute the divisors for the FDCT */
      int k = 0;
      // k walks the 64 entries in row order, the same order quantize and quantizeScaled use. At
      // quality 80, lumaScale[0] is 1/(6*1*1*8) = 1/48.
      for(int i = 0; i < 8; i++)
      {
         for (int j = 0; j < 8; j++)
         {
            /* For AA&N method, divisors are equal to quantization
            * coefficients scaled by scalefactor[row]*scalefactor[col], where
            *   scalefactor[0] = 1
            *   scalefactor[k] = cos(k*PI/16) * sqrt(2)    for k=1..7
            * We apply a further scale factor of 8.
            * What's actually stored is 1/divisor so that the inner loop can
            * use a multiplication rather than a division.
            * */
            lumaScale[k] = (1.0 / (lumaQuant[k] * aanscalefactor[i] * aanscalefactor[j] * 8.0));
            ++k;
         }
      }

      // chroma quantization matrix
      chromaQuant[0] = 17; chromaQuant[1] = 18; chromaQuant[2] = 24; chromaQuant[3] = 47; chromaQuant[4] = 99; chromaQuant[5] = 99; chromaQuant[6] = 99; chromaQuant[7] = 99;
      chromaQuant[8] = 18; chromaQuant[9] = 21; chromaQuant[10] = 26; chromaQuant[11] = 66; chromaQuant[12] = 99; chromaQuant[13] = 99; chromaQuant[14] = 99; chromaQuant[15] = 99;
      chromaQuant[16] = 24; chromaQuant[17] = 26; chromaQuant[18] = 56; chromaQuant[19] = 99; chromaQuant[20] = 99; chromaQuant[21] = 99; chromaQuant[22] = 99; chromaQuant[23] = 99;
      chromaQuant[24] = 47; chromaQuant[25] = 66; chromaQuant[26] = 99; chromaQuant[27] = 99; chromaQuant[28] = 99; chromaQuant[29] = 99; chromaQuant[30] = 99; chromaQuant[31] = 99;
      chromaQuant[32] = 99; chromaQuant[33] = 99; chromaQuant[34] = 99; chromaQuant[35] = 99; chromaQuant[36] = 99; chromaQuant[37] = 99; chromaQuant[38] = 99; chromaQuant[39] = 99;
      chromaQuant[40] = 99; chromaQuant[41] = 99; chromaQuant[42] = 99; chromaQuant[43] = 99; chromaQuant[44] = 99; chromaQuant[45] = 99; chromaQuant[46] = 99; chromaQuant[47] = 99;
      chromaQuant[48] = 99; chromaQuant[49] = 99; chromaQuant[50] = 99; chromaQuant[51] = 99; chromaQuant[52] = 99; chromaQuant[53] = 99; chromaQuant[54] = 99; chromaQuant[55] = 99;
      chromaQuant[56] = 99; chromaQuant[57] = 99; chromaQuant[58] = 99; chromaQuant[59] = 99; chromaQuant[60] = 99; chromaQuant[61] = 99; chromaQuant[62] = 99; chromaQuant[63] = 99;

      // scale and round to integer
      for(int i = 0; i < 64; i++)
      {
         x = (chromaQuant[i] * scale + 50) / 100;
         // limit to [1,255]
         if(x <= 0) x = 1;
         if(x >= 255) x = 255;
         chromaQuant[i] = x;
      }
      /* pre-compute the divisors for the FDCT */
      k = 0;
      for(int i = 0; i < 8; i++)
      {
         for (int j = 0; j < 8; j++)
         {
            chromaScale[k] = (1.0 / (chromaQuant[k] * aanscalefactor[i] * aanscalefactor[j] * 8.0));
            ++k;
         }
      }

      // Index 0 is luminance and 1 is chrominance. quantTables hold int[] and scaleTables hold
      // double[], matching the casts in quantize and quantizeScaled.
      quantTables[0] = lumaQuant;
      scaleTables[0] = lumaScale;
      quantTables[1] = chromaQuant;
      scaleTables[1] = chromaScale;
   }

   /** calculate inverse DCT on given fdctBlock
    *
    */
   public double[][] inverseDct(float[][] fdctBlock)
   {
      // Evaluates the full 64-term sum for each of the 64 outputs; the results are neither rounded
      // nor clamped.
      double t;
      double[][] idctBlock = new double[blockSize][blockSize];

      /* direct evaluation of the double sum for every output value */
      for(int x0 = 0; x0 < 8; x0++)
      {
         for(int y0 = 0; y0 < 8; y0++)
         {
            // start new sums
            t = 0.0;

            for(int x = 0; x < 8; x++)
            {
               for(int y = 0; y < 8; y++)
               {
                  t+= fdctBlock[x][y] * ((x == 0) ? 1.0 / Math.sqrt(2) : 1.0) * ((y == 0) ? 1.0 / Math.sqrt(2) : 1.0) * Math.cos(((2*x0 + 1) * x * Math.PI)/16) * Math.cos(((2*y0 + 1) * y * Math.PI)/16);
               }
            }
            // 0.25, with an extra 1/sqrt(2) for each zero index, is the normalisation of the
            // 8-point transform.
            idctBlock[x0][y0] = t * 0.25;
         }
      }
      return idctBlock;
   }

   /** forward discrete cosine transformation for the given block matrix.
    * Fast AA&N style implementation.
    *
    * @param samples A 8x8 sample matrix to be encoded; it is not modified.
    * @return a new 8 by 8 matrix with the transformed values
    */
   public double[][] forwardDct(float[][] samples)
   {
      double tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7;
      double tmp10, tmp11, tmp12, tmp13;
      double z1, z2, z3, z4, z5, z11, z13;
      double[][] dctBlock = new double[blockSize][blockSize];

      // center around zero -128 ... 127
      for(int x = 0; x < 8; x++)
      {
         for(int y = 0; y < 8; y++)
         {
            // Shifts samples 0..255 to -128..127, so a flat mid-grey block has no DC term. Writing
            // into a new array leaves samples unchanged.
            dctBlock[x][y] = samples[x][y] - 128.0;
         }
      }


      for(int x = 0; x < 8; x++)
      {
         // Row pass, in place: sums of mirrored pairs feed the even outputs 0, 2, 4 and 6, and
         // differences feed the odd outputs.
         tmp0 = dctBlock[x][0] + dctBlock[x][7];
         tmp7 = dctBlock[x][0] - dctBlock[x][7];
         tmp1 = dctBlock[x][1] + dctBlock[x][6];
         tmp6 = dctBlock[x][1] - dctBlock[x][6];
         tmp2 = dctBlock[x][2] + dctBlock[x][5];
         tmp5 = dctBlock[x][2] - dctBlock[x][5];
         tmp3 = dctBlock[x][3] + dctBlock[x][4];
         tmp4 = dctBlock[x][3] - dctBlock[x][4];

         /* Even part */
         tmp10 = tmp0 + tmp3;
         tmp13 = tmp0 - tmp3;
         tmp11 = tmp1 + tmp2;
         tmp12 = tmp1 - tmp2;

         dctBlock[x][0] = tmp10 + tmp11;

         dctBlock[x][4] = tmp10 - tmp11;

         z1 = (tmp12 + tmp13) * 0.707106781;  /* c4 */
         dctBlock[x][2] = tmp13 + z1;
         dctBlock[x][6] = tmp13 - z1;
         /* Odd part */
         tmp10 = tmp4 + tmp5;
         tmp11 = tmp5 + tmp6;
         tmp12 = tmp6 + tmp7;
         z5 = (tmp10 - tmp12) * 0.382683433; /* c6 */
         z2 = 0.541196100 * tmp10 + z5; /* c2-c6 */
         z4 = 1.306562965 * tmp12 + z5; /* c2+c6 */
         z3 = tmp11 * 0.707106781; /* c4 */

         z11 = tmp7 + z3;
         z13 = tmp7 - z3;

         dctBlock[x][5] = z13 + z2;
         dctBlock[x][3] = z13 - z2;
         dctBlock[x][1] = z11 + z4;
         dctBlock[x][7] = z11 - z4;
      }

      // Column pass over the row results, so it must run second. Outputs keep the AA&N scale of
      // aanscalefactor[u]*aanscalefactor[v]*8, so a flat block of 255 gives DC 127*64 = 8128.
      for(int y = 0; y < 8; y++)
      {
         tmp0 = dctBlock[0][y] + dctBlock[7][y];
         tmp7 = dctBlock[0][y] - dctBlock[7][y];
         tmp1 = dctBlock[1][y] + dctBlock[6][y];
         tmp6 = dctBlock[1][y] - dctBlock[6][y];
         tmp2 = dctBlock[2][y] + dctBlock[5][y];
         tmp5 = dctBlock[2][y] - dctBlock[5][y];
         tmp3 = dctBlock[3][y] + dctBlock[4][y];
         tmp4 = dctBlock[3][y] - dctBlock[4][y];

         // even part
         tmp10 = tmp0 + tmp3;
         tmp13 = tmp0 - tmp3;
         tmp11 = tmp1 + tmp2;
         tmp12 = tmp1 - tmp2;

         dctBlock[0][y] = tmp10 + tmp11;

         dctBlock[4][y] = tmp10 - tmp11;

         z1 = (tmp12 + tmp13) * 0.707106781; //c4
         dctBlock[2][y] = tmp13 + z1;
         dctBlock[6][y] = tmp13 - z1;

         // odd part
         tmp10 = tmp4 + tmp5;
         tmp11 = tmp5 + tmp6;
         tmp12 = tmp6 + tmp7;

         z5 = (tmp10 - tmp12) * 0.382683433; /* c6 */
         z2 = 0.541196100 * tmp10 + z5; /* c2-c6 */
         z4 = 1.306562965 * tmp12 + z5; /* c2+c6 */
         z3 = tmp11 * 0.707106781; /* c4 */

         z11 = tmp7 + z3;
         z13 = tmp7 - z3;

         dctBlock[5][y] = z13 + z2;
         dctBlock[3][y] = z13 - z2;
         dctBlock[1][y] = z11 + z4;
         dctBlock[7][y] = z11 - z4;
      }

      return dctBlock;
   }

   /* scale the given FDCT coefficients by the precomputed reciprocal divisors
   *
   * @param fdctBlock An 8 by 8 coefficient matrix
   * @param type 0 for the luminance Table, 1 for the chrominance
   * @return the 64 rounded values in row order
   */
   public int[] quantizeScaled(double[][] fdctBlock, int type)
   {
      int k = 0;
      int[] outputfDCTQuant = new int[blockSize*blockSize];
      for(int x = 0; x < 8; x++)
      {
         for(int y = 0; y < 8; y++)
         {
            // scaleTables hold 1/(quant*AA&N factors*8), which undoes the scale forwardDct leaves
            // in its output. At quality 80, a DC of 8128 becomes round(8128/48) = 169. type must
            // be 0 or 1.
            outputfDCTQuant[k] = (int)Math.round(fdctBlock[x][y] * ((double[])scaleTables[type])[k]);
            k++;
         }
      }
      return outputfDCTQuant;
   }

	/* quantize the given FDCT coefficients
    *
    * @param fdctBlock An 8 by 8 coefficient matrix
    * @param type 0 for the luminance Table, 1 for the chrominance
    * @return the 64 quantized values in row order
    */
   public int[] quantize(double[][] fdctBlock, int type)
   {
      int k = 0;
      int[] outputfDCTQuant = new int[blockSize*blockSize];
      for(int x = 0; x < 8; x++)
      {
         for(int y = 0; y < 8; y++)
         {
            // Divides by the plain table without the AA&N factors. Math.round rounds halves up, so
            // -2.5 gives -2.
            outputfDCTQuant[k] = (int)Math.round(fdctBlock[x][y] / ((int[])quantTables[type])[k]);
            k++;
         }
      }
      return outputfDCTQuant;
   }

}
