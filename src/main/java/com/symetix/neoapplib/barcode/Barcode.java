package com.symetix.neoapplib.barcode;

/**
 * A scanned visitor's code (a lead) as stored in the leads table: synched is 0 until the server
 * has taken it, zone the scanning zone, time in milliseconds, data the visitor's details as JSON.
 */
public class Barcode {
    private int id;
    private int synched;
    private String barcode;
    private long zone;
    private long time;
    private String data;
    private String comment;

    public Barcode(int id, int synched, String barcode, long zone, long time, String data, String comment) {
        this.id = id;
        this.synched = synched;
        this.barcode = barcode;
        this.zone = zone;
        this.time = time;
        this.data = data;
        this.comment = comment;
    }

    public int getId() { return id; }
    public int getSynched() { return synched; }
    public void setSynched(int synched) { this.synched = synched; }
    public String getBarcode() { return barcode; }
    public long getZone() { return zone; }
    public void setZone(long zone) { this.zone = zone; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
