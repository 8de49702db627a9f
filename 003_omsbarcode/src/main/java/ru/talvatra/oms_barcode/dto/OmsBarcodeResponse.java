/*
 * Adds the rendered barcode, as base64 PNG bytes, to the request fields so one JSON reply holds
 * both.
 */
package ru.talvatra.oms_barcode.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class OmsBarcodeResponse extends OmsBarcodeRequest {

    @Schema(description = "Штрих-код (в base64)")
    private String barcode;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

}
