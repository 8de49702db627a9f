/*
 * Builds a PDF417 barcode for a person's insurance policy and returns it as PNG bytes, a base64
 * response or a filled Jasper PDF form. The input is either a ready request or an identifier that
 * is looked up through the MPI service over REST. collectData packs the fields into a fixed
 * 130-byte buffer. When signing is enabled, sign appends a key number and a GOST signature over
 * the first 65 bytes, and the whole buffer is then rendered. The private key is loaded once at
 * startup and shared by all calls, under the same flag that decides whether sign runs.
 */
package ru.talvatra.oms_barcode.service;

import com.itextpdf.text.pdf.BarcodePDF417;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import ru.CryptoPro.JCP.KeyStore.JCPPrivateKeyEntry;
import ru.talvatra.mpi.dto.MpiRequest;
import ru.talvatra.mpi.dto.MpiResponse;
import ru.talvatra.oms_barcode.dto.OmsBarcodeRequest;
import ru.talvatra.oms_barcode.dto.OmsBarcodeResponse;

@Service
public class OmsBarcodeService {

    /**
     * Written as is as the first payload byte.
     */
    @Value("${barcode.type}")
    private byte barcodeType;

    /**
     * Rows, columns and error level go straight to the PDF417 encoder; width and height only feed
     * the PNG pixel-size metadata.
     */
    @Value("${barcode.rows}")
    private int barcodeRows;

    @Value("${barcode.cols}")
    private int barcodeCols;

    @Value("${barcode.error-level}")
    private int barcodeErrorLevel;

    @Value("${barcode.width}")
    private int barcodeWidth;

    @Value("${barcode.height}")
    private int barcodeHeight;

    /**
     * When false, no key is loaded, and the barcode carries zero bytes where the key number and
     * signature would go.
     */
    @Value("${cryptopro.enabled}")
    private boolean cryptoProEnabled;

    @Value("${cryptopro.key.alias}")
    private String cryptoProKeyAlias;

    @Value("${cryptopro.key.password}")
    private String cryptoProKeyPassword;

    /**
     * Written as one byte at offset 65, just before the signature.
     */
    @Value("${cryptopro.key.number}")
    private byte cryptoProKeyNumber;

    @Value("${mpi_service.url}")
    private String mpiServiceUrl;

    /**
     * A character's index in this string is its 6-bit code, so indices must stay within 0 to 63:
     * the space is 0 and the '|' name separator is 63. indexOf returns the first match.
     */
    private static final String CHARS = " .-‘0123456789АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЬЫЪЭЮЯ________________|";

    private static final String METADATA_ROOT_NODE = IIOMetadataFormatImpl.standardMetadataFormatName;

    /**
     * 51 bytes hold 68 six-bit codes; the packed name field is always padded or cut to exactly
     * this many bytes.
     */
    private static final int MAX_FIO_LENGTH = 51;

    /**
     * The 256-bit GOST signature is 64 bytes; sign rejects any other length.
     */
    private static final int SIGN_LENGTH = 64;

    /**
     * Day 0 of the 16-bit date fields: 1900-01-03 at local midnight in the JVM default zone.
     */
    private static final Instant startDate;

    private final RestTemplate restTemplate;

    /**
     * Stays null when signing is disabled; set once by init and only read afterwards.
     */
    private PrivateKey privateKey;


    static {
        // Calendar.getInstance starts from the current moment, so roundDate clears the leftover
        // time of day before the instant is taken.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1900);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 3);
        roundDate(calendar);
        startDate = calendar.toInstant();
    }

    @PostConstruct
    private void init() throws Exception {
        if (cryptoProEnabled) {
            // Loads through the JCP provider, which must be installed; any exception here aborts
            // bean creation. If the alias has no entry, the cast value is null and getPrivateKey
            // throws.
            final KeyStore keyStore = KeyStore.getInstance("HDImageStore", "JCP");
            keyStore.load(null, cryptoProKeyPassword.toCharArray());
            final JCPPrivateKeyEntry entry = (JCPPrivateKeyEntry) keyStore.getEntry(cryptoProKeyAlias,
                                                                                    new KeyStore.PasswordProtection(cryptoProKeyPassword.toCharArray()));
            this.privateKey = entry.getPrivateKey();
        }
    }

