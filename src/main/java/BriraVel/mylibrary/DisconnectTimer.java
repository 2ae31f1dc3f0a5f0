/*
 * Disconnects the Bluetooth printer after five minutes without activity. Each startOrRestart
 * cancels the pending disconnect and posts a new one, so the deadline is five minutes after the
 * latest call; stopTimer cancels it outright.
 */
package BriraVel.mylibrary;

import android.os.Handler;

public class DisconnectTimer {

    private Handler handler;
    private BluetoothConnectivity btConnectivity;
    private Runnable disconnectRunnable;
    private static final long DISCONNECT_DELAY = 5 * 60 * 1000; // 5 minutes

    public DisconnectTimer(BluetoothConnectivity btConnectivity) {
        this.btConnectivity = btConnectivity;
        // Handler() with no arguments binds to the Looper of the constructing thread, so the
        // disconnect runs on that thread and construction needs a thread with a Looper.
        this.handler = new Handler();
        this.disconnectRunnable = () -> {
            // Call the method to disconnect from the printer
            try {
                if(btConnectivity!=null){
                    if(btConnectivity.BtConnStatus())
                        btConnectivity.disConnectPrinter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    public void startOrRestart() {
        stopTimer();
        handler.postDelayed(disconnectRunnable, DISCONNECT_DELAY);
    }

    public void stopTimer() {
        handler.removeCallbacks(disconnectRunnable);
    }
}
