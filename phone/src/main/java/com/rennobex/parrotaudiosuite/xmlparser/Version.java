/*
 * Mutable holder for three version strings (sip6, pic, tts) and one float. The float's setter is
 * named setSoftwareVersionPars1, while its getter is getSoftwareVersionPars.
 */
package com.rennobex.parrotaudiosuite.xmlparser;

public class Version {

    /**
     * The only private field; it is set only through setSoftwareVersionPars1.
     */
    private float mSoftwareVersionPars;

    String sip6;

    String pic;

    String tts;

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
