/*
 * Manages one Bluetooth RFCOMM link to a device, with threads moving bytes between the socket and
 * two in-memory ring buffers. connect() resets the counters and starts a ConnectThread, which
 * retries socket.connect() and then calls setupStreams() to start a ReadThread and a WriteThread.
 * write() only queues bytes into sendBuffer for WriteThread to send, and read() pulls whatever
 * ReadThread has placed in receiveBuffer. The volatile state, connected flag and ring positions
 * are shared across the caller and these threads, and callers poll getStatus() or isReady()
 * because connect() returns before the link is up. disconnect() clears connected, which ends both
 * transfer loops, and closes the socket through the ConnectThread.
 */
package dalrotix.nemonicsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection {
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Lookup table for bytesToHex: for a byte value v, the characters at indexes 2v and 2v+1 are
     * its two hex digits.
     */
    private static final char[] HEX_DIGITS =
            "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF".toCharArray();
    private Context context;
    private BluetoothDevice device;
    private BluetoothAdapter bluetoothAdapter;
    private ConnectThread connectThread;
    private ReadThread readThread;
    private WriteThread writeThread;
    private BluetoothServerSocket serverSocket = null;
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Scratch buffer for one inputStream.read() call, so at most 1024 bytes arrive per
     * receiveData() pass.
     */
    private byte[] readBuffer = new byte[1024];

    /**
     * Receive ring. Its size is a power of two, so masking with 0xFFFF gives the slot, and
     * writePos - readPos is the unread count even after the int positions wrap.
     */
    byte[] receiveBuffer = new byte[65536];
    private volatile int readPos = 0;
    private volatile int writePos = 0;

    /**
     * Send ring of 262144 bytes, indexed with the mask 0x3FFFF. sendWritePos - sendReadPos is the
     * number of bytes queued but not yet handed to the output stream.
     */
    byte[] sendBuffer = new byte[262144];
    private volatile int sendReadPos = 0;
    private volatile int sendWritePos = 0;

    public volatile boolean connected = false;

    // 0 idle, 16 connecting, 17 connected, 34 closed or failed
    private volatile int state;

    private boolean secure = false;

    /**
     * Bit set of failure causes: 4 for an unbonded device, 8 for running out of retries, 0x10 for
     * a cancel during retries, 0x20 for a write error and 0x40 for a read error.
     */
    private int errorFlags = 0;

    /**
     * Running totals reported by disconnect(). bytesSent is added to only after outputStream.write
     * returns.
     */
    private int bytesSent = 0;
    private int bytesReceived = 0;


    public BluetoothConnection(Context context, BluetoothDevice device, boolean secure) {

        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;

        this.device = device;
        this.secure = secure;
    }

    /**
     * Writes two characters per byte. For example, byte 0x1F gives v = 62, so the digits come from
     * indexes 62 and 63 and length 3 yields 6 characters.
     */
    private static String bytesToHex(byte[] bytes, int length) {
        char[] hexChars = new char[length << 1];
        int idx = 0;
        for (int j = 0; j < length; j++) {
            // Masking with 0xFF turns negative Java bytes into 0 to 255 before doubling, so v
            // stays within the 512-entry table.
            int v = (bytes[j] & 0xFF) << 1;
            hexChars[idx++] = HEX_DIGITS[v];
            hexChars[idx++] = HEX_DIGITS[v | 1];
        }
        return new String(hexChars);
    }

    /**
     * Returns -128 when the adapter is missing or disabled, -1 when the thread cannot be built,
     * and otherwise 0 as soon as the thread starts. That 0 does not mean the link is connected.
     */
    public int connect() {
        // Both rings are emptied before the new link starts, so data left from an earlier session
        // is never read or sent.
        writePos = 0;
        readPos = 0;

        sendWritePos = 0;
        sendReadPos = 0;

        bytesSent = 0;
        bytesReceived = 0;

        errorFlags = 0;

        if (bluetoothAdapter == null) {
            Log.d("BluetoothControl", "BluetoothClose: Adaptor null");
            return -128;
        }

        if (bluetoothAdapter.isEnabled() == false) {
            Log.d("BluetoothControl", "BluetoothOpen: Adaptor not enable");
            return -128;
        }

        try {

            // Keeps cancelling the previous attempt every 100 ms until its run loop reports
            // stopped, so two threads never contend for the shared socket field.
            if (connectThread != null) {
                while (connectThread.running) {
                    connectThread.cancel();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }

            // The constructor creates the socket and may throw a RuntimeException, which the catch
            // below turns into the -1 result.
            connectThread = new ConnectThread(this.device);
            Log.d("BluetoothControl", "BluetoothOpen: Thread Start");
            connectThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BluetoothControl", "BluetoothOpen: Error");
            return -1;
        }

        return 0;
    }


    /**
     * Owns the connect-and-retry sequence. It writes the outer socket field, and its cancel() is
     * also how disconnect() and the transfer threads close the link.
     */
    private class ConnectThread extends Thread {
        private BluetoothDevice device;
        // Set from the start, so a cancel() that comes before run() is scheduled is not undone.
        volatile boolean running = true;

        boolean aborted = false;

        ConnectThread(BluetoothDevice device) {

            this.device = device;

            try {
                if (secure) {
                    socket = this.device.createRfcommSocketToServiceRecord(sppUuid);
                } else {
                    socket = this.device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                }


            } catch (IOException e) {
                e.printStackTrace();
                // connect() reports it as -1; run() would otherwise connect a null or closed socket.
                throw new RuntimeException(e);
            }

            connected = false;
        }

        @Override
        public void run() {
            // Discovery is cancelled first because the platform advises it before an RFCOMM
            // connect, since an active scan slows connection attempts.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            boolean retry = true;
            int counter = 0;

            // Make a connection to the BluetoothSocket
            while (retry && running) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    state = 16;

                    socket.connect();

                    retry = false;
                } catch (IOException e) {
                    e.printStackTrace();

                    // A bonded device keeps retrying. An unbonded one stops after the first
                    // failure unless aborted is set.
                    if (this.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        this.device.getType();
                    }
                    else
                    {
                        if (aborted ==false) {
                            // We could not connect actually close this instance
                            try {
                                socket.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }

                            // We're done retrying the connection, so bye bye
                            state = 34;
                            errorFlags |= 4;
                            return;
                        }
                    }

                    // Each failed socket is closed before a fresh one is created, so every retry
                    // uses a new socket.
                    try {
                        if (socket != null){
                            socket.close();
                            Log.d("BluetoothControl", "mmSocket.close()");
                        }
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }

                    // The check uses the value before the increment, so the 34th failure is the
                    // one that gives up with flag 8.
                    if (counter++ > 32) {
                        state = 34;
                        errorFlags |= 8;
                        return;
                    }


                    // A cancel() made while a connect was blocked shows up here, so the thread
                    // stops instead of sleeping and making another socket.
                    if (running == false) {
                        state = 34;
                        errorFlags |= 0x10;
                        return;
                    }

                    // If socket creation fails here, socket still points to the closed socket, and
                    // the next loop pass fails again and counts toward the limit.
                    try {
                        Thread.sleep(250);

                        if (secure) {
                            socket = this.device.createRfcommSocketToServiceRecord(sppUuid);
                        } else {
                            socket = this.device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();


                    }
                }
            }

            // A cancel that races with a successful connect leaves connected false and starts no
            // streams.
            if (running) {
                connected = true;
                setupStreams();
            }
        }

        /**
         * Both branches clear running, drop the stream references and close the socket. Closing
         * the socket unblocks a pending connect or read. Only a thread that was still running gets
         * the extra 400 ms wait for it to notice.
         */
        void cancel() throws IOException {
            if (running) {

                running = false;
                outputStream = null;
                inputStream = null;

                if (socket != null) {
                    Log.d("BluetoothControl", "ConnectThread: Socket Close");
                    socket.close();
                }

                try {
                    Thread.sleep(400);
                } catch (Exception e) {
                };


            } else {

                running = false;
                outputStream = null;
                inputStream = null;

                if (socket != null) {
                    Log.d("BluetoothControl", "ConnectThread: Socket Close");
                    socket.close();
                }
            }
        }
    }

    /**
     * Clearing connected first ends the ReadThread and WriteThread loops and stops write() from
     * waiting on a full queue.
     */
    public int disconnect() {
        connected = false;

        writePos = 0;
        readPos = 0;

        System.out.printf("Data Sent(%d)\n", bytesSent);
        System.out.printf("Data Recv(%d)\n", bytesReceived);

        if (bluetoothAdapter == null) {
            Log.d("BluetoothControl", "BluetoothClose: Adaptor null");
            return -128;
        }

        if (bluetoothAdapter.isEnabled() == false) {
            Log.d("BluetoothControl", "BluetoothClose: Adaptor not enable");
            return -128;
        }

        try {
            state = 34;
            errorFlags = 0;
            connected = false;

            // A non-null socket implies a ConnectThread was built, because only its constructor
            // and run loop assign socket.
            if (socket != null) {
                connectThread.cancel();
                Log.d("BluetoothControl", "mConnectThread.cancel()");
            }
        } catch (Exception e) {
            Log.d("BluetoothControl", "BluetoothClose:mmSocket.exception");
            e.printStackTrace();
            return -1;
        }


        Log.d("BluetoothControl", "BluetoothClose:END(" + errorFlags + ")");


        // When fewer than 256 bytes were received, the result packs both counts into one int. For
        // example, 10 sent and 3 received gives 10 + (3 << 24) = 50331658.
        if (bytesReceived < 256) {
            Log.d("BluetoothControl", bytesToHex(receiveBuffer, bytesReceived));
            return bytesSent + (bytesReceived << 24);
        }


        return bytesSent;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Only queues the bytes. WriteThread sends them later, and the return value is always 0. While
     * connected, a full queue waits for WriteThread to drain it instead of overwriting unsent bytes.
     */
    public int write(byte[] data) {
        if (data == null) {
            return 0;
        }

        for (int i = 0; i < data.length; i++) {
            while (connected && sendWritePos - sendReadPos >= sendBuffer.length) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
            sendBuffer[sendWritePos & 0x3FFFF] = data[i];
            sendWritePos++;
        }
        return 0;
    }

    /**
     * Returns immediately with however many bytes are buffered, possibly 0. It never waits for
     * data, and the count is at most buffer.length.
     */
    public int read(byte[] buffer) {
        int count = 0;

        for (int i = 0; i < buffer.length; i++) {
            if (readPos == writePos) {
                break;
            }

            buffer[i] = receiveBuffer[readPos & 0xFFFF];
            readPos++;
            count++;
        }

        return count;
    }

    /**
     * Same as read(byte[]) but fills from index start. A start at or past buffer.length returns 0.
     */
    public int read(byte[] buffer, int start) {
        int count = 0;

        for (int i = start; i < buffer.length; i++) {
            if (readPos == writePos) {
                break;
            }

            buffer[i] = receiveBuffer[readPos & 0xFFFF];
            readPos++;
            count++;
        }

        return count;
    }

    /**
     * The result is -128 for no or disabled adapter, -2 while connecting, -8 after close or
     * failure, 0 when streams are up, and -1 for idle. The do-while(false) lets the adapter checks
     * break out early.
     */
    public int getStatus() {
        int ret;

        ret = -128;

        do {
            if (bluetoothAdapter == null) {
                break;
            }

            //Check if adapter being enabled
            if (bluetoothAdapter.isEnabled() == false) {
                break;
            }
            if (state == 16) {
                ret = -2;
            } else if (state == 32) {
                ret = -4;
            } else if (state == 34) {
                ret = -8;
            } else if (state == 17) {
                ret = 0;
            } else {
                ret = -1;
            }

        } while (false);

        return ret;
    }

    /**
     * Returns false while idle or connecting, so callers can poll it until the link is ready or
     * closed.
     */
    public boolean isReady() throws IOException {
        if (state == 34) {
            throw new IOException("Connection Closed");
        }

        if (state == 17) {
            return true;
        }

        return false;
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            while (connected) {
                try {
                    receiveData();

                } catch (IOException e) {
                    // The state check keeps a read error caused by disconnect() closing the socket
                    // from being recorded as a new 0x40 failure.
                    if (state != 34) {

                        state = 34;

                        errorFlags |= 0x40;

                        connected = false;

                        try {
                            if (socket != null) {
                                connectThread.cancel();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    private class WriteThread extends Thread {
        @Override
        public void run() {

            // The short delay lets the streams settle before the first queued bytes are written.
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            while (connected) {
                try {
                    flushSendBuffer();

                } catch (IOException e) {
                    state = 34;
                    errorFlags |= 0x20;
                    connected = false;


                    try {
                        if (socket != null) {
                            connectThread.cancel();
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }


                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Runs on the ConnectThread after a successful connect. state becomes 17 only once both
     * streams exist, and both threads start only after connected is true so their loops do not
     * exit at once.
     */
    void setupStreams() {
        if (socket != null) {
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                state = 17;
                readThread = new ReadThread();
                readThread.start();
                writeThread = new WriteThread();
                writeThread.start();
            } catch (Exception e) {
                state = 0;
                e.printStackTrace();
                inputStream = null;
                outputStream = null;
            }
        }
    }

    /**
     * Sends at most 4096 bytes per call. For example, 10000 queued bytes go out as 4096, 4096 and
     * 1808 over three passes. The read position advances while the chunk is copied, before the
     * write is attempted. An empty queue sleeps 100 ms instead of spinning.
     */
    private void flushSendBuffer() throws IOException, InterruptedException {
        byte[] sendBytes = null;

        if (sendReadPos != sendWritePos) {
            int cnt = (sendWritePos - sendReadPos);
            if (cnt > 4096) {
                cnt = 4096;
            }
            sendBytes = new byte[cnt];
            for (int i = 0; i < cnt; i++) {
                sendBytes[i] = sendBuffer[sendReadPos & 0x3FFFF];
                sendReadPos++;
            }
        }

        if (sendBytes != null) {
            outputStream.write(sendBytes, 0, sendBytes.length);
            bytesSent += sendBytes.length;
        } else {
            Thread.sleep(100);
        }
    }

    private void receiveData() throws IOException, InterruptedException {
        // inputStream.read blocks until data arrives or the socket closes. A negative result goes
        // to the sleep branch, and the loop keeps running until connected is cleared.
        int len = inputStream.read(readBuffer);
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                receiveBuffer[writePos & 0xFFFF] = readBuffer[i];
                writePos++;
            }
            bytesReceived += len;
            // 57344 is 8 KiB short of the 65536-byte ring. Reading pauses until the consumer
            // drains it, so unread bytes are not overwritten.
            while ((writePos - readPos) >= 57344 && connected) {
                Thread.sleep(50); // back off while the receive buffer is nearly full
            }

        } else {
            // no bytes to read
            Thread.sleep(50);
        }
    }
}
