/*
 * Describes one representative of a patient, as held in MpiResponse represents: the kind of
 * relation, the representative's identifier, and the type and expiry date of the representative's
 * document (ДУП).
 */
package ru.talvatra.mpi.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class PersonRepresent {

    @Schema(description = "Тип представительства")
    private String relType;

    /**
     * An identifier string that refers to another person; no data of that person is embedded here.
     */
    @Schema(description = "Представитель")
    private String personId;

    @Schema(description = "Тип ДУП представителя")
    private String repVoucherType;

    /**
     * Serialized as a yyyy-MM-dd string, so any time of day in the Date is dropped on output; the
     * setter carries the same pattern for input.
     */
    @Schema(description = "Дата прекращения действия ДУП представителя (в формате yyyy-MM-dd)")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date repVoucherExp;

    public String getRelType()
    {
        return this.relType;
    }
    public String getPersonId()
    {
        return this.personId;
    }

    public String getRepVoucherType()
    {
        return this.repVoucherType;
    }

    public Date getRepVoucherExp()
    {
        return this.repVoucherExp;
    }
    public void setRelType(final String relType)
    {
        this.relType = relType;
    }
    public void setPersonId(final String personId)
    {
        this.personId = personId;
    }
    public void setRepVoucherType(final String repVoucherType)
    {
        this.repVoucherType = repVoucherType;
    }
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setRepVoucherExp(final Date repVoucherExp)
    {
        this.repVoucherExp = repVoucherExp;
    }
}
