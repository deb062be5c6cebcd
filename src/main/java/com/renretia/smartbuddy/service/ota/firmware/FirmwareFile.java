/*
 * Reads an Intel HEX text file into FirmwareBlocks and starts a new block at each extended linear
 * address record. It sets a status that callers check before using the blocks: 200 when a
 * start-linear-address or end-of-file record is reached, 100 when the file is not found, and 101
 * on a read error or a file with no such record.
 */
package com.renretia.smartbuddy.service.ota.firmware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class FirmwareFile {

    private ArrayList<FirmwareBlock> blocks = new ArrayList<>();
    private int status;

    public FirmwareFile(String path) {
        parseFile(path);
    }

    private void parseFile(String path) {
        StringBuffer sb = new StringBuffer();
        String adr = "";
        String line = "";

        File file = new File(path);
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            boolean isAddressFound = false;
            int dataLength = 0;
            boolean isEndFound = false;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                // Fields by position: byte count at 1–3, 16-bit offset at 3–7, record type at 7–9,
                // data from 9.
                dataLength = Integer.parseInt(line.substring(1, 3), 16);
                // extended linear address record starts a new block
                if (line.substring(7, 9).equals("04")) {
                    // Data gathered under the previous upper address is flushed as a block, and
                    // the record's data becomes the new upper address.
                    if (sb.length() > 0) {
                        blocks.add(new FirmwareBlock(adr, sb.toString()));
                    }
                    adr = line.substring(9, 13);
                    sb = new StringBuffer("");
                    isAddressFound = false;
                    continue;
                }
                // start linear address or end of file record ends the data
                if (!line.substring(7, 9).equals("05") && !line.substring(7, 9).equals("01")) {
                    if (!isAddressFound) {
                        // Only the first data record's offset is appended. For example, upper 0800
                        // and offset 1000 give 08001000, and later records add data without their
                        // offsets being read.
                        adr += line.substring(3, 7);
                        isAddressFound = true;
                    }

                    // The trailing checksum byte is left out.
                    sb.append(line.substring(9, 9 + (dataLength * 2)));
                } else {
                    // The terminator closes the current block even when it is empty, and parsing
                    // stops there.
                    blocks.add(new FirmwareBlock(adr, sb.toString()));
                    isEndFound = true;
                    break;
                }
            }
            // Reached also when the file ends without an 05 or 01 record; the file is then
            // incomplete and reported as a read error.
            status = isEndFound ? 200 : 101;
        } catch (FileNotFoundException e) {
            status = 100;
        } catch (IOException e) {
            status = 101;
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                // ignored
            }
        }

    }

    public int getStatus() {
        return status;
    }

    public ArrayList<FirmwareBlock> getBlocks() {
        return blocks;
    }

    public long getTotalSize() {
        long size = 0;
        for (FirmwareBlock b : blocks) {
            size += b.getLength();
        }
        return size;
    }
}
