/*
 * Checks the QR helper. A valid number gives a 360-pixel bitmap with a white border and a black
 * finder corner. normalize keeps only the digits after the leading 00, turning "00
 * 55-11-98765-4321" into "5511987654321". An empty number, or "0123456789", throws
 * IllegalArgumentException.
 */
package com.renbelio.ottpro.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportDialogTest {
    @Test public void qrEncodesAValidNumberAndRefusesOthers() throws Exception {
        Bitmap code = SupportDialog.qr("00 55-11-98765-4321");
        assertEquals(360, code.getWidth());
        // The quiet zone is white and the finder pattern's corner is black.
        assertEquals(0xffffffff, code.getPixel(0, 0));
        assertEquals(0xff000000, code.getPixel(60, 60));
        assertEquals("5511987654321", SupportDialog.normalize("00 55-11-98765-4321"));
        assertThrows(IllegalArgumentException.class, () -> SupportDialog.qr(""));
        assertThrows(IllegalArgumentException.class, () -> SupportDialog.qr("0123456789"));
    }
}
