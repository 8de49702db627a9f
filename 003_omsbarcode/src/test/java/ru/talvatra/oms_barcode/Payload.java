/*
 * Turns a barcode PNG back into its bytes and reads each field at its fixed offset; multi-byte
 * fields are read big-endian, ByteBuffer's default order.
 */
package ru.talvatra.oms_barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.imageio.ImageIO;

/**
 * The 130-byte barcode payload read back from a PNG.
 */
final class Payload {

    /**
     * Code n of the name stands for the character at index n of these 64; index 0 is a space, so
     * zero padding bits become trailing spaces that trim removes.
     */
    private static final String CHARS = " .-‘0123456789АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЬЫЪЭЮЯ________________|";

    final byte[] bytes;

    Payload(final byte[] png) throws Exception {
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // a quiet zone around the code, which the image itself has not
        final BufferedImage framed = new BufferedImage(image.getWidth() + 40, image.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = framed.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, framed.getWidth(), framed.getHeight());
        graphics.drawImage(image, 20, 20, null);
        final String text = new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(framed))))
                                              .getText();
        // ISO-8859-1 maps each character 0 to 255 to the one byte of that value, so the decoded
        // text gives back the raw bytes one for one.
        bytes = text.getBytes(StandardCharsets.ISO_8859_1);
    }

    int type() {
        return bytes[0];
    }

    long enp() {
        return ByteBuffer.wrap(bytes, 1, 8).getLong();
    }

    /**
     * The 51-byte name field unpacked from its 6-bit codes, padding trimmed.
     */
    String name() {
        final StringBuilder name = new StringBuilder();
        int held = 0;
        int bits = 0;
        // Bytes 9 to 59 give 408 bits, 68 codes, four codes per three bytes: 8 bits give one code
        // with 2 left, the next byte makes 10 and gives one with 4 left, the third makes 12 and
        // gives two. Bits already taken from the top of held are shifted out of the int, which is
        // harmless because only the low bits are read.
        for (int i = 9; i < 60; i++) {
            held = (held << 8) | (bytes[i] & 0xFF);
            bits += 8;
            while (bits >= 6) {
                bits -= 6;
                name.append(CHARS.charAt((held >> bits) & 0x3F));
            }
        }
        return name.toString().trim();
    }

    int gender() {
        return bytes[60];
    }

    short birthday() {
        return ByteBuffer.wrap(bytes, 61, 2).getShort();
    }

    short endDate() {
        return ByteBuffer.wrap(bytes, 63, 2).getShort();
    }

    /**
     * A date as the payload counts it: days from 1900-01-03, low 16 bits.
     */
    static short days(final LocalDate date) {
        // For example 1900-01-13 gives 10; the payload and this method both keep only the low 16
        // bits.
        return (short) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 3), date);
    }
}
