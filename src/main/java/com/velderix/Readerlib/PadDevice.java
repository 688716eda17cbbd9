/*
 * Bridges a MultiReader card reader to a serial port by acting as its data transport. The
 * constructor opens /dev/ttyS3 at 115200 baud, keeps its streams in static fields and registers
 * this object with the reader, which then moves bytes through sendData and recvData. clear
 * discards pending input, and disconncetBuletooth closes the port only while btConnect is set.
 */
package com.velderix.Readerlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import com.synjones.multireaderlib.DataTransInterface;
import com.synjones.multireaderlib.MultiReader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class PadDevice implements DataTransInterface   {

	public static Context mcontext = null; 
	public static OutputStream mOutputStream;
	public static InputStream mInputStream;
	public static boolean btConnect = false;
	private Bitmap bmp;
	public static BluetoothSocket socket=null;
	public int selectedDevice = 0;
	public static InputStream is;
	public static OutputStream os;
	public static BluetoothAdapter bluetoothAdapter;
	public static MultiReader Reader;


	private final long Tresponse = 1000;
	private boolean serialOpen = false;
	public SerialPortFinder mSerialPortFinder = new SerialPortFinder();
	private SerialPort mSerialPort = null;


	/**
	 * If any step throws, the exception is only printed and btConnect stays false, so
	 * disconncetBuletooth will later close nothing.
	 */
	public PadDevice(Context c) {
		mcontext = c;

		try {
			mSerialPort = getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			
			Reader = MultiReader.getReader();
			Reader.setDataTransInterface(this);
			btConnect = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The port is opened on the first call and cached in mSerialPort, so later calls return the
	 * same instance.
	 */
	public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            /* Open the serial port */ 
            mSerialPort = new SerialPort(new File("/dev/ttyS3"), 115200, 0);
        }
        return mSerialPort;
    }

    // XOR checksum over length bytes of b starting at offset
    private byte xorchk(byte[] b, int offset, int length)
    {
        // For example, bytes 0x01 and 0x03 give 0x02; a zero length returns 0.
        byte chk= 0;
        for (int i= 0; i< length; i++)
        {
            chk ^= b[offset+ i];
        }
        return chk;
    }
    public void closeSerialPort() {
        // Each close has its own try so that one failure does not stop the rest from closing.
        serialOpen = false;
        try {
        	mInputStream.close();
        } catch (Exception e) {
        }
        try {
        	mOutputStream.close();
        } catch (Exception e) {
        }
        try {
            mSerialPort.close();
        } catch (Exception e) {
        }
    }



	private static native FileDescriptor open(String dev, int speed, int flags);

	public native void close();

	public native int readCard();
	public native  int  getField(int nField);                                                                                         

	public void sendData(byte[] data, int datalen) {
		try {
			mOutputStream.write(data,0,datalen);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * New bytes go after the buflen bytes already held; with a 100-byte buffer and buflen 40, at
	 * most 60 bytes land at indexes 40 to 99. It returns 0 without waiting when nothing is
	 * available or a read fails.
	 */
	public int recvData(byte[] recvbuf, int buflen) {
		try {
			if (mInputStream.available() > 0) {
				return mInputStream.read(recvbuf,buflen,recvbuf.length-buflen);
			}
		} catch (Exception e) {

		}
		return 0;
	}

 
	public void clear() {
		byte[] buffer = new byte[1024 * 4];
		try {
			// Input is drained in 4 KB chunks until available() reports zero.
			while (mInputStream.available() > 0) {
				mInputStream.read(buffer);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public void disconncetBuletooth() {

		if (btConnect == true) {
            closeSerialPort();
            btConnect = false;

		}

	}
}
