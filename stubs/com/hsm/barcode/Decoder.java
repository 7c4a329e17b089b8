// Stand-in for the scan engine's SDK: the terminal's built-in 2D scan engine is a device, so this
// plain replacement only keeps its state and reads the barcodes that putBarcode places in front of it.
package com.hsm.barcode;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Decoder {
    /** The static switch: false means no engine is fitted, so connecting fails. */
    public static volatile boolean fitted = true;
    /** There is one engine in the device; its state can be read back. */
    public static volatile boolean connected;
    public static volatile int lightsMode;
    public static volatile SymbologyConfig symbologyConfig;
    public static final Set<Integer> enabledSymbologies = ConcurrentHashMap.newKeySet();

    private static final Object lock = new Object();
    private static final ArrayDeque<byte[]> barcodes = new ArrayDeque<>();
    private static int stops;
    private byte[] barcodeByteData;

    /** The one way in for what lies in front of the engine: each barcode is read once, in order. */
    public static void putBarcode(byte[] data) {
        synchronized (lock) {
            barcodes.add(data);
            lock.notifyAll();
        }
    }

    public void connectDecoderLibrary() throws DecoderException {
        if (!fitted) {
            throw new DecoderException("No scan engine fitted");
        }
        connected = true;
    }

    public void disconnectDecoderLibrary() throws DecoderException {
        checkConnected();
        connected = false;
    }

    public void setSymbologyConfig(SymbologyConfig config) throws DecoderException {
        checkConnected();
        symbologyConfig = config;
    }

    public void enableSymbology(int symbology) throws DecoderException {
        checkConnected();
        enabledSymbologies.add(symbology);
    }

    public void setLightsMode(int mode) throws DecoderException {
        checkConnected();
        lightsMode = mode;
    }

    /** Waits up to timeoutMs for a barcode; none in time, or stopScanning, throws and leaves result as it was. */
    public void waitForDecodeTwo(int timeoutMs, DecodeResult result) throws DecoderException {
        checkConnected();
        synchronized (lock) {
            int stop = stops;
            long end = System.currentTimeMillis() + timeoutMs;
            long left = timeoutMs;
            while (barcodes.isEmpty() && stop == stops && left > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            byte[] data = stop == stops ? barcodes.poll() : null;
            if (data == null) {
                throw new DecoderException("No barcode decoded");
            }
            barcodeByteData = data;
            result.length = data.length;
        }
    }

    public byte[] getBarcodeByteData() throws DecoderException {
        checkConnected();
        return barcodeByteData;
    }

    public void stopScanning() throws DecoderException {
        checkConnected();
        synchronized (lock) {
            stops++;
            lock.notifyAll();
        }
    }

    private static void checkConnected() throws DecoderException {
        if (!connected) {
            throw new DecoderException("Scan engine not connected");
        }
    }
}
