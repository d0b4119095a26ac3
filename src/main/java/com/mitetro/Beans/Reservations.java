package com.mitetro.Beans;

/**
 * A row of the reservation lists: the same record as ReservationsDetails.
 */
public class Reservations extends ReservationsDetails {
}
