package com.mitetro.Beans;

/**
 * The same {small, mid, large} image as ImagesGarages, under the name the event banners use.
 */
public class Images extends ImagesGarages {
}
