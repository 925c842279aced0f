/*
 * Plain holder for three version strings and a float software version, filled through setters and
 * read through getters. Nothing here derives the float from the strings.
 */
package com.renrinix.zik2.xmlparser;

public class Version {


    String sip6;
    String pic;
    String tts;
    /**
     * Stays 0.0 until setSoftwareVersionPars1 is called.
     */
    private float mSoftwareVersionPars;

    public Version() {
    }

    public String getSip6() {
        return sip6;
    }

    public void setSip6(String sip6) {
        this.sip6 = sip6;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getTts() {
        return tts;
    }

    public void setTts(String tts) {
        this.tts = tts;
    }

    public float getSoftwareVersionPars() {
        return mSoftwareVersionPars;
    }

    public void setSoftwareVersionPars1(float softwareVersionPars) {
        this.mSoftwareVersionPars = softwareVersionPars;
    }
}
