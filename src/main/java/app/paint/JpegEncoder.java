package app.paint;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JpegEncoder
{
    // basic jpeg attributes that needs to be known
    int height;                                 // height of image
    int width;                                  // width of image
    int quality;                                // quality of jpeg, depends on quantization factor
    int pendingBits;                            // not used
    
    // order in which the quantization coefficients are written
    public static int[] zigzag = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63}; 

    // for storing the final result
    BufferedOutputStream output;

    // important objects for converting and encoding
    Thread thread;
    HuffmanEncoder huffman;
    JpegDctCodec quantizer;
    YuvEncoder layout;

    // CONSTRUCTOR
    public JpegEncoder(int[] buffer, int imageWidth, int imageHeight, int quality, int subSample, OutputStream output)
    {
        // setting jpeg attributes
        this.quality = quality;    
        this.layout = new YuvEncoder( buffer, 
                                                    imageWidth, 
                                                    imageHeight, 
                                                    subSample
                                                    );       
        this.height = layout.height;
        this.width = layout.width;     
        this.output = new BufferedOutputStream(output);   
        this.quantizer = new JpegDctCodec(this.quality);
        this.huffman = new HuffmanEncoder(width, height); 
    }

    // set a new quality factor 
    public void setQuality(int newQuality)
    {
        quantizer = new JpegDctCodec(newQuality);
    }

    // returns the quality factor given to the constructor
    public int getQuality()
    {
        return quality;
    }

    // complete function to encode the jpeg file with final call
    public void write() 
    {                                   
        // write the header segments
        this.writeHeaders(output);  
            
        // encoding the blocks with the values for a certain subsampling type
        this.encodeBlocks(output);

        // end the stream of bytes with special EOI marker
        this.writeEoi(output);                                 
        try {
            output.flush();    
        } catch (IOException e) { System.out.println("IO Error: " + (e.getMessage())); }  
    }    
    
    // this encodes the blocks of all components using the channel data and huffman tables
    public void encodeBlocks(BufferedOutputStream output)
    {
        int blockWidth, blockHeight;
        float[][] block = new float[8][8];
        double[][] dctCache = new double[8][8];
        int[] quantized = new int[64];
        int[] previousDC = new int[layout.componentCount];
        int[] dummy = new int[64];   
        int count, cells;
        count = cells = 0;
        blockWidth = block.length;
        blockHeight = block[0].length;
        
        // size rounded up to a multiple of 8, limited by the component sizes
        int blockColumns = (width % 8 != 0 ? (int) (Math.floor(width / 8.0) + 1) * 8 : width);
        int blockRows = (height % 8 != 0 ? (int) (Math.floor(height / 8.0) + 1) * 8 : height);
        for(int c = 0; c < layout.componentCount; c++) {                // minimum actual data count
            blockColumns = Math.min(blockColumns, layout.blockColumns[c]);
            blockRows = Math.min(blockRows, layout.blockRows[c]);
        }
        for (int y = 0; y < blockRows; y++) {
            for (int x = 0; x < blockColumns; x++) {     
                // this takes care of possible subsampling offset
                int ximage = x * blockWidth * layout.maxH;
                int yimage = y * blockHeight * layout.maxV;

                for (int c = 0; c < layout.componentCount; c++) {
                    // get full color channel component data
                    float[][] channel = (float[][]) layout.planes[c];       

                    for (int i = 0; i < layout.vSampling[c]; i++) {
                        for (int j = 0; j < layout.hSampling[c]; j++) {
                            int xOffset = j * blockWidth;
                            int yOffset = i * blockHeight;				
                            
                            for (int k = 0; k < blockHeight; k++) {
                                for (int l = 0; l < blockWidth; l++) {
                                    block[k][l] = channel[yimage + yOffset + k * (layout.maxV == 2 && layout.vSampling[c] == 1 ? 2 : 1)][xOffset + ximage + l * (layout.maxH == 2 && layout.hSampling[c] == 1 ? 2 : 1)];
                                }
                            }	
                            
                            // transform and quantize the block, then huffman encode it
                            dctCache = quantizer.forwardDct(block);
                            quantized = quantizer.quantizeScaled(dctCache, layout.quantSelect[c]);                            
                            huffman.encodeBlock(output, quantized, previousDC[c], layout.dcTable[c], layout.acTable[c]);
                            previousDC[c] = quantized[0];
                        }
                    }
                }
            }
        }
        huffman.flush(output);
    }

   // this marks the end of the data
   public void writeEoi(BufferedOutputStream output)
   {
        byte[] EOI = new byte[]{(byte) 0xFF, (byte) 0xD9};
        writeMarker(EOI, output);
   }

    // this writes the headers: start of image, JFIF, comment, quantization tables, frame header,
    // huffman tables and finally the start of scan as last marker prior to image stream data
    public void writeHeaders(BufferedOutputStream output)
    {   
        // start of image marker, every jpeg stream must start with it
        byte[] marker = new byte[]{(byte) 0xFF, (byte) 0xD8};
        writeMarker(marker,output);
        
        // JFIF segment: identifier, version, density units, x and y density and thumbnail size
        marker = new byte[] {(byte) 0xFF, (byte) 0xE0, 
                            0, 0x0010, 0x004A, 0x0046, 0x0049, 0x0046, 0x0000, 
                            0x0001, 0x0002, 0x0000, 0x0000, 0x0001, 0x0000,                             
                            0x0001, 0x0000, 0x0000};                            
        writeSegment(marker, output);
        
        // comment segment: marker and 16 bit length followed by the comment string
        new String();
        int creditLength = layout.getCredit().length();
        marker = new byte[creditLength + 4];
        marker[0] = (byte) 0xFF;
        marker[1] = (byte) 0xFE;
        // 16 bit segment length, including the two length bytes
        marker[2] = (byte)(((creditLength + 2) >> 8) & 0xFF);
        marker[3] = (byte)((creditLength + 2) & 0xFF);
        System.arraycopy(layout.credit.getBytes(), 0, marker, 4, layout.credit.length());
        writeSegment(marker, output);       
        
        // now write the quantization tables to the file as dqt: marker 0xFF 0xDB and 16 bit length,
        // then id and 64 values for each table
        marker = new byte[134];
        marker[0] = (byte) 0xFF;
        marker[1] = (byte) 0xDB;
        marker[2] = 0;
        marker[3] = (byte) 132;
        int position = 4;
        for (int i = 0; i < 2; i++) {
            marker[position++] = (byte) (0 + i);

            // write all quantization values of the table in the coefficient order
            int[] table = (int[]) quantizer.quantTables[i];
            for (int j=0; j<64; j++) {
                    marker[position++] = (byte) table[this.zigzag[j]];
            }
        }
        writeSegment(marker, output);
        
        // add writing baseline DCT (SOF0) of length 17, specify precision, height and width
        // and data about color channels to come
        marker = new byte[] {(byte) 0xFF, (byte) 0xC0, ((byte) (17 >> 8)), (byte) (17 & 0xFF), 
            /* 8 bit sample precision for each channel - 1 byte, overall height - 2 bytes, width - 2 bytes */
            (byte) layout.blockSize, (byte)((layout.height >> 8) & 0xFF), (byte)(layout.height & 0xFF),
            (byte)((layout.width >> 8) & 0xFF), (byte)(layout.width & 0xFF), 
            // number of channels - 1 byte, followed for each channel: id, sampling factor, quantization table
            (byte) layout.componentCount,
            /* component1 - 3 bytes, component2 - 3 bytes, component3 - 3 bytes */
            0, 0, 0, 0, 0, 0, 0, 0, 0};
        position = 10;
        for (int i = 0; i < marker[9]; i++) {    
            marker[position++] = (byte) layout.componentIds[i];
            marker[position++] = (byte) ((layout.hSampling[i]<<4) + layout.vSampling[i]); 
            marker[position++] = (byte) layout.quantSelect[i];
        }
        writeSegment(marker, output);               

        // write huffman tables for dc and ac components into one DHT segment,
        // the length is filled in after all tables have been appended
        marker = new byte[] {(byte) 0xFF, (byte) 0xC4, 0, 0};        
        int current = 4, previous = 4;
        byte[] lengths = new byte[17];    
        for (int i = 0; i < 4; i++) {
            // count of values in this table
            int numValues = 0; 
            lengths[current++ - previous] = (byte) ((int[]) huffman.codeLengths.elementAt(i))[0]; // table class and id

            // number of codes for each code length 1 to 16, summed up to the count of values
            int k = 1;
            while (k < 17) {
                int value = ((int[]) huffman.codeLengths.elementAt(i))[k];
                lengths[current++ - previous] = (byte) value;
                numValues += value;
                k++;
            }

            // actual huffman values: now for each of the numValues put as byte in data stream
            byte[] values = new byte[numValues];
            for (int m = 0; m < numValues; m++)
                values[current++ - previous - 17] = (byte) ((int[]) huffman.codeValues.elementAt(i))[m];

            // grow the segment by the 17 bytes and the values just counted
            byte[] data = new byte[current];                         // resize by re-allocation
            System.arraycopy(marker, 0, data, 0, previous);          // segment built so far
            System.arraycopy(lengths, 0, data, previous, 17); // copy 17 byte block of id and counts per code length into DHT 
            System.arraycopy(values, 0, data, previous + 17, numValues);   // copy numValues into DHT
            marker = data;
            previous = current;

        }
        // store the segment length behind the marker
        marker[2] = (byte)(((current - 2) >> 8) & 0xFF);
        marker[3] = (byte)((current - 2) & 0xFF);
        writeSegment(marker, output);
        
        // write start of scan as last marker for header information
        marker = new byte[] {(byte) 0xFF, (byte) 0xDA,
                          /* length of sos marker incl. all different table selectors - 2 bytes */
                          0, 12,
                          /* components in scan - 1 byte */
                          (byte) layout.componentCount,
                          /* component ids with table selectors and the three closing bytes */
                          0, 0, 0, 0, 0, 0, 0, 0, 0};
                          
        position = 5;
        for (int z = 0; z < marker[4]; z++) {    
                    /* component0 - 1 byte, selectors - 1 byte, component1 - 1 byte, selectors - 1 byte, component2 - 1 byte, selectors - 1 byte */
                    marker[position++] = (byte) layout.componentIds[z];
                    marker[position++] = (byte) ((layout.dcTable[z] << 4) + layout.acTable[z]); 
        }              
        /* spectral selection start and end - 1 byte each */
        /* successive approximation bit position high/low - 1 byte */
        marker[position++] = (byte) layout.spectralStart; 
        marker[position++] = (byte) layout.spectralEnd;
        marker[position++] = (byte) ((layout.approxHigh<<4) + layout.approxLow);
        writeSegment(marker, output); 
    }
    
    // write the two marker bytes of a jpeg segment
    void writeMarker(byte[] buffer, BufferedOutputStream output) 
    {      
        try {    
            output.write(buffer, 0, 2);
        } catch (java.io.IOException e) { System.out.println("IO Error: " + (e.getMessage())); }    
    }    
    
    // this writes a single segment to file: marker, length of segment, then the actual segment content
    void writeSegment(byte[] buffer, BufferedOutputStream output) 
    {      
        try {            
            output.write(buffer, 0, ((int) (buffer[2] & 0xFF) * 256 + (int) (buffer[3] & 0xFF)) + 2);
        } catch (java.io.IOException e) { System.out.println("IO Error: " + (e.getMessage())); }        
    }        
}
