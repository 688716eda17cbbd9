package android_serialport_api;

/**
 * Stand-in for android_serialport_api's SerialPortFinder, which no registry serves: only its
 * constructor is called.
 */
public class SerialPortFinder {
}
