package com.mitetro.Beans;

/**
 * The same /vehicles record as Vehicles, under the name the vehicle screens use.
 */
public class Cars extends Vehicles {
}
