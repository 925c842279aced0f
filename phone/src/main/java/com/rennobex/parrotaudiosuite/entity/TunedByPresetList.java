package com.rennobex.parrotaudiosuite.entity;

/**
 * Error body of the tuned-by preset list; read as a PresetList.
 */
public class TunedByPresetList extends PresetList {
}
