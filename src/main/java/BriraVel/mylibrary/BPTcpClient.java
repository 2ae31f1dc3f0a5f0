/*
 * Keeps one TCP connection to a configurable host and port. connect() hands runClient to a
 * single-thread executor, which opens the socket, reads chunks of up to 1024 bytes, queues a copy
 * of each for readFromTcp and reports it as text through the listener. Writes go through a second
 * single-thread executor, so queued sends reach the socket in the order they were submitted;
 * writeToTcp blocks until its own write is done. The socket, its streams and mRun are shared by
 * caller threads and the loop, and socket and mRun are changed under the instance lock.
 */
package BriraVel.mylibrary;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Client for one TCP peer. The receive loop runs on executor, writes run on sendExecutor in call
 * order. Listener callbacks are always posted to the main looper.
 */
public class BPTcpClient {
    private static final String TAG = "TcpClient";
    private String serverIp = "192.168.1.41";
    private int serverPort = 9100;
    /**
     * True from the moment runClient claims a socket until its loop ends or disconnect/stopClient
     * clears it; volatile so the loop sees a clear made on another thread at its next check.
     */
    private volatile boolean mRun = false;
    private PrintWriter mBufferOut;
    private BufferedReader mBufferIn;
    private OnMessageReceived mMessageListener;
    /**
     * Both executors are rebuilt by connect() once shutdownNow has stopped them, so a client ended
     * with stopClient can connect again.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Socket socket;
    private volatile OutputStream output;
    private volatile InputStream input;
    /** What the receive loop read since the last send, for readFromTcp. */
    private final LinkedBlockingQueue<byte[]> mReceived = new LinkedBlockingQueue<>();


    public BPTcpClient(OnMessageReceived listener) {
        this.mMessageListener = listener;
    }

    public BPTcpClient(OnMessageReceived listener, String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.mMessageListener = listener;
    }

    private void postStatus(String status) {
        if (mMessageListener != null) {
            mainHandler.post(() -> mMessageListener.onStatusChange(status));
        }
    }

    private void postMessage(String message) {
        if (mMessageListener != null) {
            mainHandler.post(() -> mMessageListener.messageReceived(message));
        }
    }

    /**
     * Returns at once: the attempt runs on executor, and its outcome reaches the caller only as
     * status callbacks such as "Connected" or "Failed to connect: ...".
     */
    public synchronized void connect() {
        if (mRun) {
            postStatus("Already connected");
            return;
        }
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (sendExecutor.isShutdown() || sendExecutor.isTerminated()) {
            sendExecutor = Executors.newSingleThreadExecutor();
        }
        executor.execute(this::runClient);
    }

