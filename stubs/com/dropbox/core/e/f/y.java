package com.dropbox.core.e.f;

/** Stand-in for the Dropbox client's upload error, a type the fragments x.java and z.java name. */
public class y {
}
