/**
 * PNG 换色：替换调色板（PLTE）中的颜色并重算校验码，非调色板图片原样返回
 */
public final class ImageRecolor
{
    /**
     * Built on the first crc() call and reused afterwards.
     */
    private static int[] crcTable;

    /**
     * Works on a copy, so the caller's bytes are left unchanged; null input gives null.
     */
    public static byte[] recolor(byte[] png, int[] fromRgb, int toRgb)
    {
        if (png == null)
            return null;
        byte[] out = new byte[png.length];
        System.arraycopy(png, 0, out, 0, png.length);
        // Chunks start after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte
        // type, the data and a 4-byte CRC, hence the step of len + 12. Only the first PLTE chunk
        // is changed before the loop breaks.
        int pos = 8;
        while (pos + 12 <= out.length)
        {
            int len = (out[pos] & 0xFF) << 24 | (out[pos + 1] & 0xFF) << 16 | (out[pos + 2] & 0xFF) << 8 | out[pos + 3] & 0xFF;
            if (out[pos + 4] == 'P' && out[pos + 5] == 'L' && out[pos + 6] == 'T' && out[pos + 7] == 'E')
            {
                // Palette entries are 3-byte RGB triples; an entry matching any colour in fromRgb
                // becomes toRgb.
                for (int i = pos + 8; i + 2 < pos + 8 + len; i += 3)
                {
                    int rgb = (out[i] & 0xFF) << 16 | (out[i + 1] & 0xFF) << 8 | out[i + 2] & 0xFF;
                    for (int k = 0; k < fromRgb.length; k++)
                    {
                        if (fromRgb[k] == rgb)
                        {
                            out[i] = (byte) (toRgb >> 16);
                            out[i + 1] = (byte) (toRgb >> 8);
                            out[i + 2] = (byte) toRgb;
                        }
                    }
                }
                // The CRC covers the type and data (len + 4 bytes from pos + 4) and is written
                // big-endian right after the data.
                int crc = crc(out, pos + 4, len + 4);
                out[pos + 8 + len] = (byte) (crc >>> 24);
                out[pos + 9 + len] = (byte) (crc >>> 16);
                out[pos + 10 + len] = (byte) (crc >>> 8);
                out[pos + 11 + len] = (byte) crc;
                break;
            }
            pos += len + 12;
        }
        return out;
    }

    private static int crc(byte[] data, int off, int len)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                crcTable[n] = c;
            }
        }
        // CRC-32 with the reflected polynomial 0xEDB88320 and all-ones start and final XOR, as PNG
        // chunks use.
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++)
            c = crcTable[(c ^ data[i]) & 0xFF] ^ c >>> 8;
        return c ^ 0xFFFFFFFF;
    }
}
