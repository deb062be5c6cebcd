/*
 * Splits a 76-byte firmware image header into fourteen raw byte fields and rebuilds a shorter
 * 22-byte form from six of them. parse is the only way to get an instance, since the constructor
 * is private, and it copies consecutive slices of the input in a fixed order, so every field array
 * has exactly its declared length. toBytes relies on that, copying fixed lengths out of the fields
 * without checking them. No field is decoded into a number; the bytes are kept raw and in input
 * order.
 */
package com.renretia.smartbuddy.model.user.firmware;

public class FirmwareHeader {

    /**
     * The fourteen field lengths sum to TOTAL_LENGTH: 8+4+1+1+2+4+4+4+4+4+2+2+24+12 = 76. Changing
     * one length without adjusting TOTAL_LENGTH breaks parse: a larger sum makes arraycopy read
     * past the 76 bytes and throw, a smaller one leaves trailing bytes unread.
     */
    private static final int IDENTIFICATION_VALUE_LENGTH = 8;
    private static final int CRC_LENGTH = 4;
    private static final int BIM_VERSION_LENGTH = 1;
    private static final int IMAGE_HEADER_VERSION_LENGTH = 1;
    private static final int WIRELESS_TECHNOLOGY_LENGTH = 2;
    private static final int IMAGE_INFORMATION_LENGTH = 4;
    private static final int IMAGE_VALIDATION_LENGTH = 4;
    public static final int TOTAL_LENGTH = 76;
    private static final int PROGRAM_ENTRY_ADDRESS_LENGTH = 4;
    private static final int IMAGE_SOFTWARE_VERSION_LENGTH = 4;
    private static final int IMAGE_END_ADDRESS_LENGTH = 2;
    private static final int IMAGE_HEADER_LENGTH_LENGTH = 2;
    private static final int BOUNDARY_INFORMATION_LENGTH = 24;
    private static final int CONTIGUOUS_IMAGE_INFORMATION_LENGTH = 12;
    private static final int IMAGE_LENGTH_LENGTH = 4;

    /**
     * eight bytes that specify the identification information for the image.
     */
    private byte[] identificationValue;

    /**
     * four bytes that specify the Cyclic Redundancy Check (CRC) value for the
     * image.
     */
    private byte[] crc;

    /**
     * one byte that specifies the bim version.
     */
    private byte[] bimVersion;

    /**
     * one byte that specifies the version number of the image header.
     */
    private byte[] imageHeaderVersion;

    /**
     *  two bytes that specify the wireless technology of this image.
     */
    private byte[] wirelessTechnology;

    /**
     * four bytes that specify the image information on this image.
     */
    private byte[] imageInformation;

    /**
     * four bytes that specify the desired validation of this image.
     */
    private byte[] imageValidation;

    /**
     * four bytes that specify the length of the image.
     */
    private byte[] imageLength;

    /**
     * four bytes that specify the address of the application image entry point.
     */
    private byte[] programEntryAddress;

    /**
     * four bytes that specify the software version of the image.
     */
    private byte[] imageSoftwareVersion;

    /**
     * two bytes that specify the image end address.
     */
    private byte[] imageEndAddress;

    /**
     * two bytes that specify the total length of the image header in bytes.
     */
    private byte[] imageHeaderLength;

    /**
     * 24 bytes that specify the boundary information.
     */
    private byte[] boundaryInformation;

    /**
     * 12 bytes that specify the contiguous image information.
     */
    private byte[] contiguousImageInformation;

    /**
     * Stores the given arrays by reference; being private, it is reached only from parse, which
     * passes freshly allocated arrays of the declared lengths.
     */
    private FirmwareHeader(byte[] identificationValue,
                           byte[] crc,
                           byte[] bimVersion,
                           byte[] imageHeaderVersion,
                           byte[] wirelessTechnology,
                           byte[] imageInformation,
                           byte[] imageValidation,
                           byte[] imageLength,
                           byte[] programEntryAddress,
                           byte[] imageSoftwareVersion,
                           byte[] imageEndAddress,
                           byte[] imageHeaderLength,
                           byte[] boundaryInformation,
                           byte[] contiguousImageInformation) {
        this.identificationValue = identificationValue;
        this.crc = crc;
        this.bimVersion = bimVersion;
        this.imageHeaderVersion = imageHeaderVersion;
        this.wirelessTechnology = wirelessTechnology;
        this.imageInformation = imageInformation;
        this.imageValidation = imageValidation;
        this.imageLength = imageLength;
        this.programEntryAddress = programEntryAddress;
        this.imageSoftwareVersion = imageSoftwareVersion;
        this.imageEndAddress = imageEndAddress;
        this.imageHeaderLength = imageHeaderLength;
        this.boundaryInformation = boundaryInformation;
        this.contiguousImageInformation = contiguousImageInformation;
    }

