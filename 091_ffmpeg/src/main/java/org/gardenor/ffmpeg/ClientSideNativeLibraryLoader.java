/*
 * Copies five native libraries out of this module into the bin folder under the Baja home, then
 * loads each one into the JVM. All of this happens once, in the static initializer. findNreBin
 * must run first because it sets bajaBinDir, which extractLibraryFromThisModule uses as the target
 * folder. The libraries are loaded in the listed order, with the wrapper library last.
 */
package org.gardenor.ffmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.file.FileUtil;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

public class ClientSideNativeLibraryLoader
{
    protected static Log log = Log.getLog("ffmpeg.load");

    /**
     * Both fields are set only by findNreBin; they are null until it runs.
     */
    protected static String bajaBinDirStr;
    protected static File bajaBinDir;

    private static final String AVUTIL_VERSION="51";
    private static final String AVCODEC_VERSION="54";
    private static final String AVFORMAT_VERSION="54";
   	private static final String SWSCALE_VERSION="2";

    public static final long NULL = (long)0;

    /**
     * Runs once, when the class is initialized. A DynamicLoadException thrown here reaches the
     * caller wrapped in an ExceptionInInitializerError.
     */
    static
    {
        // extract each dll into the bin directory and load it
        findNreBin();

        loadLibraryFromThisModule("avutil-" + AVUTIL_VERSION + ".dll");
        loadLibraryFromThisModule("avcodec-" + AVCODEC_VERSION + ".dll");
        loadLibraryFromThisModule("avformat-" + AVFORMAT_VERSION + ".dll");
        loadLibraryFromThisModule("swscale-" + SWSCALE_VERSION + ".dll");
        loadLibraryFromThisModule("ax-ffmpeg-wrapper.dll");
    }

    protected static void findNreBin()
    {
        File bajaHome = Sys.getBajaHome();
        bajaBinDir = new File(bajaHome,"bin");
        // mkdir creates only the last folder and returns false if it already exists; that result
        // is ignored.
        bajaBinDir.mkdir();
        bajaBinDirStr = bajaBinDir.getAbsolutePath();
    }

    protected static void loadLibraryFromThisModule(String libName)
    {
        if (log.isTraceOn())
        {
            log.trace("Extracting:> "+libName);
        }

        String absoluteLibPath = extractLibraryFromThisModule(libName);

        if (log.isTraceOn())
        {
            log.trace("JNI Loading:> "+libName);
        }

        // System.load needs an absolute path, which is why extractLibraryFromThisModule returns
        // getAbsolutePath() rather than a bare name.
        System.load(absoluteLibPath);
    }

    protected static String extractLibraryFromThisModule(String libName)
    {
        String moduleUri = "module://ffmpeg/nativeLib";

        String arch = System.getProperty("sun.arch.data.model");

        if (arch.equals("32"))
            moduleUri += "/x86_32/"+libName;
        else if(arch.equals("64"))
            moduleUri += "/x86_64/"+libName;

        BIFile biFile = (BIFile) BOrd.make(moduleUri).get();
        File outFile = new File(bajaBinDir, libName);

        // An earlier copy is deleted so the module's bytes replace it. A failed delete is only
        // printed, and opening the output stream then truncates the file anyway.
        if (outFile.exists())
        {
            try
            {
                FileUtil.delete(outFile);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            InputStream in = biFile.getInputStream();
            FileOutputStream out = new FileOutputStream(outFile);

            int bytesRead = 0;
            // The copy reads up to 40 KB at a time and writes only bytesRead bytes. It stops when
            // read returns -1.
            byte[] b = new byte[1024 * 40];
            try
            {
                while (true)
                {
                    bytesRead = in.read(b);
                    if (log.isTraceOn())
                    {
                        log.trace("40K.");
                    }
                    if (bytesRead == -1)
                        break;
                    out.write(b, 0, bytesRead);
                }
            }
            finally
            {
                out.flush();
                out.close();
                in.close();
            }
        }
        catch (IOException e)
        {
            log.error("IO exception occurred while transferring " + libName + " to client.", e);
            throw new DynamicLoadException("IO exception occurred while transferring " + libName + " to client.", e);
        }

        String absPath = outFile.getAbsolutePath();

        return absPath;
    }
}
