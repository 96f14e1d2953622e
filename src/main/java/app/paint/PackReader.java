package app.paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

/**
 * Reads a chunked, deflate-compressed data file. File format:
 * <ul>
 *   <li>An 8-byte signature</li>
 *   <li>Chunks: [4-byte length][4-byte type][payload bytes][4-byte CRC32]</li>
 *   <li>{@code PHED} chunk — header values, including the uncompressed byte count</li>
 *   <li>{@code PDAT} chunk — deflate-compressed data (may span multiple chunks)</li>
 * </ul>
 * Call {@link #readArchive(InputStream)} to decompress and return the data.
 * After calling it, {@link #pictureWidth}, {@link #pictureHeight}, and related fields
 * are populated.
 */
public class PackReader {

    /** First two header values. */
    int pictureWidth  = 0;
    int pictureHeight = 0;
    /** Third and fourth header values. */
    int elapsedMinutes = 0;
    int elapsedSeconds = 0;
    /** Uncompressed data size in bytes. */
    int uncompressedSize = 0;
    /** Format byte from the header. */
    int format = 0;
    /** Last error message recorded while reading. */
    String errorMessage;

    /**
     * Constructs a zero-initialised reader.
     */
    public PackReader() {
        pictureWidth  = 0;
        pictureHeight = 0;
        uncompressedSize = 0;
        format     = 0;
        elapsedMinutes    = 0;
        elapsedSeconds    = 0;
    }

    /**
     * Reads and decompresses an archive from {@code istr}.
     * <p>
     * The method reads all {@code PHED} and {@code PDAT} chunks first (collecting
     * the compressed byte stream) up to the end of the file, failing on a corrupt
     * chunk, then decompresses the stream into a byte array of size
     * {@link #uncompressedSize}. After the call, header fields are populated
     * and the decompressed bytes are returned.
     *
     * @param istr raw input stream positioned at the start of the file
     * @return decompressed data bytes
     * @throws IOException if the signature is wrong, a chunk is corrupt or the data cannot be inflated
     */
    public byte[] readArchive(InputStream istr) throws IOException {
        // The signature is read as one big-endian 8-byte value.
        DataInputStream dis = new DataInputStream(istr);
        long magicID = dis.readLong();
        if (magicID != 5786931205228284745L) {
            errorMessage = "POO signature error!";
            throw new IOException("POO signature error!");
        }
        boolean keepMoving = true;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (keepMoving) {
            try {
                // Lengths are big-endian signed ints, and a negative one is rejected before the
                // payload array is allocated.
                int chunkSize = dis.readInt();
                if (chunkSize < 0) {
                    errorMessage = "too long";
                    throw new IOException("too long");
                }
                byte[] chunkType = new byte[4];
                dis.readFully(chunkType);
                byte[] chunkData = new byte[chunkSize];
                dis.readFully(chunkData);
                // The stored CRC is masked to unsigned to match CRC32.getValue. The CRC covers the
                // type and payload, not the length.
                long chunkCRC = dis.readInt () & 4294967295L;
                CRC32 crCalc = new CRC32();
                crCalc.update(chunkType);
                crCalc.update(chunkData);
                if (crCalc.getValue() != chunkCRC) {
                    errorMessage = "corrupted";
                    throw new IOException("corrupted");
                }
                String chunkTypeName = new String(chunkType, "UTF8");
                // The header holds five big-endian 32-bit values at offsets 0, 4, 8, 12 and 16,
                // then the format byte at offset 20. Bytes 00 00 01 00 give 256. A shorter payload
                // throws an index exception, which the generic catch reports as "corrupted". A
                // later header chunk overwrites an earlier one, and unknown chunk types are
                // skipped.
                if (chunkTypeName.equals ("PHED")) {
                    long tmpVal = 0;
                    for (int n = 0; n < 4; n++)
                        tmpVal += (chunkData [n] & 255) << (3-n)*8;
                    pictureWidth = (int) tmpVal;
                    tmpVal = 0;
                    for (int n = 0; n < 4; n++)
                        tmpVal += (chunkData[4+n] & 255) << (3-n)*8;
                    pictureHeight = (int) tmpVal;

                    tmpVal = 0;
                    for (int n = 0; n < 4; n++)
                        tmpVal += (chunkData[8+n] & 255) << (3-n)*8;
                    elapsedMinutes = (int) tmpVal;

                    tmpVal = 0;
                    for (int n = 0; n < 4; n++)
                        tmpVal += (chunkData[12+n] & 255) << (3-n)*8;
                    elapsedSeconds = (int) tmpVal;
                    tmpVal = 0;
                    for (int n = 0; n < 4; n++)
                        tmpVal += (chunkData[16+n] & 255) << (3-n)*8;
                    uncompressedSize = (int) tmpVal;
                    format = chunkData[20] & 255;
                }
                else if (chunkTypeName.equals ("PDAT")) data.write (chunkData);
            } catch (EOFException ex) {
                keepMoving = false;
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex3) {
                errorMessage = "corrupted";
                throw new IOException("corrupted");
            }
        }

        data.flush ();
        // With no header chunk the size stays 0 and an empty array is returned.
        if (uncompressedSize < 0) {
            errorMessage = "too long";
            throw new IOException("too long");
        }
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InflaterInputStream dcmp = new InflaterInputStream (new ByteArrayInputStream (data.toByteArray ()));
        try {
            // Exactly uncompressedSize bytes are inflated and any further data is ignored. A
            // stream that ends early is reported as "corrupted".
            while (inflated.size() < uncompressedSize) {
                int got = dcmp.read(buf, 0, Math.min(buf.length, uncompressedSize - inflated.size()));
                if (got < 0) {
                    errorMessage = "corrupted";
                    throw new IOException("corrupted");
                }
                inflated.write(buf, 0, got);
            }
        } finally {
            dcmp.close ();
        }
        return inflated.toByteArray();
    }
}
