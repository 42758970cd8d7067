/*
 * Holds one catalog item's name, type, description, download URL, change log and expected MD5,
 * plus a verification flag; the getters return values exactly as the setters stored them.
 */
package com.brarero.cwdm.model;

/**
 * One item of the firmware catalog (cwdm_firmware.xml). check is true once the downloaded file's
 * MD5 matches md5.
 */
public class FirmwareInfo {
    private String name;
    private String type;
    private String desc;
    private String url;
    private String log;
    /**
     * Expected digest of the file at url.
     */
    private String md5;
    /**
     * False on construction, so an item counts as unverified until setCheck(true) is called.
     */
    private boolean check;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
