package com.pelnotra.jumjum.util;

/** Details of an item for sale; the activity only keeps a list of them (never filled). */
public class SkuDetails {
}
