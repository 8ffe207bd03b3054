/*
 * Keeps an eight-byte command frame in static state and, once initializeStatus has run, hands it
 * to a bound BleAdvertiseService binder every 90 ms while the advertising flag is on.
 * initializeStatus must come first: it stores the context, writes default values into bytes 0–5,
 * puts a two-byte serial into bytes 6–7, binds the service and starts the timer. The setters
 * change single bytes under the lock on commandDatas, and CommandTimerTask reads the frame under
 * the same lock. stopAdvertise cancels the timer and unbinds, so initializeStatus must run again
 * before frames are sent.
 */
package com.welvirix.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.welvirix.app.BleAdvertiseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothData {

    private static BleAdvertiseService.BleAdvertiseBinder binder;
    private static Timer commandTimer;
    private static ServiceConnection connecting;
    private static boolean bounded;
    private static boolean advertising;
    private static Context defaultContext;
    private static int serial = -1;
    /**
     * How long sendSerialCode keeps byte 0 at its alternate value before restoring it.
     */
    private static final long MatchTimeOut = 1500;// 毫秒
    /**
     * Stored in the app's private files directory; holds the serial as two bytes, low byte first.
     */
    private static final String FileName = "MobileSerail.dat";

    private static final String TAG = "BluetoothData";

    public static byte[] address = new byte[]{(byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5};
    /**
     * Bytes 6 and 7 carry the low and high bytes of the serial. The array is also the lock object
     * for every frame write and for the timer read.
     */
    public static byte[] commandDatas = new byte[8];

    static {
        commandDatas[6] = (byte) 0xcc;
        commandDatas[7] = (byte) 0xcc;

        // On connect, stores the binder and passes it the five address bytes; on disconnect,
        // clears it, so the timer task returns without sending.
        connecting = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "onServiceConnected 调用");
                binder = (BleAdvertiseService.BleAdvertiseBinder) iBinder;
                binder.addressBind(address);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "onServiceDisconnected 调用");
                binder = null;
            }
        };

    }


    //激活
    public static void initializeStatus(Context context) {
        Log.i(TAG, "initializeStatus 调用");
        defaultContext = context;
        synchronized (commandDatas) {
            commandDatas[0] = (byte) 0b00110011;
            //正常刹车
            commandDatas[1] = (byte) 0b10000000;
            commandDatas[2] = (byte) 0b10000000;
            commandDatas[3] = (byte) 0b10000000;
            //摇头
            commandDatas[4] = 0b00000000;
            //各种键，默认什么都没按下
            commandDatas[5] = 0b0000_0010;

            // Runs inside the lock so the writes to bytes 6–7 cannot interleave with a timer tick
            // reading the frame.
            readDeviceSerail(context);
            // bounded records whether bindService accepted the request; uninitializeStatus unbinds
            // only when it is true.
            if (null == binder) {
                bounded = context.bindService(new Intent(context, BleAdvertiseService.class), connecting, Context.BIND_AUTO_CREATE);
            }

            if (null == commandTimer) {
                // Created only once per start. It runs on a non-daemon thread with the first tick
                // immediately and then a tick every 90 ms at a fixed rate.
                commandTimer = new Timer(false);
                commandTimer.scheduleAtFixedRate(new CommandTimerTask(), 0, 90);
            }
        }
    }

    /**
     * Refreshes bytes 6–7 and then switches byte 0 to 0b01010101. A background thread restores
     * 0b00110011 after 1500 ms, so about 16 ticks (1500 / 90 ≈ 16.7) send the alternate value. An
     * interrupt only shortens the wait.
     */
    public static void sendSerialCode() {
        readDeviceSerail(defaultContext);
        synchronized (commandDatas) {
            commandDatas[0] = (byte) 0b01010101;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().sleep(MatchTimeOut);
                } catch (InterruptedException e) {
                    ;
                }
                synchronized (commandDatas) {
                    commandDatas[0] = (byte) 0b00110011;
                }
            }
        }).start();
    }


    /**
     * A cached positive serial is written straight into the frame. Otherwise the serial is read
     * from the file, or a random one is created and saved. If an IOException occurs, serial keeps
     * its earlier value; on a first run that is -1, which gives 0xFF in both bytes.
     */
    private static void readDeviceSerail(Context context) {
        if (serial > 0) {
            commandDatas[6] = (byte) (serial & 0x00ff);
            commandDatas[7] = (byte) (serial >> 8 & 0x00ff);
            return;
        }

        File file = new File(context.getFilesDir(), FileName);
        try {
            if (file.exists()) {
                FileInputStream inputStream = context.openFileInput(FileName);
                byte[] bytes = new byte[2];
                inputStream.read(bytes);
                inputStream.close();
                // The masks undo sign extension, for example bytes {0x34, (byte) 0x9A} give 0x9A34
                // = 39476 instead of a negative value.
                serial = bytes[1] << 8 & 0xff00 | bytes[0] & 0x00ff;
            } else {
                // Only the low 16 bits are saved and sent, so the frame bytes match what a later
                // read of the file returns.
                serial = new Random().nextInt();
                FileOutputStream outputStream = context.openFileOutput(FileName, Context.MODE_PRIVATE);
                outputStream.write(new byte[]{(byte) (serial & 0x00ff), (byte) (serial >> 8 & 0x00ff)});
                outputStream.close();
            }
        } catch (IOException e) {
        }

        commandDatas[6] = (byte) (serial & 0x00ff);
        commandDatas[7] = (byte) (serial >> 8 & 0x00ff);
    }

    /**
     * index must be 0–7, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public static void setData(int index, byte b) {
        synchronized (commandDatas) {
            commandDatas[index] = b;
        }
    }

    /**
     * Written to byte 4 by setSwingLevel, for example -45 is 0xD3.
     */
    public static final byte swingLevel_1 = -45;//11010011
    public static final byte swingLevel_2 = -29;//11100011
    public static final byte swingLevel_3 = -13;//11110011

    public static final byte speedLevel_1 = 0b00010001;
    public static final byte speedLevel_2 = 0b01000001;
    public static final byte speedLevel_3 = 0b01110001;

    /**
     * Any level other than 1–3 writes 0, the same value that initializeStatus sets.
     */
    public static void setSwingLevel(int level) {
        byte data = 0;
        switch (level) {
            case 1:
                data = swingLevel_1;
                break;
            case 2:
                data = swingLevel_2;
                break;
            case 3:
                data = swingLevel_3;
                break;
        }
        setData(4, data);
    }

    /**
     * Writes byte 2 below the 0x80 default by 0x11, 0x41 or 0x71 (0x6F, 0x3F, 0x0F).
     * setDownSpeedLevel goes above it by the same steps, and whichever runs last wins.
     */
    public static void setUpSpeedLevel(int level) {
        byte data = (byte) 0b10000000;
        switch (level) {
            case 1:
                data = (byte) 0b01101111;
                break;
            case 2:
                data = (byte) 0b00111111;
                break;
            case 3:
                data = (byte) 0b00001111;
                break;
        }
        setData(2, data);
    }

    /**
     * Mirrors setUpSpeedLevel: 0x80 + 0x11 = 0x91, 0x80 + 0x41 = 0xC1, 0x80 + 0x71 = 0xF1. Other
     * levels restore 0x80.
     */
    public static void setDownSpeedLevel(int level) {
        byte data = (byte) 0b10000000;
        switch (level) {
            case 1:
                data = (byte) 0b10010001;
                break;
            case 2:
                data = (byte) 0b11000001;
                break;
            case 3:
                data = (byte) 0b11110001;
                break;
        }
        setData(2, data);
    }

    /**
     * Inactive writes 0x80, the default byte 3 value from initializeStatus.
     */
    public static void setBreak(boolean active) {
        if (active) {
            setData(3, (byte) 0b00000000);
        } else {
            setData(3, (byte) 0b10000000);
        }
    }

    /**
     * Sets or clears only bit 0 of byte 5, for example 0b010 becomes 0b011 when turned on.
     */
    public static void setSpeaker(boolean on) {
        if (on) {
            setData(5, (byte) (commandDatas[5] | 0b00000001));
        } else {
            setData(5, (byte) (commandDatas[5] & 0b11111110));
        }
    }

    /**
     * Bit 1 of byte 5, which the defaults leave set.
     */
    public static void setLight(boolean on) {
        if (on) {
            setData(5, (byte) (commandDatas[5] | 0b00000010));
        } else {
            setData(5, (byte) (commandDatas[5] & 0b11111101));
        }
    }

    /**
     * Bit 2 of byte 5.
     */
    public static void setNext(boolean on) {
        if (on) {
            setData(5, (byte) (commandDatas[5] | 0b00000100));
        } else {
            setData(5, (byte) (commandDatas[5] & 0b11111011));
        }
    }

    /**
     * Writes the raw byte as byte 1, whose default is 0x80.
     */
    public static void setTurn(byte direction) {
        setData(1, direction);
    }


    //连接车
    public static void startAdvertise() {
        // Only sets the flag; frames go out only while a timer exists and a binder is connected.
        advertising = true;
    }



    //断开连接
    public static void stopAdvertise() {
        Log.d(TAG, "stopAdvertise 调用");
        // Holding the frame lock makes any running tick finish first, so later ticks see
        // advertising false.
        synchronized (commandDatas){
            uninitializeStatus();
            advertising = false;
        }

    }


    /**
     * Restores the same bytes 0–5 as initializeStatus but leaves the serial, the timer and the
     * binding untouched.
     */
    public static void resetStatus() {
        synchronized (commandDatas) {
            commandDatas[0] = (byte) 0b00110011;
            //正常刹车
            commandDatas[1] = (byte) 0b10000000;
            commandDatas[2] = (byte) 0b10000000;
            commandDatas[3] = (byte) 0b10000000;
            //摇头
            commandDatas[4] = 0b00000000;
            //各种键，默认什么都没按下
            commandDatas[5] = 0b0000_0010;
        }

    }



    private static void uninitializeStatus() {


        if (commandTimer != null) {
            Log.d(TAG, "Commander " + Thread.currentThread().getId() + " finish");
            commandTimer.cancel();
            // The timer is nulled because a cancelled Timer cannot schedule again;
            // initializeStatus then builds a new one.
            commandTimer.purge();
        }
        commandTimer = null;

        if (defaultContext == null) return;
        // Unbinds only if the bind succeeded and the service connected; otherwise the context and
        // the bounded flag are kept. Android throws IllegalArgumentException for a connection it
        // does not know, which is ignored here.
        if (bounded && binder != null) {
            synchronized (defaultContext) {
                Log.d(TAG, "unbindService 调用");
                try {
                    defaultContext.unbindService(connecting);
                } catch (IllegalArgumentException e) {
                }
                binder = null;
                defaultContext = null;
                bounded = false;
            }
        }
    }

    /**
     * Runs on the timer thread. It calls advertise while holding the frame lock, so setters wait
     * until the call returns.
     */
    static class CommandTimerTask extends TimerTask {
        @Override
        public void run() {
            if (commandDatas == null) return;
            synchronized (commandDatas) {
                // Read once and under the lock that stopAdvertise holds: the main thread may set
                // binder to null at any time.
                BleAdvertiseService.BleAdvertiseBinder current = binder;
                if (current == null) return;
                if (!advertising) return;
                current.advertise(commandDatas);
            }
        }
    }

}
