/*
 * Simulates, inside Robolectric, a USB cable between the phone app and the head unit's adbd.
 * device builds an attached UsbDevice for a test to offer. The Manager shadow keeps the permission
 * reply in the static asked instead of answering, so a test answers it later. When the app claims
 * an interface, the Connection shadow starts AdbDevice.serve for the static unit on its own thread
 * and links the two sides through two queues. unit must be set before the claim, since the adbd
 * thread reads it when it starts.
 */
package local.geely.phone;

import android.app.PendingIntent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import local.geely.headunit.AdbDevice;
import local.geely.headunit.HeadUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper for the host's USB part: Android's permission answer and a cable to the head unit's
 * adbd. Robolectric's connection only records outgoing bytes, so here the phone's bulk transfers
 * go to the unit and bulk reads take the unit's transfers one by one, as a bulk IN endpoint gives them.
 */
public final class UsbHost {
    /** The head unit at the far end of the cable. */
    static HeadUnit unit;
    /** Android's permission question, waiting for the user's answer. */
    static PendingIntent asked;

    private UsbHost() {}

    /** An attached device with one interface of the given class, subclass and protocol and two bulk endpoints. */
    static UsbDevice device(String name, int subclass) {
        UsbInterface debug = new UsbInterface(0, 0, "adb", 0xff, subclass, 0x01);
        // The high bit makes 0x81 the IN endpoint that bulkTransfer reads from; 0x01 is OUT; both
        // are bulk with 512-byte packets.
        debug.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "adb", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{debug});
        // A dynamic proxy stands in for the serial reader: getSerial answers with the device name,
        // and every other method returns null.
        IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> method.getName().equals("getSerial") ? name : null);
        return new UsbDevice.Builder(name, 0x1d6b, 0x0104, 0, 0, 0, "ECARX", "Atlas", "1.0",
                new UsbConfiguration[]{configuration}, name, false, false, false, false, false).build(serial);
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent reply) {
            // The reply is only stored, so the request stays pending until a test sends this
            // PendingIntent with its own answer; a second request replaces the first.
            asked = reply;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        /** Transfers from the unit to the phone, and from the phone to the unit. */
        private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>(), outgoing = new LinkedBlockingQueue<>();

        @Implementation
        protected boolean claimInterface(UsbInterface claimed, boolean force) {
            // Each claim starts a new adbd thread, whatever the claim result; the app sees the
            // result of the superclass claim.
            boolean claimedNow = super.claimInterface(claimed, force);
            // AdbDevice.Frame.write sends the header and the body as separate writes, so a frame
            // with a body becomes two queue entries and thus two IN transfers.
            OutputStream transfers = new OutputStream() {
                @Override public void write(int value) {
                    incoming.add(new byte[]{(byte) value});
                }

                @Override public void write(byte[] bytes, int offset, int length) {
                    // The slice is copied because the caller may reuse its buffer once write
                    // returns.
                    incoming.add(Arrays.copyOfRange(bytes, offset, offset + length));
                }
            };
            Thread adbd = new Thread(() -> {
                try {
                    new AdbDevice(unit).serve(new InputStream() {
                        // Starts empty, so the first read blocks for a transfer from outgoing.
                        private byte[] transfer = new byte[0];
                        private int position;

                        @Override public int read() throws IOException {
                            byte[] one = new byte[1];
                            // read(one, 0, 1) copies at least one byte, so this returns the byte
                            // unsigned, 0 to 255.
                            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                        }

                        @Override public int read(byte[] into, int offset, int length) throws IOException {
                            try {
                                // Loops because a zero-length transfer leaves position equal to
                                // its length; it is skipped and the next one taken.
                                while (position == transfer.length) {
                                    transfer = outgoing.take();
                                    position = 0;
                                }
                            } catch (InterruptedException stop) {
                                // An interrupt ends serve with an IOException, which the catch
                                // below takes as the end of the link.
                                throw new IOException(stop);
                            }
                            // A read never spans two transfers: a 536-byte transfer read with
                            // readFully(24) and then readFully(512) yields 24 and then 512 bytes,
                            // leaving position at 536, so the next read takes a new transfer.
                            int count = Math.min(length, transfer.length - position);
                            System.arraycopy(transfer, position, into, offset, count);
                            position += count;
                            return count;
                        }
                    }, transfers);
                } catch (IOException unplugged) { unplugged.printStackTrace();
                    // The phone closed the connection.
                }
            }, "adbd usb");
            // Daemon, so a thread still blocked in outgoing.take does not keep the JVM alive.
            adbd.setDaemon(true);
            adbd.start();
            return claimedNow;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The four-argument form works from offset 0 of the buffer.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Any endpoint whose direction is not IN counts as OUT; the whole slice is queued as
            // one transfer and reported as fully sent.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                outgoing.add(Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
            try {
                // A timeout of 0 waits with no limit.
                byte[] transfer = incoming.poll(timeout == 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS);
                // Gives -1 on timeout, and also when the next transfer is longer than length, e.g.
                // a 4096-byte body asked for with a 512-byte length.
                if (transfer == null || transfer.length > length) return -1;
                System.arraycopy(transfer, 0, buffer, offset, transfer.length);
                return transfer.length;
            } catch (InterruptedException stop) {
                // Restores the interrupt flag, so the caller's thread still sees the interrupt.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