    /**
     * Returns null rather than throwing when data is not exactly 76 bytes, so callers must check
     * the result; a null array throws NullPointerException at the length check.
     */
    public static FirmwareHeader parse(byte[] data) {
        if (data.length != TOTAL_LENGTH) {
            return null;
        } else {
            // index tracks the next unread byte; each block allocates a field, copies that many
            // bytes from index and advances it. The resulting offsets are identification 0-7, crc
            // 8-11, bim version 12, header version 13, wireless technology 14-15, image
            // information 16-19, validation 20-23, image length 24-27, entry address 28-31,
            // software version 32-35, end address 36-37, header length 38-39, boundary 40-63 and
            // contiguous information 64-75.
            int index = 0;

            byte[] identificationValue = new byte[IDENTIFICATION_VALUE_LENGTH];
            System.arraycopy(data, index, identificationValue, 0, identificationValue.length);
            index += identificationValue.length;

            byte[] crc = new byte[CRC_LENGTH];
            System.arraycopy(data, index, crc, 0, crc.length);
            index += crc.length;

            byte[] bimVersion = new byte[BIM_VERSION_LENGTH];
            System.arraycopy(data, index, bimVersion, 0, bimVersion.length);
            index += bimVersion.length;

            byte[] imageHeaderVersion = new byte[IMAGE_HEADER_VERSION_LENGTH];
            System.arraycopy(data, index, imageHeaderVersion, 0, imageHeaderVersion.length);
            index += imageHeaderVersion.length;

            byte[] wirelessTechnology = new byte[WIRELESS_TECHNOLOGY_LENGTH];
            System.arraycopy(data, index, wirelessTechnology, 0, wirelessTechnology.length);
            index += wirelessTechnology.length;

            byte[] imageInformation = new byte[IMAGE_INFORMATION_LENGTH];
            System.arraycopy(data, index, imageInformation, 0, imageInformation.length);
            index += imageInformation.length;

            byte[] imageValidation = new byte[IMAGE_VALIDATION_LENGTH];
            System.arraycopy(data, index, imageValidation, 0, imageValidation.length);
            index += imageValidation.length;

            // imageLength is read here, right after imageValidation, although its length constant
            // is declared last; the read order, not the declaration order, defines the layout.
            byte[] imageLength = new byte[IMAGE_LENGTH_LENGTH];
            System.arraycopy(data, index, imageLength, 0, imageLength.length);
            index += imageLength.length;

            byte[] programEntryAddress = new byte[PROGRAM_ENTRY_ADDRESS_LENGTH];
            System.arraycopy(data, index, programEntryAddress, 0, programEntryAddress.length);
            index += programEntryAddress.length;

            byte[] imageSoftwareVersion = new byte[IMAGE_SOFTWARE_VERSION_LENGTH];
            System.arraycopy(data, index, imageSoftwareVersion, 0, imageSoftwareVersion.length);
            index += imageSoftwareVersion.length;

            byte[] imageEndAddress = new byte[IMAGE_END_ADDRESS_LENGTH];
            System.arraycopy(data, index, imageEndAddress, 0, imageEndAddress.length);
            index += imageEndAddress.length;

            byte[] imageHeaderLength = new byte[IMAGE_HEADER_LENGTH_LENGTH];
            System.arraycopy(data, index, imageHeaderLength, 0, imageHeaderLength.length);
            index += imageHeaderLength.length;

            byte[] boundaryInformation = new byte[BOUNDARY_INFORMATION_LENGTH];
            System.arraycopy(data, index, boundaryInformation, 0, boundaryInformation.length);
            index += boundaryInformation.length;

            byte[] contiguousImageInformation = new byte[CONTIGUOUS_IMAGE_INFORMATION_LENGTH];
            // This copy ends exactly at byte 75, so index is not advanced again.
            System.arraycopy(data, index, contiguousImageInformation, 0, contiguousImageInformation.length);

            return new FirmwareHeader(identificationValue,
                    crc,
                    bimVersion,
                    imageHeaderVersion,
                    wirelessTechnology,
                    imageInformation,
                    imageValidation,
                    imageLength,
                    programEntryAddress,
                    imageSoftwareVersion,
                    imageEndAddress,
                    imageHeaderLength,
                    boundaryInformation,
                    contiguousImageInformation);
        }
    }

    /**
     * Packs six fields back to back, leaving out crc, wireless technology, validation, entry
     * address, end address, header length, boundary and contiguous information. Output offsets are
     * identification 0-7, bim version 8, header version 9, image information 10-13, image length
     * 14-17 and software version 18-21.
     */
    public byte[] toBytes() {
        // 8+1+1+4+4+4 gives a 22-byte array.
        byte[] reducedData = new byte[IDENTIFICATION_VALUE_LENGTH + BIM_VERSION_LENGTH + IMAGE_HEADER_VERSION_LENGTH
                + IMAGE_INFORMATION_LENGTH + IMAGE_LENGTH_LENGTH + IMAGE_SOFTWARE_VERSION_LENGTH];

        int index = 0;

        // Each copy takes its length from the constant rather than from the field array, which
        // holds because parse allocated every field at exactly that size.
        System.arraycopy(identificationValue, 0, reducedData, index, IDENTIFICATION_VALUE_LENGTH);
        index += IDENTIFICATION_VALUE_LENGTH;

        System.arraycopy(bimVersion, 0, reducedData, index, BIM_VERSION_LENGTH);
        index += BIM_VERSION_LENGTH;

        System.arraycopy(imageHeaderVersion, 0, reducedData, index, IMAGE_HEADER_VERSION_LENGTH);
        index += IMAGE_HEADER_VERSION_LENGTH;

        System.arraycopy(imageInformation, 0, reducedData, index, IMAGE_INFORMATION_LENGTH);
        index += IMAGE_INFORMATION_LENGTH;

        System.arraycopy(imageLength, 0, reducedData, index, IMAGE_LENGTH_LENGTH);
        index += IMAGE_LENGTH_LENGTH;

        // This copy fills bytes 18-21 and completes the array, so index needs no further step.
        System.arraycopy(imageSoftwareVersion, 0, reducedData, index, IMAGE_SOFTWARE_VERSION_LENGTH);

        return reducedData;
    }
}
