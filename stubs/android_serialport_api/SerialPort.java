package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for android_serialport_api's SerialPort, which no registry serves: opens the device
 * file with plain Java streams. Where the system property serialport.dir is set, the file of the
 * same name in that folder is opened in its place, so a plain file there acts as a port with a
 * loopback plug: what is written is appended and can be read back.
 */
public class SerialPort {
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		String dir = System.getProperty("serialport.dir");
		File file = dir == null ? device : new File(dir, device.getName());
		mFileInputStream = new FileInputStream(file);
		mFileOutputStream = new FileOutputStream(file, true);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() throws IOException {
		mFileInputStream.close();
		mFileOutputStream.close();
	}
}
