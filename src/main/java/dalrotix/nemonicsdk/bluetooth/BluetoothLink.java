/*
 * Drives a printer over a Bluetooth connection. connect builds a BluetoothConnection for a device
 * address, and send writes an EscPrinter's buffered bytes. Three query methods, readResponse,
 * readResult and readMemoColor, each wait for the connection to become ready, drain stale input
 * and write a command. They then poll one-byte status replies through decodeStatus until a result
 * arrives, the timeout budget runs out or the connection status turns negative. The queries share
 * the timeout budget, the cancel flag and decodeStatus's memory of the previous byte. connect must
 * run first, since only readResult checks for a missing connection.
 */
package dalrotix.nemonicsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class BluetoothLink {

    private int channel=0;
    private BluetoothConnection stream=null;
    private byte[] sendPrefix = new byte[]{0x10, 0x04, 0x02};
    private byte[] lightOnCommand = new byte[]{0x06, 0x10, 0x04, 0x02};
    private byte[] lightOffCommand = new byte[]{0x10, 0x04, 0x02, 0x05};
    private byte[] readCommand = new byte[]{0x1D, 0x49, 0x30};
    private byte[] queryCommand = new byte[]{0x1C, 0x43};

    /**
     * Despite the name, each wait loop subtracts one per pass and each pass sleeps about 50 ms, so
     * the default 400 allows roughly 20 s of polling; setTimeout stores twice the requested value.
     */
    private int timeoutMillis = 400;
    private boolean cancelRequested=false;
    private byte[] responseBuffer=new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    private BluetoothDevice remoteDevice;
    private boolean secure = false;
    Context context;


    /**
     * Holds the previous byte passed to decodeStatus, which changes how 0x32 and 0x52 are decoded;
     * it persists across calls.
     */
    private byte lastCommand;




    public BluetoothLink(Context context, boolean secure)
    {
        this.context=context;
        this.secure = secure;
    }

    /**
     * Records the channel, looks the device up by address on the default adapter and returns the
     * new connection's connect result; exceptions are printed and rethrown.
     */
    public  int connect(int channel,String bluetoothAddress)
    {
        this.channel = channel;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            remoteDevice = adapter.getRemoteDevice(bluetoothAddress);
            stream = new BluetoothConnection(context, remoteDevice, secure);
            if(stream!=null)
                return stream.connect();

            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

        return -1;

    }

    /**
     * A link that was never connected is skipped, and failures while closing are printed and
     * swallowed.
     */
    public void disconnect() {
        try {
            if (stream != null) {
                stream.disconnect();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }




    /**
     * Writes the printer's whole accumulated buffer in one call and returns the connection's write
     * result.
     */
    public int send(EscPrinter printer)
    {


        try{
            return stream.write(printer.buffer.toByteArray());

        }catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Any failure of readLine, including a timeout or an interrupt, comes back as null, the same
     * value a not-readable status gives.
     */
    public String readResponse()
    {


        String response;
        try {
            response = readLine();
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Returns the reply text before the first line feed, decoded with the platform default
     * charset. Returns null when the status is not readable or the connection status turns
     * negative.
     */
    private String readLine() throws IOException, InterruptedException, TimeoutException {
        int totalTime = timeoutMillis;


        int timeCounter = 0;
        cancelRequested = false;


        byte[] blk = new byte[256];


        // wait until the connection is ready
        //
        while (!stream.isReady()) {
            Thread.sleep(50);

            // The counter advances once per 50 ms pass, so with the default budget the wait gives
            // up after 401 passes.
            if (timeCounter++ > totalTime) {  // 無法開啟
                throw new TimeoutException();
            }

            if (consumeCancel())
                throw new TimeoutException();
        }


        // Passes spent waiting are charged against the budget, but at least 100 remain; e.g. 400 -
        // 30 leaves 370, while 400 - 350 = 50 is raised to 100.
        totalTime -= timeCounter;
        if (totalTime < 100) {
            totalTime = 100;
        }
        //
        // Flush the buffer to ignore previous data
        //

        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }


        // Drains anything already buffered so that an older reply is not taken as this query's
        // answer.
        while (stream.read(blk)>0 ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        //
        // Send query command to read data
        //

        stream.write(sendPrefix);

        int k=0;
        int rc;
        // A negative connection status ends the loop with null; status bytes that decode to -1 are
        // skipped and polling continues.
        while(stream.getStatus()>=0)
        {
            rc=stream.read(blk);
            if(rc>0)
            {
                // The data command is sent only after the status byte decodes to 0. It is decoded
                // once, because the decoder keeps the byte as the next one's predecessor.
                int st=decodeStatus(blk[0]);
                if(st==0)
                {
                    stream.write(readCommand);

                    //
                    // Read the reply up to the line feed
                    //

                    while(true)
                    {
                        // Reads append at offset k, so a line split across several reads is
                        // collected in blk; only the rc new bytes are scanned for the line feed.
                        rc=stream.read(blk, k);
                        if(rc>0)
                        {
                            int n;
                            for(n=0; n<rc; n++)
                            {
                                if(blk[k+n]==0x0A)  // read till end-of-line
                                {
                                    return new String(blk,0,k+n);
                                }
                            }
                            k+=rc;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }

                        // The reply wait draws on the same budget as the status wait, one unit per
                        // 50 ms pass.
                        if(totalTime-- < 0) {
                            throw new TimeoutException();
                        }
                    }
                }
                else if(st>0)  // 不可讀
                    return null;


            }
            Thread.sleep(50);
            if(totalTime-- < 0) {
                throw new TimeoutException();
            }
        }

        return null;

    }

    /**
     * A timeout becomes -64 and a missing connection gives -1; other exceptions are rethrown.
     */
    public int readResult(boolean lightOn)   //lightOn on:true; off:false
    {
        if(stream==null)
            return -1;
        int rc;
        try {
            rc = readCode(lightOn);
        } catch (TimeoutException e) {
            rc= -64;   //timeout

        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return rc;
    }

    /**
     * Returns the decoded status for the light command. Returns -48 on cancel, and -32 if isReady
     * throws or the connection status turns negative; a wait that runs out throws
     * TimeoutException.
     */
    private int readCode(boolean lightOn) throws TimeoutException    // 讀燈號
    {
        try {
            int totalTime = timeoutMillis;
            int timeCounter = 0;
            cancelRequested = false;

            byte[] blk = new byte[256];
            byte[] status = new byte[1];

            try {
                while (!stream.isReady()) {
                    Thread.sleep(50);

                    if (timeCounter++ > totalTime) {  // 無法開啟
                        throw new TimeoutException();
                    }

                    if (consumeCancel())
                        return -48;    //canceled request

                }
            } catch (IOException e1) {
                return -32;
            }
            totalTime -= timeCounter;
            if (totalTime < 100) {
                totalTime = 100;
            }

            //
            // Flush the buffer to ignore previous data
            //
            while (stream.read(blk)>0) {

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }


            if(lightOn)   //turn on
              stream.write(lightOnCommand);
            else
              stream.write(lightOffCommand);


            while(stream.getStatus()>=0)
            {
                int rc=stream.read(status);
                if(rc>0)
                {
                    // decodeStatus runs twice here. When the first call returns 0 or more, the
                    // second call sees the same byte as its predecessor and yields the same value,
                    // e.g. 0x52 gives 16 both times.
                    if(decodeStatus(status[0])>=0) {
                        return decodeStatus(status[0]);
                    }else if (status[0] == 0x0D && lightOn) {    // CR received: resend the light command
                        stream.write(lightOnCommand);
                    }else if(status[0] == 0x0D && !lightOn){
                        stream.write(lightOffCommand);
                    }
                }
                Thread.sleep(50);

                if(totalTime-- < 0) {
                    throw new TimeoutException();
                }
            }

            return -32;
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked; readResult's catch of Exception prints it and
            // rethrows it.
            throw sneakyThrow(e);
        }

    }

    // returns the memo color level, -64 on timeout, -48 if canceled, -24 if not readable, -32 on link error
    public int readMemoColor()
    {
        // Runs the same wait, drain and sendPrefix sequence as readLine, but reports every failure
        // as a return code instead of throwing.
        int totalTime = timeoutMillis;
        int timeCounter = 0;
        cancelRequested = false;

        byte[] blk = new byte[256];
        byte[] status = new byte[1];

        try {
            while (!stream.isReady()) {
                try
                {
                    Thread.sleep(50);
                } catch (Exception e) {
                }

                if (timeCounter++ > totalTime) {  // 無法開啟
                    return -64;
                }

                if (consumeCancel())
                    return -48;    //canceled request

            }
        } catch (IOException e1) {
            return -32;
        }
        totalTime -= timeCounter;
        if (totalTime < 100) {
            totalTime = 100;
        }

        //
        // Flush the buffer to ignore previous data
        //
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }
        while (stream.read(blk) > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        stream.write(sendPrefix);

        // If the connection status turns negative before a usable status byte arrives, the method
        // falls through to -32.
        while(stream.getStatus()>=0)
        {
            int rc=stream.read(status);

            if(rc>0)
            {
                int st=decodeStatus(status[0]);
                if(st==0)
                {
                    stream.write(queryCommand);

                    // Keeps reading until a byte arrives that is 0xFF or from 0x00 to 0x0F,
                    // discarding any other byte. Because byte is signed, 0xFF is returned as -1.
                    while(stream.read(status)<=0 || (status[0]!=-1 && (status[0]<0 || status[0]>=0x10)))  //level (00 ~ 0x0F)
                    {
                        try
                        {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }

                        if(totalTime-- < 0) {
                            return -64;
                        }
                    }
                    // Writes the level to standard output.
                    System.out.printf("getMemoColor:%d\n",status[0]);
                    return status[0];
                }
                else if(st>0)  // 不可讀
                    return -24;

            }
            try
            {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }

            if(totalTime-- < 0) {
                return -64;
            }
        }


        return -32;
    }

    /**
     * Maps one status byte. 0x12 gives 0, the four 0x16 variants give 4, the eight 0x1A/0x1E
     * variants give 8 and 0x52 gives 16, while 0x32 and 0x72 keep the default 2. Any other byte
     * gives -1, as do 0x32 after 0x3D and 0x52 after 0x54.
     */
    private int decodeStatus(byte x)    //return  error code  (0x00 ~0x10)
    {
        int retval=2;

        switch(x)
        {
            case 0x12:
                retval=0;
                break;

            case 0x16:
            case 0x36:
            case 0x56:
            case 0x76:
                retval=4;
                break;

            case 0x1A:
            case 0x1E:
            case 0x3A:
            case 0x3E:
            case 0x5A:
            case 0x5E:
            case 0x7A:
            case 0x7E:
                retval=8;
                break;

            case 0x32:
                if(lastCommand==0x3D)
                    retval=-1;
                break;

            case 0x52:
                if(lastCommand==0x54)
                    retval=-1;
                else
                    retval=16;
                break;

            case 0x72:
                break;

            default:
                retval=-1;
                break;
        }

        // Recorded even when -1 is returned, so an unknown byte still becomes the predecessor for
        // the next call.
        lastCommand=x;

        return retval;
    }


    /**
     * Values under 20 store 40 and return 20; others are doubled, so setTimeout(150) stores 300
     * and returns 150.
     */
    public int setTimeout(int millis)
    {
        if(millis<20)
            millis=40;
        else
            millis*=2;
        timeoutMillis=millis;
        return timeoutMillis/2;
    }

    /**
     * Reports a pending cancel to only one check and clears it in the same step.
     */
    private boolean consumeCancel()
    {
        if(cancelRequested)
        {
            cancelRequested=false;
            return true;
        }
        return false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at run time, so the checked exception leaves
        // without a throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
