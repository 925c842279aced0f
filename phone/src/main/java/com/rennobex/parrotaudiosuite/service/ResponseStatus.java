package com.rennobex.parrotaudiosuite.service;

/**
 * Status object of some replies; the app does not read it.
 */
public class ResponseStatus {
}
