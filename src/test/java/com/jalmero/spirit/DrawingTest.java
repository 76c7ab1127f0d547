/*
 * Runs the same sequence of page drawing calls through the _SPIRIT object against two connected
 * printers. The device name alone decides which instruction set is sent, as the two expected
 * outputs show. Each test compares the exact bytes captured from the printer's socket, decoded as
 * GB18030 for one set and UTF-8 for the other. It also checks that addPrinter registers a model
 * that a later connect by name picks up.
 */
package com.jalmero.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page draws a label through _SPIRIT; both instruction sets. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    /** The page's drawing calls, in order; each must answer success. */
    private static void drawFromThePage(JsInterface spirit) {
        // initLabel answers a boolean, while the other calls answer the string "1" on success.
        assertTrue(spirit.initLabel(576, 400));
        assertEquals("1", spirit.printRectangle(10, 10, 500, 300, 2));
        assertEquals("1", spirit.printLine(10, 100, 510, 100, 2));
        // The text box is 24 by 24 dots with no underline.
        assertEquals("1", spirit.printText(20, 20, "苹果", "GB2312", 0, 24, 24, 0));
        assertEquals("1", spirit.printBarcode1D(10, 150, "12345", 0, "Code128", 2, "AlignCenter", 80, 3));
        assertEquals("1", spirit.formFeed());
    }

    @Test
    public void cpclPrinterGetsOneLabelInCallOrder() throws Exception {
        JsInterface spirit = Harness.spirit(Harness.startMain());
        Printer.getInstance().connect("HM-Z3 0042", "00:11:22:33:44:55");
        drawFromThePage(spirit);
        // The box's far corner is its origin plus its size: 10 + 500 = 510 and 10 + 300 = 310. The
        // text needs no magnification, so it has no SETMAG line before it, only the reset after
        // it.
        assertEquals("! 0 200 200 400 1\r\nPAGE-WIDTH 576\r\n"
                + "BOX 10 10 510 310 2\r\n"
                + "LINE 10 100 510 100 2\r\n"
                + "TEXT 7 0 20 20 苹果\r\nSETMAG 0 0 \r\n"
                + "BARCODE-TEXT 7 0 5\r\nBARCODE 128 2 3 80 10 150 12345\r\nBARCODE-TEXT OFF\r\n"
                + "PRINT\r\n", Harness.printed("GB18030"));
    }

    @Test
    public void zplPrinterGetsOneLabelFromPageAndTemplate() throws Exception {
        JsInterface spirit = Harness.spirit(Harness.startMain());
        Printer.getInstance().connect("BTP-P36 7", "00:11:22:33:44:56");
        drawFromThePage(spirit);
        // The horizontal line from x 10 to 510 is sent as a box 500 wide and 2 high, that height
        // being the line width.
        assertEquals("^XA^CI28^PW576^LL400^PON\n"
                + "^FO10,10^GB500,300,2^FS\n"
                + "^FO10,100^GB500,2,2^FS\n"
                + "^FO20,20^A@N,24,24,GB2312^FD苹果^FS\n"
                + "^FO10,150^BY2,3,80^BCN,80,Y,N^FD12345^FS\n"
                + "^PQ1^XZ\n", Harness.printed("UTF-8"));

        // a template's text prints in the printer's font, upright, unless it names its own
        Printer.getInstance().printLabel(new JSONObject("{'tpinfo':{'width':500,'height':100},'data':["
                + "{'cmd':'Text','data':{'x':100,'y':100,'tp':'{{.a.b}}'}},"
                + "{'cmd':'TextEx','data':{'x':100,'y':200,'fh':30,'fw':20,'f':'SIMSUN','o':2,'text':'x'}},"
                + "{'cmd':'TextArea','data':{'x':100,'y':50,'fh':30,'fw':20,'tp':'{{.a.b}}'}}]}"),
                new JSONObject("{'a':{'b':'梨'}}"));
        // Template units come out scaled by 0.8 here: width 500 becomes 400, x 100 becomes 80, fh
        // 30 becomes 24 and fw 20 becomes 16. A Text entry has no font size and prints with size
        // 0,0.
        assertEquals("^XA^CI28^PW400^LL80^PON\n"
                + "^FO80,80^A@N,0,0,GB2312^FD梨^FS\n"
                + "^FO80,160^A@R,24,16,SIMSUN^FDx^FS\n"
                + "^FO80,40^A@N,24,16,GB2312^FD梨^FS\n"
                + "^PQ1^XZ\n", Harness.printed("UTF-8"));
    }

    @Test
    public void addPrinterRegistersAModelByNamePrefix() throws Exception {
        JsInterface spirit = Harness.spirit(Harness.startMain());
        // An empty answer means the model was accepted.
        assertEquals("", spirit.addPrinter("{'name':'LP-300','dpi':300,'type':'ZPL','font':'SIMSUN'}"));
        Printer.getInstance().connect("LP-300 #1", "00:11:22:33:44:57");
        spirit.initLabel(100, 50);
        // initLabel alone already writes the label header for the registered model.
        assertEquals("^XA^CI28^PW100^LL50^PON\n", Harness.printed("UTF-8"));

        // a ZPL model must name its font, and the type must be known; the error comes back to the page
        assertNotEquals("", spirit.addPrinter("{'name':'LP-400','type':'ZPL'}"));
        // Rejected because the type is not one of the known instruction sets.
        assertNotEquals("", spirit.addPrinter("{'name':'LP-500','type':'ESC','font':'SIMSUN'}"));
    }
}
