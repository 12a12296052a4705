/*
 * Opens a USB channel to the head unit's vendor interface and exposes it as an AtlasLink that
 * reads fixed-size blocks and sends messages as a 24-byte header followed by a body. open picks
 * the first interface matching class 0xFF, subclass 0x42 and protocol 1 that has bulk IN and OUT
 * endpoints, checks permission and claims it. It then wraps the connection in a Bulk adapter that
 * owns it. The OUT endpoint's maximum packet size becomes packetSize, which send uses to decide
 * whether to add a zero-length packet. A single timeout field applies to every transfer and can be
 * changed between calls.
 */
package local.geely.phone;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.Closeable;
import java.io.IOException;

/**
 * Канал «телефон ↔ Atlas» через bulk-точки vendor-интерфейса ГУ (class 0xFF, subclass 0x42, protocol 1).
 */
final class UsbAtlasLink implements AtlasLink, Closeable {

    /**
     * Минимальный контракт bulk-транспорта: чтение/запись блоков с таймаутом + закрытие.
     */
    interface Bulk {
        /**
         * Returns the number of bytes moved; readBlock and write treat any count other than the
         * requested length as failure.
         */
        int read(byte[] buffer, int timeoutMs);

        int write(byte[] buffer, int offset, int length, int timeoutMs);

        void close();
    }

    private final Bulk bulk;
    /**
     * Always positive when built by open, because endpoint only accepts endpoints with a maximum
     * packet size above zero, so the modulo in send cannot divide by zero.
     */
    private final int packetSize;
    /**
     * Ten seconds by default, used for every read and write until timeout() changes it.
     */
    private int timeout = 10_000;

    UsbAtlasLink(Bulk bulk, int packetSize) {
        this.bulk = bulk;
        this.packetSize = packetSize;
    }

    /**
     * Ищет интерфейс 0xFF/0x42/0x01 с bulk-точками в обе стороны.
     */
    static UsbInterface debugInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            // Returns the first interface that matches; null means the device has none usable.
            if (intf.getInterfaceClass() == 0xff && intf.getInterfaceSubclass() == 0x42
                    && intf.getInterfaceProtocol() == 0x01
                    && endpoint(intf, UsbConstants.USB_DIR_IN) != null
                    && endpoint(intf, UsbConstants.USB_DIR_OUT) != null) {
                return intf;
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            // Bulk endpoints with a zero packet size are skipped.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == direction
                    && ep.getMaxPacketSize() > 0) {
                return ep;
            }
        }
        return null;
    }

    /**
     * Открывает канал.
     *
     * @throws IOException если интерфейс не найден или нет разрешения, устройство не открылось
     *                     или интерфейс занят.
     */
    static UsbAtlasLink open(UsbManager manager, UsbDevice device) throws IOException {
        UsbInterface intf = debugInterface(device);
        // A missing interface and a missing permission produce the same exception.
        if (intf == null || !manager.hasPermission(device)) {
            throw new IOException("Нет разрешения на USB-интерфейс ГУ");
        }
        UsbEndpoint in = endpoint(intf, UsbConstants.USB_DIR_IN);
        UsbEndpoint out = endpoint(intf, UsbConstants.USB_DIR_OUT);
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) throw new IOException("Android не открыл USB-устройство");
        try {
            // With force false the claim fails rather than detaching a kernel driver.
            if (!conn.claimInterface(intf, false))
                throw new IOException("USB-интерфейс занят");
            // The adapter captures conn, so closing the link closes the device connection.
            return new UsbAtlasLink(new Bulk() {
                @Override
                public int read(byte[] buffer, int timeout) {
                    return conn.bulkTransfer(in, buffer, buffer.length, timeout);
                }

                @Override
                public int write(byte[] buffer, int offset, int length, int timeout) {
                    return conn.bulkTransfer(out, buffer, offset, length, timeout);
                }

                @Override
                public void close() {
                    conn.close();
                }
            }, out.getMaxPacketSize());
        } catch (IOException | RuntimeException error) {
            // On any failure the connection is closed here; only on success does ownership pass to
            // the returned link.
            conn.close();
            throw error;
        }
    }

    @Override
    public void timeout(int milliseconds) {
        this.timeout = milliseconds;
    }

    @Override
    public void readBlock(byte[] destination) throws IOException {
        // An empty destination skips the transfer, which would otherwise return 0 or fail.
        if (destination.length == 0) return;
        // One bulk transfer must fill the whole buffer; a short read or a negative result (timeout
        // or unplugged cable) becomes an IOException.
        int read = bulk.read(destination, timeout);
        if (read != destination.length)
            throw new IOException("Неполный ответ по USB или кабель отключён");
    }

    private void write(byte[] data, int offset, int length) throws IOException {
        int written = bulk.write(data, offset, length, timeout);
        if (written != length) throw new IOException("ГУ не приняло данные по USB");
    }

    /**
     * Отправляет 24-байтовый заголовок и тело отдельными передачами. Если тело заняло целое
     * число пакетов, следом уходит пакет нулевой длины.
     */
    @Override
    public void send(byte[] message) throws IOException {
        // Precondition: message holds at least the 24-byte header.
        write(message, 0, 24);
        int body = message.length - 24;
        if (body > 0) {
            write(message, 24, body);
            // Example: with packetSize 512 and a 1024-byte body, 1024 % 512 == 0, so a zero-length
            // write follows to mark the end of the transfer; its expected count is 0, so it passes
            // the check in write.
            if (body % packetSize == 0) write(message, 0, 0);
        }
    }

    @Override
    public void close() {
        bulk.close();
    }
}
