package com.rennobex.parrotaudiosuite.entity;

/**
 * Reply to a PI number upload; the app does not read it.
 */
public class PiValidated {
}
