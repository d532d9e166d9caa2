// Stands in for the Bluetooth sticky-note printer that the app's printer SDK (dalrotix.nemonicsdk)
// talks to over a serial (RFCOMM) link, one stand-in per connection: it answers the status query
// (DLE EOT 2, also with the SDK's leading 0x06 or trailing 0x05) with its status byte, the name query
// (GS I 0) with the name and LF, the paper query (FS C) with the paper level byte, and takes ESC @
// and raster images (GS v 0 m xL xH yL yH + data), keeping the last one for a test to read.
// Uses only java.io: under Robolectric, "fromApp" is ShadowBluetoothSocket.getOutputStreamSink()
// and "toApp" its getInputStreamFeeder(). The thread ends when the app's side of the link is gone.
package stubprinter;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PrinterStandIn extends Thread {
    public static final int STATUS_READY = 0x12;
    public static final int STATUS_PAPER_OUT = 0x32;

    private final DataInputStream fromApp;
    private final OutputStream toApp;
    private final String name;
    private final int paperLevel;
    private final int status;

    private volatile int printedWidth;
    private volatile int printedHeight;
    private volatile byte[] printedBytes;

    /**
     * paperLevel is the FS C answer: 0 white, 1 yellow, 2 green, 3 blue, 5 pink, 7 red, 0xFF
     * unsupported paper. status is the DLE EOT 2 answer: STATUS_READY, STATUS_PAPER_OUT or another
     * status byte of the printer.
     */
    public PrinterStandIn(InputStream fromApp, OutputStream toApp, String name, int paperLevel, int status) {
        super("PrinterStandIn");
        this.fromApp = new DataInputStream(fromApp);
        this.toApp = toApp;
        this.name = name;
        this.paperLevel = paperLevel;
        this.status = status;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                int b = fromApp.readUnsignedByte();
                if (b == 0x10) {                        // DLE EOT n: status
                    if (fromApp.readUnsignedByte() == 0x04) {
                        fromApp.readUnsignedByte();
                        answer(new byte[]{(byte) status});
                    }
                } else if (b == 0x1D) {
                    int c = fromApp.readUnsignedByte();
                    if (c == 0x49) {                    // GS I n: printer name
                        fromApp.readUnsignedByte();
                        answer((name + "\n").getBytes(StandardCharsets.UTF_8));
                    } else if (c == 0x76) {             // GS v 0 m xL xH yL yH: raster image
                        fromApp.readUnsignedByte();
                        fromApp.readUnsignedByte();
                        int xBytes = fromApp.readUnsignedByte() | (fromApp.readUnsignedByte() << 8);
                        int rows = fromApp.readUnsignedByte() | (fromApp.readUnsignedByte() << 8);
                        byte[] data = new byte[xBytes * rows];
                        fromApp.readFully(data);
                        printedWidth = xBytes * 8;
                        printedHeight = rows;
                        printedBytes = data;
                    }
                } else if (b == 0x1C) {                 // FS C: paper colour
                    if (fromApp.readUnsignedByte() == 0x43) {
                        answer(new byte[]{(byte) paperLevel});
                    }
                } else if (b == 0x1B) {                 // ESC @: reset
                    fromApp.readUnsignedByte();
                }
                // other bytes (the 0x06 / 0x05 around the status query) are ignored
            }
        } catch (EOFException e) {
            // the app closed its side
        } catch (IOException e) {
            // the app's writer is gone (PipedInputStream: "Pipe broken" / "Write end dead")
        }
    }

    private void answer(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    /** Width in dots of the last printed image (bytes per row * 8), 0 before any print. */
    public int getPrintedWidth() {
        return printedWidth;
    }

    /** Rows of the last printed image. */
    public int getPrintedHeight() {
        return printedHeight;
    }

    /** Packed 1-bit rows of the last printed image, most significant bit first, 1 = black. */
    public byte[] getPrintedBytes() {
        return printedBytes;
    }
}
