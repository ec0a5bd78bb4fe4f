/*
 * Immutable row data: an icon resource id, a position, and the device name and address that
 * PrinterDialog shows.
 */
package support;

/** One row of the printer choice dialog: a paired Bluetooth device. */
public class PrinterItem {

    public final int drawableId;
    public final int index;
    public final String name;
    public final String address;

    public PrinterItem(int drawableId, int index, String name, String address) {
        this.drawableId = drawableId;
        this.index = index;
        this.name = name;
        this.address = address;
    }
}