    public OmsBarcodeService(final RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Because of the lookup, citizenship, end date, insurer and region are null in the result.
     */
    public OmsBarcodeResponse get(final String mpi) throws Exception {
        return get(getOmsBarcodeRequest(mpi));
    }

    /**
     * Renders the PNG, base64-encodes it and copies the request fields onto a new response; the
     * request object itself is not changed.
     */
    public OmsBarcodeResponse get(final OmsBarcodeRequest request) throws Exception {
        final byte[] image = getAsImage(request);
        final String base64 = Base64.getEncoder().encodeToString(image);

        final OmsBarcodeResponse response = new OmsBarcodeResponse();
        response.setBarcode(base64);
        response.setEnp(request.getEnp());
        response.setPersonLastName(request.getPersonLastName());
        response.setPersonFirstName(request.getPersonFirstName());
        response.setPersonMiddleName(request.getPersonMiddleName());
        response.setPersonGender(request.getPersonGender());
        response.setPersonBirthday(request.getPersonBirthday());
        response.setOmsEndDate(request.getOmsEndDate());
        response.setSmoReestrNumber(request.getSmoReestrNumber());
        response.setSmoName(request.getSmoName());
        response.setSmoPhone(request.getSmoPhone());
        response.setRegion(request.getRegion());

        return response;
    }

    public byte[] getAsPdf(final String mpi) throws Exception {
        return getAsPdf(getOmsBarcodeRequest(mpi));
    }

    public byte[] getAsPdf(final OmsBarcodeRequest request) throws Exception {
        final Image image = generateBarcode(request);

        // Unboxing gender throws on null. A null middle name is left out, other null name parts are
        // concatenated as "null".
        try (final InputStream is = new ClassPathResource("templates/OMS.jasper").getInputStream()) {
            // The capacity is only a hint: the map grows to hold all eleven parameters, whose keys
            // must match the template's parameter names.
            final Map<String, Object> params = new HashMap<>(3);
            params.put("BARCODE", image);
            params.put("FIO", request.getPersonLastName() + ' ' + request.getPersonFirstName() + ' ' + StringUtils.defaultString(request.getPersonMiddleName()));
            params.put("BIRTHDAY", date2string(request.getPersonBirthday(), ""));
            params.put("GENDER", request.getPersonGender() == 1 ? "Мужской" : "Женский");
            params.put("CITIZENSHIP", request.getPersonCitizenship());
            params.put("OMS_NUMBER", request.getEnp());
            params.put("OMS_END_DATE", date2string(request.getOmsEndDate(), "Бессрочно"));
            params.put("SMO_REESTR_NUMBER", request.getSmoReestrNumber());
            params.put("SMO_NAME", request.getSmoName());
            params.put("SMO_PHONE", request.getSmoPhone());
            params.put("REGION", request.getRegion());

            // With an empty data source, the report is filled from the parameters alone.
            final JasperPrint jasperPrint = JasperFillManager.fillReport(is, params, new JREmptyDataSource());
            return JasperExportManager.exportReportToPdf(jasperPrint);
        }
    }

    public byte[] getAsImage(final String mpi) throws Exception {
        return getAsImage(getOmsBarcodeRequest(mpi));
    }

    public byte[] getAsImage(final OmsBarcodeRequest request) throws Exception {
        final Image image = generateBarcode(request);
        return generateImage(image);
    }

    /**
     * collectData leaves the buffer position at 65, which sign uses as the end of the signed
     * range. Without signing, bytes 65 to 129 stay zero but are still encoded.
     */
    private Image generateBarcode(final OmsBarcodeRequest request) throws Exception {
        final ByteBuffer buffer = collectData(request);
        if (cryptoProEnabled) {
            sign(buffer);
        }
        return generateBarcode(buffer);
    }

    /**
     * Posts the identifier as JSON with detailed set to 1 and uses only the first element of the
     * returned array; HTTP errors from RestTemplate propagate. Only ENP, names, birthday and
     * gender are filled in, so a barcode built this way always takes the no-end-date path.
     */
    private OmsBarcodeRequest getOmsBarcodeRequest(final String mpi) {
        final MpiRequest mpiRequest = new MpiRequest();
        mpiRequest.setMpi(mpi);
        mpiRequest.setDetailed(1);

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        final MpiResponse[] list = restTemplate.postForObject(mpiServiceUrl, new HttpEntity<>(mpiRequest, headers), MpiResponse[].class);

        if (list == null || list.length == 0) {
            throw new RuntimeException("Could not find a person by mpi = " + mpi);
        }

        final MpiResponse mpiResponse = list[0];
        final OmsBarcodeRequest request = new OmsBarcodeRequest();
        request.setEnp(mpiResponse.getEnp());
        request.setPersonLastName(mpiResponse.getPersonLastName());
        request.setPersonFirstName(mpiResponse.getPersonFirstName());
        request.setPersonMiddleName(mpiResponse.getPersonMiddleName());
        request.setPersonBirthday(mpiResponse.getPersonBirthday());
        request.setPersonGender(mpiResponse.getPersonGender());
        return request;
    }

    /**
     * The 130 bytes sit at fixed offsets: type 0, ENP 1–8, name 9–59, gender 60, birthday 61–62,
     * end date 63–64, key number 65, signature 66–129. ByteBuffer writes multi-byte values
     * big-endian.
     */
    private ByteBuffer collectData(final OmsBarcodeRequest request) {
        // type, ENP, packed FIO, gender, birthday, end date, key number, signature
        final ByteBuffer buffer = ByteBuffer.allocate(1 + 8 + MAX_FIO_LENGTH + 1 + 2 + 2 + 1 + SIGN_LENGTH);
        buffer.put(barcodeType);
        buffer.putLong(Long.parseLong(request.getEnp(), 10));
        // cnt counts the name bytes written, bits is how many pending bits buf1 holds, and buf2
        // keeps the low bits of a code that did not fit into the byte just completed.
        int cnt = 0;
        byte bits = 0, buf1 = 0, buf2 = 0;
        // The right-padding only lengthens short names and never cuts long ones; the padding
        // spaces code as 0, so a short name ends in zero bits.
        final String fio = StringUtils.rightPad(request.getPersonLastName().toUpperCase() + '|' +
                                    request.getPersonFirstName().toUpperCase() + '|' +
                                    StringUtils.defaultString(request.getPersonMiddleName()).toUpperCase(), 32);
        // each character is packed as a 6-bit index into CHARS
        for (int i = 0; i < fio.length(); i++) {
            final char c = fio.charAt(i);
            final byte b = (byte) CHARS.indexOf(c);
            // A character missing from CHARS gives -1 and is skipped, not replaced.
            if (b >= 0) {
                byte bits1;
                // Four bits pending: the code's top 4 bits complete the byte and its low 2 bits
                // carry over.
                if (bits == 4) {
                    buf2 = (byte) (b & 0x3);
                    buf1 <<= 4;
                    buf1 |= b >>> 2;
                    bits += 4;
                    bits1 = 2;
                } else if (bits == 6) {
                    buf2 = (byte) (b & 0xF);
                    buf1 <<= 2;
                    buf1 |= b >>> 4;
                    bits += 2;
                    bits1 = 4;
                } else {
                    buf1 <<= 6;
                    buf1 |= b;
                    bits += 6;
                    bits1 = 0;
                }
                if (bits == 8) {
                    buffer.put(buf1);
                    buf1 = buf2;
                    buf2 = 0;
                    bits = bits1;
                    cnt++;
                    // Keeps the field within 51 bytes: with bits still pending, the loop stops at
                    // 50 bytes so that the flush below is the 51st.
                    if (bits == 0 && cnt == MAX_FIO_LENGTH || bits > 0 && cnt == MAX_FIO_LENGTH - 1) {
                        break;
                    }
                }
            }
        }
        if (bits > 0) {
            // Left-aligns the pending bits and zero-fills the rest; for example, 2 pending bits 10
            // become 10000000.
            buffer.put((byte) (buf1 << (8 - bits)));
            cnt++;
        }
        // Zero bytes fill the field to exactly 51 so the gender byte stays at offset 60; a null
        // gender throws on unboxing just below.
        cnt = MAX_FIO_LENGTH - cnt;
        if (cnt > 0) {
            buffer.put(new byte[cnt]);
        }
        buffer.put(request.getPersonGender().byteValue());
        // Stored as an unsigned 16-bit day count, so a later date is stored as the last day it holds,
        // 65535 (2079-06-08). Example: 1900-01-04 is 1.
        buffer.putShort(convertDate(roundDate(request.getPersonBirthday())));
        // Example: a birthday of 1950-05-01 with no end date gives 2150-05-01, which is past the
        // cap, so 65535 is stored.
        final Date omsEndDate = request.getOmsEndDate();
        final Calendar omsEndCalendar;
        if (omsEndDate != null) {
            omsEndCalendar = roundDate(omsEndDate);
        } else {
            omsEndCalendar = roundDate(request.getPersonBirthday());
            omsEndCalendar.add(Calendar.YEAR, 200);
        }
        buffer.putShort(convertDate(omsEndCalendar));
        return buffer;
    }

    /**
     * Signs bytes 0 up to the current position (65) with a fresh Signature per call and the key
     * loaded by init. A wrong length throws before anything is written; otherwise the key number
     * and the signature fill the buffer to 130 bytes.
     */
    private void sign(final ByteBuffer buffer) throws Exception {
        final Signature signer = Signature.getInstance("GOST3411_2012_256withGOST3410_2012_256", "JCP");
        signer.initSign(privateKey);
        signer.update(buffer.array(), 0, buffer.position());
        final byte[] signature = signer.sign();
        if (signature.length != SIGN_LENGTH) {
            throw new RuntimeException("Signature length is incorrect");
        }
        buffer.put(cryptoProKeyNumber);
        buffer.put(signature);
    }

    private Image generateBarcode(final ByteBuffer buffer) {
        final BarcodePDF417 pdf417 = new BarcodePDF417();
        pdf417.setCodeRows(barcodeRows);
        pdf417.setCodeColumns(barcodeCols);
        pdf417.setErrorLevel(barcodeErrorLevel);
        // force byte compaction, with the configured columns and error level; rows are added where the
        // configured ones can't hold the data
        pdf417.setOptions(BarcodePDF417.PDF417_FORCE_BINARY | BarcodePDF417.PDF417_FIXED_RECTANGLE
                                  | BarcodePDF417.PDF417_USE_ERROR_LEVEL);
        // The whole backing array is encoded, not just the written part, so the payload is always
        // 130 bytes.
        pdf417.setText(buffer.array());
        return pdf417.createAwtImage(Color.BLACK, Color.WHITE);
    }

    /**
     * Copies the AWT image into an RGB BufferedImage because ImageIO writers take a RenderedImage.
     */
    private byte[] generateImage(final Image image) throws Exception {
        final int width = image.getWidth(null);
        final int height = image.getHeight(null);
        final BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        bufferedImage.getGraphics().drawImage(image, 0, 0, null);

        final ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(bufferedImage);
        // Takes the first PNG writer found for this image type; next throws if none is registered.
        final ImageWriter imageWriter = ImageIO.getImageWriters(type, "png").next();
        final IIOMetadata metadata = imageWriter.getDefaultImageMetadata(type, imageWriter.getDefaultWriteParam());
        // Integer division: an image 400 wide with barcode.width 80 gives "5"; a configured size
        // larger than the image gives "0", and a configured 0 throws ArithmeticException.
        metadata.mergeTree(
                METADATA_ROOT_NODE,
                createMetadataNode(
                        METADATA_ROOT_NODE,
                        createMetadataNode(
                                "Dimension",
                                createMetadataNode("HorizontalPixelSize", String.valueOf(width / barcodeWidth)),
                                createMetadataNode("VerticalPixelSize", String.valueOf(height / barcodeHeight))
                        )
                )
        );

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (final ImageOutputStream stream = ImageIO.createImageOutputStream(os)) {
            imageWriter.setOutput(stream);
            // The writer is disposed even if write fails, and the stream is flushed before
            // try-with-resources closes it, so every byte reaches os before it is read.
            try {
                imageWriter.write(new IIOImage(bufferedImage, null, metadata));
            } finally {
                imageWriter.dispose();
                stream.flush();
            }
        }

        return os.toByteArray();
    }

    /**
     * A leaf node that holds its value in a "value" attribute, the form the standard metadata
     * format uses for Dimension children.
     */
    private static IIOMetadataNode createMetadataNode(final String name,
                                                      final String value) {
        final IIOMetadataNode node = new IIOMetadataNode(name);
        node.setAttribute("value", value);
        return node;
    }

    private static IIOMetadataNode createMetadataNode(final String name,
                                                      final IIOMetadataNode... children) {
        final IIOMetadataNode node = new IIOMetadataNode(name);
        for (final IIOMetadataNode child : children) {
            node.appendChild(child);
        }
        return node;
    }

    /**
     * Works in the JVM default zone; a null date throws in setTime, so a null birthday fails
     * collectData.
     */
    private static Calendar roundDate(final Date input) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        roundDate(calendar);
        return calendar;
    }

    private static void roundDate(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Example: 2000-01-01 gives 36522. Dates before 1900-01-03 give negative counts, which are
     * written as their two's-complement 16 bits.
     */
    private static short convertDate(final Calendar calendar) {
        // Counts calendar days between the two local dates, so a change of zone offset between them
        // (summer time, an old local mean time) does not take a day off.
        final ZoneId zone = calendar.getTimeZone().toZoneId();
        return (short) Math.min(ChronoUnit.DAYS.between(LocalDate.ofInstant(startDate, zone),
                                                        LocalDate.ofInstant(calendar.toInstant(), zone)), 0xFFFF);
    }

    /**
     * A new formatter on each call keeps concurrent requests from sharing a SimpleDateFormat,
     * which is not thread-safe; 1985-03-07 becomes "07.03.1985" in the default zone.
     */
    private static String date2string(final Date date, final String defValue) {
        return date != null ? new SimpleDateFormat("dd.MM.yyyy").format(date) : defValue;
    }

}
