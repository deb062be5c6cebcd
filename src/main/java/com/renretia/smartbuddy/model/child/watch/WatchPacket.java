/*
 * Shared base for watch packets. It holds the command byte constants and the frame fields
 * (manufacture, command, length, data, crc); IncomingWatchPacket fills these fields from received
 * bytes and OutgoingWatchPacket turns them into bytes.
 */
package com.renretia.smartbuddy.model.child.watch;

public class WatchPacket {

    /** Motion **/
    public static final byte MOTION_COMMAND = 0x50;
    /** Heart rate **/
    public static final byte HEAR_RATE_COMMAND = 0x52;
    /** Device info **/
    public static final byte DEVICE_INFO_COMMAND = 0x01;
    /** Personal info **/
    public static final byte PERSONAL_INFO_COMMAND = 0x03;
    /** Set time **/
    public static final byte SET_TIME_COMMAND = 0x04;
    /** Set name **/
    public static final byte SET_NAME_COMMAND = 0x09;

    /** Sedentary **/
    public static final byte SEDENTARY_COMMAND = 0x20;
    /** Alarm list **/
    public static final byte ALARM_LIST_COMMAND = 0x21;

    /** DFU command **/
    public static final byte DFU_COMMAND = 0x06;

    protected byte manufacture = 0x00;
    protected byte command;
    protected byte length;
    protected byte[] data;
    /**
     * Null until an incoming buffer is parsed far enough or toByteArray runs on an outgoing
     * packet; outgoing packets then hold four bytes here.
     */
    protected byte[] crc;

    public byte getCommand() {
        return command;
    }

    public byte getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }

    // Firmware Update Packets

    public static final byte FIRMWARE_UPGRADE_COMMAND = 0x06;

    /**
     * These values equal DEVICE_INFO_COMMAND, PERSONAL_INFO_COMMAND and SET_TIME_COMMAND, and
     * FIRMWARE_UPGRADE_COMMAND equals DFU_COMMAND, so a single switch over a byte cannot use both
     * sets as case labels.
     */
    public static final byte GET_OAD_BLOCK_SIZE_CMD =  0x01;
    public static final byte START_OAD_PROCESS_CMD =   0x03;
    public static final byte ENABLE_OAD_IMAGE_CMD =    0x04;
    public static final byte IMAGE_BLOCK_WRITE_RESPONSE = 0x12;

    public static final byte OAD_DL_COMPLETE = 0x0E;

    public static final byte RAISE_TO_WAKE = 0x30;
}
