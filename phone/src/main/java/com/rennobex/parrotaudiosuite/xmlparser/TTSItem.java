package com.rennobex.parrotaudiosuite.xmlparser;

/**
 * A voice-prompt language on offer. size is the download's length in bytes, set only once the
 * file has been asked for.
 */
public class TTSItem {

    String version;

    String url;

    String language;

    String languageCode;

    long size;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
