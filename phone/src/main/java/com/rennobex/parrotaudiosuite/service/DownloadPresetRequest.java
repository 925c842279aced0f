package com.rennobex.parrotaudiosuite.service;

import com.rennobex.parrotaudiosuite.entity.CubaError;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;

import java.util.List;

/**
 * Response of CubaInterface.getPresetDownload filled by Gson through the field names guid, rs,
 * result, errors and preset. Renaming a field changes the JSON key it reads.
 */
public class DownloadPresetRequest {
    /**
     * Stays false when the response has no result key.
     */
    boolean result;

    /**
     * @return the guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @param guid the guid to set
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return the rs
     */
    public ResponseStatus getRs() {
        return rs;
    }

    /**
     * @param rs the rs to set
     */
    public void setRs(ResponseStatus rs) {
        this.rs = rs;
    }

    /**
     * @return the result
     */
    public boolean isResult() {
        return result;
    }

    /**
     * @param result the result to set
     */
    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * @return the errors
     */
    public List<CubaError> getErrors() {
        return errors;
    }

    /**
     * @param errors the errors to set
     */
    public void setErrors(List<CubaError> errors) {
        this.errors = errors;
    }

    /**
     * @return the preset
     */
    public PresetConfig getPreset() {
        return preset;
    }

    /**
     * @param preset the preset to set
     */
    public void setPreset(PresetConfig preset) {
        this.preset = preset;
    }

    String guid;
    ResponseStatus rs;
    List<CubaError> errors;
    PresetConfig preset; // config
}
