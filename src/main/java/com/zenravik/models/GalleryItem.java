/*
 * Plain holder for a gallery entry's name, enabled flag and image id.
 */
package com.zenravik.models;

public class GalleryItem {
	public String  name     = null;
    public Boolean enabled  = null;
    public Integer image    = null;
}
