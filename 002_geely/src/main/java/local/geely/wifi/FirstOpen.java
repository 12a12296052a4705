package local.geely.wifi;

/** Discovery port and message markers. */
public final class FirstOpen {
    /**
     * Discovery uses 39846; the update transfer uses the next port, 39847.
     */
    public static final int PORT = 39846;
    /** ASCII "GELYOPN1" as a big-endian long. */
    public static final long REQUEST = 0x4745_4C59_4F50_4E31L;
    /** ASCII "GELYRSP1" as a big-endian long. */
    public static final long REPLY = 0x4745_4C59_5253_5031L;

    private FirstOpen() {}
}
