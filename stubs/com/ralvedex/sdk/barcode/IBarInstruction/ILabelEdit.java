/*
 * Stand-in for the printer vendor's SDK (outside code that can't be had): drawing on the label
 * that setLabelSize opens. Positions and sizes are in printer dots.
 */
package com.ralvedex.sdk.barcode.IBarInstruction;

import com.ralvedex.sdk.barcode.enumeration.BarCodeType;
import com.ralvedex.sdk.barcode.enumeration.HRIPosition;
import com.ralvedex.sdk.barcode.enumeration.Rotation;

import java.io.IOException;

public interface ILabelEdit {

    /** Labels across the media and the gap between them. */
    void setColumn(int columns, int gap) throws IOException, InterruptedException;

    /** Starts a label of this size. */
    void setLabelSize(int width, int height) throws IOException, InterruptedException;

    void printText(int x, int y, String text, String font, Rotation rotation, int height, int width, int format)
            throws IOException, InterruptedException;

    void printRectangle(int x, int y, int width, int height, int lineWidth) throws IOException, InterruptedException;

    void printLine(int x1, int y1, int x2, int y2, int lineWidth) throws IOException, InterruptedException;

    /** narrow is the narrow bar's width in dots, wide the wide-to-narrow ratio. */
    void printBarcode1D(int x, int y, BarCodeType type, Rotation rotation, byte[] content, int height,
                        HRIPosition hri, int narrow, int wide) throws IOException, InterruptedException;
}
