/*
 * Plain holder for one row of opendoor_record_info, with a getter and a setter per column and no
 * checks on any value. The DAO test saves and reads it, and the HTTP test fills it from a JSON
 * body whose keys are devSn and uploadResult.
 */
package com.synotor.sdk.db;

/**
 * One row of opendoor_record_info.
 */
public class OpenDoorRecord {
    private String devSn;
    private int eventType;
    private int terminalApplyType;
    private int terminalOsType;
    /**
     * Kept as text, as in the table's column, for example "10:00" in the DAO test, where devSn
     * together with this value picks the record that deleteRecord removes.
     */
    private String eventTime;
    /**
     * The DAO test stores only 0 and 1 here, and which records queryRecords(true, ...) returns
     * depends on this value.
     */
    private int uploadResult;
    private String expand;

    public String getDevSn() {
        return devSn;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getTerminalApplyType() {
        return terminalApplyType;
    }

    public void setTerminalApplyType(int terminalApplyType) {
        this.terminalApplyType = terminalApplyType;
    }

    public int getTerminalOsType() {
        return terminalOsType;
    }

    public void setTerminalOsType(int terminalOsType) {
        this.terminalOsType = terminalOsType;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public int getUploadResult() {
        return uploadResult;
    }

    public void setUploadResult(int uploadResult) {
        this.uploadResult = uploadResult;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