    private void runClient() {
        postStatus("Connecting...");
        // Set before the socket opens, so a connect() call made while this attempt is still
        // connecting reports "Already connected". The socket is this loop's own: a loop that
        // stopClient ended and that is still finishing leaves it alone.
        Socket own = new Socket();
        synchronized (this) {
            socket = own;
            mRun = true;
        }
        try {
            // An unresolvable host throws UnknownHostException, an IOException, so it is reported
            // below as "Failed to connect".
            InetAddress address = InetAddress.getByName(serverIp);
            own.connect(new InetSocketAddress(address, serverPort), 5000);
            // The 5-second read timeout makes read() return periodically, so the loop condition
            // rechecks mRun and socket and a disconnect or replacement is noticed within about 5
            // seconds.
            socket.setSoTimeout(5000);
            output = socket.getOutputStream();
            input = socket.getInputStream();
            mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(output)), true);
            mBufferIn = new BufferedReader(new InputStreamReader(input));
            postStatus("Connected");
            byte[] buffer = new byte[1024];
            // socket == own stops this loop once cleanup or a newer connect has replaced the
            // shared field.
            while (mRun && socket == own && own.isConnected() && !own.isClosed()) {
                try {
                    int bytesRead = input.read(buffer);
                    if (bytesRead > 0) {
                        // The buffer is reused by the next read, so each chunk is copied; a 3-byte
                        // read of 1, 2, 3 queues a 3-element array and posts "Received: [1, 2,
                        // 3]".
                        byte[] chunk = Arrays.copyOf(buffer, bytesRead);
                        mReceived.offer(chunk);
                        postMessage("Received: " + Arrays.toString(chunk));
                    } else if (bytesRead == -1) {
                        postStatus("Connection closed by server");
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    // Ignore timeout, keep loop alive
                } catch (IOException e) {
                    postStatus("Read error: " + e.getMessage());
                    break;
                }
            }
        } catch (IOException e) {
            postStatus("Failed to connect: " + e.getMessage());
            Log.e(TAG, "Connection failed", e);
        } finally {
            // Runs on every exit, including a failed connect, so mRun is false again and connect()
            // can be retried. A loop whose socket a later connect() replaced closes only its own.
            synchronized (this) {
                if (socket == own) {
                    mRun = false;
                    cleanup();
                } else {
                    try { own.close(); } catch (IOException ignored) {}
                }
            }
        }
    }

    /**
     * The connection is checked only now; the write runs later on sendExecutor, encodes with the
     * platform default charset, and reports failure only as a status, never to the caller.
     */
    public void sendMessage(String message) {
        if (!isConnected()) {
            postStatus("Cannot send, not connected");
            return;
        }
        sendExecutor.execute(() -> {
            try {
                if (output != null) {
                    output.write(message.getBytes());
                    output.flush();
                    Log.d(TAG, "Message sent: " + message);
                } else {
                    postStatus("Output stream not available");
                }
            } catch (IOException e) {
                postStatus("Send error: " + e.getMessage());
                Log.e(TAG, "Send error", e);
            }
        });
    }

    public void send(byte[] data) {
        if (!isConnected()) {
            postStatus("Cannot send, not connected");
            return;
        }
        // Emptied at call time, so a later readFromTcp returns only chunks that arrived after this
        // call, such as the reply to this command.
        mReceived.clear();
        sendExecutor.execute(() -> {
            try {
                if (output != null) {
                    output.write(data);
                    output.flush();
                    Log.d(TAG, "Sent bytes: " + Arrays.toString(data));
                } else {
                    postStatus("Output stream not available");
                }
            } catch (IOException e) {
                postStatus("Send error: " + e.getMessage());
                Log.e(TAG, "Send error", e);
            }
        });
    }

    /**
     * Closing the socket makes a read blocked in runClient throw, so the loop posts a read error
     * and ends; the executors stay alive, so connect() can be called again.
     */
    public synchronized void disconnect() {
        mRun = false;
        postStatus("Disconnecting...");
        cleanup();
        postStatus("Disconnected");
    }

    /**
     * Socket reads do not react to thread interrupts, so the loop ends at its next timeout check
     * via mRun, then cleans up in its finally block; writes still queued are dropped.
     */
    public void stopClient() {
        mRun = false;
        if (!executor.isShutdown()) executor.shutdownNow();
        if (!sendExecutor.isShutdown()) sendExecutor.shutdownNow();
        postStatus("Client stopped");
    }

    /**
     * Each field is nulled after closing, so isConnected, writeToTcp and readFromTcp then report
     * no connection.
     */
    private synchronized void cleanup() {
        try {
            if (mBufferOut != null) {
                mBufferOut.close();
                mBufferOut = null;
            }
            if (mBufferIn != null) {
                mBufferIn.close();
                mBufferIn = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (socket != null && !socket.isClosed()) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing resources", e);
        }
    }

    /**
     * Reads socket state only, not mRun, so it is false while the socket is still connecting.
     */
    public boolean isConnected() {
        return (socket != null && socket.isConnected() && !socket.isClosed());
    }

    /**
     * Returns a printer bound to this TCP client if connected, otherwise null.
     */
    public BriraVel_2 getBriraVel() {
        if (isConnected()) {
            return new BriraVel_2(this);
        }
        return null;
    }

    /**
     * Both methods are called on the main thread.
     */
    public interface OnMessageReceived {
        void messageReceived(String message);
        void onStatusChange(String status);
    }



    /**
     * Writes on sendExecutor after the writes already queued, and waits for it. Returns false
     * instead of throwing, and disconnects on a failed write.
     */
    public boolean writeToTcp(byte[] data) {
        try {
            if (socket == null || output == null ||
                    socket.isClosed() || !socket.isConnected()) {
                return false;
            }

            // submit().get() blocks the caller until earlier queued writes and this one finish; an
            // IOException in the write arrives as ExecutionException, and a sendExecutor stopped
            // by stopClient rejects the task.
            sendExecutor.submit(() -> {
                output.write(data);
                output.flush();
                return null;
            }).get();
            return true;

        } catch (ExecutionException | RejectedExecutionException e) {
            Log.e("TCP", "Printer OFF / disconnected", e);
            disconnect();
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Two paths: while the loop runs, returns the oldest queued chunk or null after timeoutMs;
     * otherwise reads the socket directly. One call returns one chunk, so a reply read as 4 then 6
     * bytes needs two calls.
     */
    public synchronized byte[] readFromTcp(int timeoutMs) {
        try {
            if (socket == null || input == null ||
                    socket.isClosed() || !socket.isConnected()) {
                return null;
            }
            // While the receive loop runs it is the socket's only reader: take what it received.
            if (mRun) return mReceived.poll(timeoutMs, TimeUnit.MILLISECONDS);

            // The new timeout stays on the socket after this call.
            socket.setSoTimeout(timeoutMs); // read timeout

            byte[] buffer = new byte[1024];
            int bytes = input.read(buffer);

            // End of stream or an empty read gives null without disconnecting.
            if (bytes > 0) {
                return Arrays.copyOf(buffer, bytes);
            }

        } catch (SocketTimeoutException e) {
            // no response within the timeout
            Log.e("TCP_READ", "Timeout");
        } catch (IOException e) {
            Log.e("TCP_READ", "Read failed", e);
            disconnect();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }


}
