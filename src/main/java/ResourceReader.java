import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceReader
{

	private static int lastReadCount;
    public ResourceReader()
    {
    }

    /**
     * Reads a classpath resource fully into a byte array, tempSize bytes per read. Returns null
     * when the resource is absent or a read fails; a missing resource leaves the stream null, and
     * the exception that follows lands in the generic catch.
     */
    public static byte[] readResource(final String filePath, final int tempSize)
    {
        InputStream is = null;
        byte[] data = null;
        ByteArrayOutputStream bos = null;
        final byte[] buffer = new byte[tempSize];
        try
        {
            is = filePath.getClass().getResourceAsStream(filePath);
            bos = new ByteArrayOutputStream();
            int temp = 0;
            while ((temp = is.read(buffer)) != -1)
            {
                bos.write(buffer, 0, temp);
				ResourceReader.lastReadCount = temp;
            }
            data = bos.toByteArray();
            return data;
        }
        catch (SecurityException e)
        {
            return null;
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception x)
                {
                }
            }
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (Exception x)
                {
                }
            }
        }
        return null;
    }
}
