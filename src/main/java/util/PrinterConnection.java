/*
 * Keeps one Bluetooth socket to the printer's address. connect opens it, and writeText and
 * writeBytes send data only while connected. Any failure closes the socket and resets the state to
 * none, so the next connect starts over. The two methods are synchronized on the instance, and
 * state is volatile so getState can be read without the lock.
 */
package util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Connection to the receipt printer: an RFCOMM (serial port profile) socket to a paired device. */
public class PrinterConnection {

    public enum State { none, connecting, connected }

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private volatile State state = State.none;
    private BluetoothSocket socket;
    private OutputStream out;

    public PrinterConnection(String address) {
        this.address = address;
    }

    /** Opens the socket to the device, unless already connected. */
    public synchronized void connect() throws IOException {
        if (state == State.connected)
            return;
        state = State.connecting;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
                throw new IOException("No Bluetooth adapter");
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the device answers or fails, so call connect off the UI thread.
            socket.connect();
            out = socket.getOutputStream();
            state = State.connected;
        } catch (IOException | RuntimeException ex) {
            close();
            // RuntimeExceptions, such as an invalid address rejected by getRemoteDevice, are
            // wrapped so callers only handle IOException.
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        }
    }

    public State getState() {
        return state;
    }

    public void writeText(String text) throws IOException {
        writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes and flushes; a failure closes the connection. */
    public synchronized void writeBytes(byte[] bytes) throws IOException {
        if (state != State.connected)
            throw new IOException("Printer not connected");
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Only called from the synchronized methods, so it runs under the same lock; errors from
     * closing the socket are ignored.
     */
    private void close() {
        state = State.none;
        out = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
