package com.brarero.cwdm;

/**
 * One version entry of the version catalog read by PullXMLReader.readXMLForVersion.
 */
public class Version {
    private String code;
    private String updatetype;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUpdatetype() {
        return updatetype;
    }

    public void setUpdatetype(String updatetype) {
        this.updatetype = updatetype;
    }
}
