package com.dalteria.core.dto.geofence;

import java.util.Date;

/**
 * A region whose notifications are muted until the exit date. Stored as JSON in the shared
 * preferences (Jackson), so it keeps a no-arg constructor and plain accessors.
 */
public class PenaltyBox {

    /**
     * Matches the Region.id of the muted region.
     */
    private int regionId;
    /**
     * With Jackson's defaults a Date is written as epoch milliseconds, so changing the type breaks
     * entries already stored.
     */
    private Date insertDate;
    private Date exitDate;

    public PenaltyBox() {
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public Date getExitDate() {
        return exitDate;
    }

    public void setExitDate(Date exitDate) {
        this.exitDate = exitDate;
    }
}
