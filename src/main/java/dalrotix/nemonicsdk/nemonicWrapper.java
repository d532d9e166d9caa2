package dalrotix.nemonicsdk;

import android.content.Context;
import android.graphics.Bitmap;

import dalrotix.nemonicsdk.bluetooth.BluetoothLink;
import dalrotix.nemonicsdk.bluetooth.EscPrinter;

/**
 * One printer session over BluetoothLink: openPrinter, queries or print, then closePrinter. The
 * status codes are BluetoothLink's, plus -1000 (printer init failed), -1002 (Bluetooth init
 * failed) and -1007 (unsupported paper), which start here.
 */
public class nemonicWrapper {

    private BluetoothLink link;

    // Result of openPrinter; stays -1002 when openPrinter threw or was never called.
    private int openResult = -1002;

    private int brightnessLevel = 128;
    private int contrastLevel = 0;

    public nemonicWrapper(Context context)
    {
        // secure: the link uses createRfcommSocketToServiceRecord
        link = new BluetoothLink(context, true);
    }

    /**
     * Starts the asynchronous connect; the queries below wait until the link is ready. Returns 0,
     * -128 when Bluetooth is off, or -1002. A bad MAC address throws IllegalArgumentException.
     */
    public int openPrinter(String macAddr)
    {
        openResult = -1002;
        int rc = link.connect(0, macAddr);
        openResult = (rc == -1) ? -1002 : rc;
        return openResult;
    }

    /**
     * Safe when openPrinter failed or was never called. Bytes still queued are dropped, so every
     * query and print waits for the printer's reply before returning.
     */
    public void closePrinter()
    {
        link.disconnect();
    }

    /**
     * Returns 0 (OK), 2, 4, 8, 16 (see BluetoothLink.readResult), -64 on timeout, -32 on a link
     * error, or the openPrinter result when that failed.
     */
    public int getPrinterStatus()
    {
        if (openResult != 0)
            return openResult;
        return link.readResult(false);
    }

    /**
     * Returns the paper color level 0x00..0x0F, -1 for unsupported paper, or a negative code as
     * BluetoothLink.readMemoColor does, or the openPrinter result when that failed.
     */
    public int getPaperColor()
    {
        if (openResult != 0)
            return openResult;
        return link.readMemoColor();
    }

    /**
     * Returns the name the printer reports, or null when it cannot be read.
     */
    public String getPrinterName()
    {
        if (openResult != 0)
            return null;
        return link.readResponse();
    }

    /**
     * Prints bmp at width x height, copies times, and returns the printer's status after the
     * image (0 is OK). -1007 means the paper is not supported and -1000 that the image could not
     * be prepared.
     */
    public int print(Bitmap bmp, int width, int height, int copies)
    {
        if (openResult != 0)
            return openResult;

        int paper = link.readMemoColor();
        if (paper == -1)
            return -1007;
        if (paper < 0)
            return paper;

        EscPrinter escPrinter;
        try {
            escPrinter = new EscPrinter("8205");
            escPrinter.setThreshold(brightnessLevel);
            escPrinter.setBrightness(contrastLevel);
            Bitmap bw = escPrinter.processBitmap(bmp, width, height);
            for (int i = 0; i < copies; i++)
                escPrinter.printBitmap(bw, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            return -1000;
        }

        link.send(escPrinter);
        // The status query is queued behind the image, so its reply also means the image was sent.
        return link.readResult(false);
    }

    /**
     * Time to wait for the link and for each reply, see BluetoothLink.setTimeout.
     */
    public void setTimeoutConstant(int millis)
    {
        link.setTimeout(millis);
    }

    /**
     * Luma shaping of the dithering (EscPrinter threshold, default 128). Applies to later prints.
     */
    public void setBrightnessLevel(int level)
    {
        brightnessLevel = level;
    }

    /**
     * Contrast (EscPrinter brightness, used as the contrast index, default 0). Applies to later
     * prints.
     */
    public void setContrastLevel(int level)
    {
        contrastLevel = level;
    }
}
