package com.valravik.activity;

/**
 * Placeholder: the screen is filled in later.
 */
public class WinkViewForMaleActivity extends TnActivity {
}
