/*
 * Holds one address and its hex data, with the byte count and the data cut into 40-character
 * lines, grouped 16 to a list.
 */
package com.renretia.smartbuddy.service.ota.firmware;

import java.util.ArrayList;
import java.util.List;

public class FirmwareBlock {

    private String address;
    private String data;
    private int length;

    private List<List<String>> lines = new ArrayList<>();

    public FirmwareBlock(String address, String data) {
        this.address = address;
        this.data = data;
        // Two hex characters per byte, so 100 characters give length 50.
        length = data.length() / 2;
        splitLines(data);
    }

    public String getAddress() {
        return address;
    }

    public String getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public List<List<String>> getLines() {
        return lines;
    }

    // splits the data into lines of 40 characters, grouped 16 lines each
    private void splitLines(String data) {
        List<String> lineBlock = null;
        int numOfLines = 0;
        String remainder = data;
        // For example, 100 characters give one group of 40, 40 and 20; 680 give a full group of 16
        // and a second group with one line. Empty data gives one group holding an empty line.
        while (true) {
            if (numOfLines == 0) {
                lineBlock = new ArrayList<>();
            }
            if (remainder.length() <= 40) {
                lineBlock.add(remainder);
                lines.add(lineBlock);
                break;
            } else {
                String line = remainder.substring(0, 40);
                remainder = remainder.substring(40, remainder.length());
                lineBlock.add(line);
            }

            numOfLines += 1;
            if (lineBlock.size() == 16) {
                lines.add(lineBlock);
                numOfLines = 0;
            }
        }
    }

}
